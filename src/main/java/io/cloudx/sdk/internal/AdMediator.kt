/*
 * Lists the outside mediators and maps each one to the lowercase name used in config requests.
 */
package io.cloudx.sdk.internal

/**
 * The mediation platforms whose plug-ins the SDK can load.
 */
enum class AdMediator {
    AppLovin,
    LevelPlay,
}

/** The mediator's name in the config request and its plug-in package. */
fun AdMediator.toConfigRequestString(): String = when (this) {
    AdMediator.AppLovin -> "applovin"
    AdMediator.LevelPlay -> "levelplay"
}
