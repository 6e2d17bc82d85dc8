package io.cloudx.sdk.internal.httpclient

import java.net.UnknownHostException

/** A resolver could not give an answer at all, e.g. because its wait was interrupted. */
internal class DnsUnavailableException(message: String) : UnknownHostException(message)
