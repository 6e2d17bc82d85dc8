/*
 * Opens an external link string on Android by picking a launch path from its scheme, and returns
 * the outcome as a Result instead of throwing. Intent-scheme URIs become Intents and are started
 * directly. If no activity handles one, a Custom Tab opens its browser_fallback_url extra.
 * Market-scheme URIs go to a plain ACTION_VIEW activity, and every other scheme, including none,
 * opens in a Custom Tab. Each launch adds FLAG_ACTIVITY_NEW_TASK because the context may not be an
 * Activity.
 */
package io.cloudx.sdk.internal.renderer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.net.URISyntaxException
import java.util.Locale

internal class ExternalLinkHandlerImpl(
    private val context: Context
) : ExternalLinkHandler {

    override fun invoke(uri: String): Result<Unit> {
        val uriParsed = Uri.parse(uri)
        // The intent path gets the raw string rather than the parsed Uri because Intent.parseUri
        // parses the original text itself.
        return when (launchModeForScheme(uriParsed.scheme)) {
            ExternalLaunchMode.IntentScheme -> tryStartIntentUri(uri)
            ExternalLaunchMode.Activity -> tryStartActivity(uriParsed)
            ExternalLaunchMode.CustomTabs -> tryStartCustomTabs(uriParsed)
        }
    }

    private fun tryStartIntentUri(uri: String): Result<Unit> {
        val intent = try {
            Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).apply {
                // Strip the explicit component and selector so a deeplink cannot target
                // a specific component.
                component = null
                selector = null
                // Launching from a non-Activity context needs a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } catch (e: URISyntaxException) {
            // A malformed intent URI fails here without trying any fallback.
            return Result.failure(e)
        }
        val result: Result<Unit> = runCatching {
            context.startActivity(intent)
        }
        // On success, exceptionOrNull is null, so the elvis returns the original result. On
        // failure, the inner runCatching result is returned instead, so a failing fallback or any
        // non-ActivityNotFoundException error becomes the failure.
        return result.exceptionOrNull()?.let { e ->
            runCatching {
                // No activity handles the intent: open its browser fallback URL, if any.
                if (e is ActivityNotFoundException) {
                    // When the extra is missing, the original ActivityNotFoundException is
                    // rethrown and reported.
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url") ?: throw e
                    CustomTabsIntent.Builder()
                        .setUrlBarHidingEnabled(true)
                        .build()
                        .also {
                            it.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            it.launchUrl(context, Uri.parse(fallbackUrl))
                        }
                    Unit
                } else throw e
            }
        } ?: result
    }

    private fun tryStartCustomTabs(uri: Uri): Result<Unit> {
        return runCatching {
            CustomTabsIntent.Builder()
                .setUrlBarHidingEnabled(true)
                .build()
                .also { it.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                .launchUrl(context, uri)
        }
    }

    private fun tryStartActivity(uri: Uri): Result<Unit> {
        return runCatching {
            Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .let(context::startActivity)
        }
    }

    internal fun launchModeForScheme(scheme: String?): ExternalLaunchMode {
        // Locale.ROOT keeps matching locale-independent, so "MARKET" matches too. A null scheme,
        // as in "example.com", falls to CustomTabs.
        return when (scheme?.lowercase(Locale.ROOT)) {
            Companion.INTENT_SCHEME -> ExternalLaunchMode.IntentScheme
            Companion.MARKET_SCHEME -> ExternalLaunchMode.Activity
            else -> ExternalLaunchMode.CustomTabs
        }
    }

    private companion object {
        const val INTENT_SCHEME = "intent"
        const val MARKET_SCHEME = "market"
    }
}
