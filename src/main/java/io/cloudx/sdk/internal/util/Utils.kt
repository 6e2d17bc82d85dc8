/*
 * Shared helpers. The JSONObject and Bundle converters both recurse into nested objects but don't
 * mirror each other: toBundle keeps a JSONArray only as its JSON text and skips JSON nulls and
 * other types, while toJsonObject turns collections and arrays into JSONArrays.
 */
package io.cloudx.sdk.internal.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

fun randomUUID(): String = UUID.randomUUID().toString()

/**
 * True, after logging it, when a destroyed object is asked to [operation].
 */
fun guardDestroyed(isDestroyed: Boolean, logger: CloudXLogger, operation: String): Boolean {
    // Logs only when destroyed and returns the flag unchanged, so a caller can write if
    // (guardDestroyed(destroyed, logger, "load")) return.
    if (isDestroyed) logger.w("$operation() called after destroy(); ignoring")
    return isDestroyed
}

/**
 * The preferences IAB consent platforms write their values to: the app's default preferences.
 */
fun Context.createIabSharedPreferences(): SharedPreferences =
    getSharedPreferences("${packageName}_preferences", Context.MODE_PRIVATE)

/** Strings, numbers and booleans keep their type; nested objects become bundles. */
fun JSONObject.toBundle(): Bundle = Bundle().also { bundle ->
    keys().forEach { key ->
        when (val value = opt(key)) {
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is JSONObject -> bundle.putBundle(key, value.toBundle())
            is JSONArray -> bundle.putString(key, value.toString())
            else -> Unit
        }
    }
}

/** Bundles, collections and arrays nest; other values go in as JSON allows. */
fun Bundle.toJsonObject(): JSONObject = JSONObject().also { json ->
    keySet().forEach { key ->
        @Suppress("DEPRECATION")
        json.put(key, toJsonValue(get(key)))
    }
}

/**
 * Object arrays and collections recurse element by element; primitive arrays are boxed through
 * toList before JSONArray takes them.
 */
private fun toJsonValue(value: Any?): Any? = when (value) {
    // JSONObject.NULL keeps the key; put with a plain null would remove the key instead.
    null -> JSONObject.NULL
    is Bundle -> value.toJsonObject()
    is Collection<*> -> JSONArray(value.map(::toJsonValue))
    is Array<*> -> JSONArray(value.map(::toJsonValue))
    is IntArray -> JSONArray(value.toList())
    is LongArray -> JSONArray(value.toList())
    is DoubleArray -> JSONArray(value.toList())
    is BooleanArray -> JSONArray(value.toList())
    else -> JSONObject.wrap(value)
}
