package io.cloudx.sdk.internal.httpclient

/** One step of a [CloudXResilientDns] walk: a [resolver] and the [name] it is logged under. */
internal data class ResolverRung(val name: String, val resolver: HostResolver)
