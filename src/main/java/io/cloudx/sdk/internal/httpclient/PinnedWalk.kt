package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress

/**
 * The [addresses] used for a pinned walk and the [providerId] they belong to, if known.
 */
internal class PinnedWalk(val addresses: List<InetAddress>, val providerId: String?)
