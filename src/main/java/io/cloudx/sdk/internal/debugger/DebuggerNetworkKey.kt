package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toBidRequestString

/**
 * Key identifying a network in the debugger: [AdNetwork.Unknown] networks are keyed as
 * `unknown:<name>`, every other network by its bid request string.
 */
fun AdNetwork.debuggerKey(): String = when (this) {
    is AdNetwork.Unknown -> "unknown:$name"
    else -> toBidRequestString()
}
