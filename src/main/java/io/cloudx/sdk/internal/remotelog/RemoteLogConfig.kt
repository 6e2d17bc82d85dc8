package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel

/**
 * Which SDK log lines the server wants: those from [minLevel] up.
 */
data class RemoteLogConfig(
    val minLevel: CloudXLogLevel = CloudXLogLevel.WARN,
)
