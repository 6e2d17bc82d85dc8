package io.cloudx.sdk.internal.httpclient

import java.net.UnknownHostException

/** A resolver gave no answer within its time budget. */
internal class DnsTimeoutException(message: String) : UnknownHostException(message)
