/*
 * Maps demand sources between wire names, display names and adapter packages. Parsing goes through
 * String.toAdNetwork, which trims the input and checks it against the fixed entries.
 * toBidRequestString turns a network back into its wire name. toAdapterPackagePrefix tells where
 * the network's adapter objects are looked up, and gives null when there is no such package.
 */
package io.cloudx.sdk.internal

/**
 * A demand source named by the config's bidders and the bid response's seats.
 * [networkName] is its display name; [toBidRequestString] its wire name.
 */
sealed class AdNetwork(val networkName: String) {
    /** The SDK's own renderer. */
    data object CloudX : AdNetwork("CloudX")
    /** AppLovin as a mediator; it has no adapter of its own. */
    data object AppLovin : AdNetwork("AppLovin")
    data object AppLovinWaterfall : AdNetwork("AppLovinWaterfall")
    data object GoogleWaterfall : AdNetwork("GoogleWaterfall")
    data object GoogleAdManager : AdNetwork("GoogleAdManager")
    data object BidMachine : AdNetwork("BidMachine")
    data object Mintegral : AdNetwork("Mintegral")
    data object Moloco : AdNetwork("Moloco")
    data object UnityAds : AdNetwork("UnityAds")
    data object Vungle : AdNetwork("Vungle")

    /** A bidder this SDK version doesn't know, kept under its wire name. */
    data class Unknown(val name: String) : AdNetwork(name)

    /**
     * entries leaves out Unknown, so toAdNetwork can only ever match one of these ten fixed
     * networks.
     */
    companion object {
        /** The known networks, in display order. */
        val entries: List<AdNetwork> by lazy {
            listOf(CloudX, AppLovin, AppLovinWaterfall, GoogleWaterfall, GoogleAdManager, BidMachine, Mintegral, Moloco, UnityAds, Vungle)
        }
    }
}

/**
 * Unknown returns its stored name, so an unrecognised bidder round-trips: " Foo " parses to
 * Unknown("Foo"), which prints "Foo".
 */
fun AdNetwork.toBidRequestString(): String = when (this) {
    AdNetwork.CloudX -> "cloudx"
    AdNetwork.AppLovin -> "applovin"
    AdNetwork.AppLovinWaterfall -> "applovinWaterfall"
    AdNetwork.GoogleWaterfall -> "googleWaterfall"
    AdNetwork.GoogleAdManager -> "googleAdManager"
    AdNetwork.BidMachine -> "bidmachine"
    AdNetwork.Mintegral -> "mintegral"
    AdNetwork.Moloco -> "moloco"
    AdNetwork.UnityAds -> "unityads"
    AdNetwork.Vungle -> "vungle"
    is AdNetwork.Unknown -> name
}

/**
 * The package the network's adapter objects live in ("io.cloudx.adapter.<pkg>."); null for the
 * networks that have no adapter package.
 */
fun AdNetwork.toAdapterPackagePrefix(): String? = when (this) {
    // These networks have no adapter objects to look up, so callers get null here and must not
    // build class names from it.
    AdNetwork.CloudX, AdNetwork.AppLovin, AdNetwork.AppLovinWaterfall, is AdNetwork.Unknown -> null
    // Both Google entries share one package, so they resolve to the same Initializer, factories
    // and other adapter objects.
    AdNetwork.GoogleWaterfall, AdNetwork.GoogleAdManager -> "io.cloudx.adapter.googlewaterfall."
    AdNetwork.BidMachine -> "io.cloudx.adapter.bidmachine."
    AdNetwork.Mintegral -> "io.cloudx.adapter.mintegral."
    AdNetwork.Moloco -> "io.cloudx.adapter.moloco."
    AdNetwork.UnityAds -> "io.cloudx.adapter.unityads."
    AdNetwork.Vungle -> "io.cloudx.adapter.vungle."
}

/**
 * The network a wire name stands for, matched case-insensitively; unknown names become
 * [AdNetwork.Unknown].
 */
fun String.toAdNetwork(): AdNetwork {
    // Trimming first lets " moloco " match, and the case-insensitive compare then maps "MOLOCO" or
    // "applovinwaterfall" to the known objects.
    val wireName = trim()
    return AdNetwork.entries.firstOrNull { it.toBidRequestString().equals(wireName, ignoreCase = true) }
        ?: AdNetwork.Unknown(wireName)
}
