/*
 * Reads the mediator declarations and each ad unit's load plan out of config JSON. The two entry
 * points must be called in order: parseMediators first, then parseLoadPlan with its result.
 * parseMediators returns an empty list when the field is absent, and null when any entry is
 * invalid. parseLoadPlan checks every group entry and the postBid entry against that list. The
 * private helpers report each problem by throwing InvalidMediatorConfigException through
 * invalidMediatorConfig. Each entry point catches the exception, logs it and returns null, so one
 * bad field throws away the whole list or plan.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.toBundle
import org.json.JSONArray
import org.json.JSONObject

private const val APPLOVIN_MEDIATOR_NAME = "applovin"
private const val COMPONENT = "MediatorConfigParser"
private const val FIELD_AD_UNIT_DATA = "adUnitData"
private const val FIELD_GROUPS = "groups"
private const val FIELD_HARD_INIT_TIMEOUT_MS = "hardInitTimeoutMs"
private const val FIELD_INIT_DATA = "initData"
private const val FIELD_LOAD_PLAN = "loadPlan"
private const val FIELD_MEDIATORS = "mediators"
private const val FIELD_MEDIATOR_ATTEMPT_TELEMETRY_PAYLOAD = "mediatorAttemptTelemetryPayload"
private const val FIELD_MEDIATOR_DISPLAY_NAME = "mediatorDisplayName"
private const val FIELD_MEDIATOR_NAME = "mediatorName"
private const val FIELD_POST_BID = "postBid"
private const val FIELD_TIMEOUT_MS = "timeoutMs"
/**
 * A name must start with a lowercase letter and then use only lowercase letters and digits, so
 * "applovin" and "max2" match but "AppLovin", "2max" and "app_lovin" do not.
 */
private val MEDIATOR_NAME_PATTERN = Regex("^[a-z][a-z0-9]*$")

internal fun JSONObject.parseMediators(): List<Config.Mediator>? {
    // An absent or JSON-null field means "no mediators" and gives an empty list. This is kept
    // apart from null, which callers read as "the configuration was invalid".
    if (!has(FIELD_MEDIATORS) || isNull(FIELD_MEDIATORS)) return emptyList()

    return try {
        val array = requireArray(FIELD_MEDIATORS)
        val mediators = mutableListOf<Config.Mediator>()
        for (index in 0 until array.length()) {
            val json = array.requireObject(index, FIELD_MEDIATORS)
            val mediatorName = json.requireMediatorName("$FIELD_MEDIATORS[$index]")
            // A repeated name rejects the whole array, not only the later entry.
            if (mediators.any { it.mediatorName == mediatorName }) {
                invalidMediatorConfig("duplicate mediator '$mediatorName'")
            }
            mediators += Config.Mediator(
                mediatorName = mediatorName,
                initData = json.optionalObject(FIELD_INIT_DATA).toBundle(),
                hardInitTimeoutMs = json.optionalPositiveLong(FIELD_HARD_INIT_TIMEOUT_MS, "$FIELD_MEDIATORS[$index]"),
            )
        }
        if (mediators.isNotEmpty()) {
            CXLogger.d(COMPONENT, "Parsed mediators: ${mediators.joinToString { it.mediatorName }}")
        }
        mediators
    } catch (error: Exception) {
        CXLogger.e(COMPONENT, "Ignoring mediator configuration: ${error.message ?: error.javaClass.simpleName}")
        null
    }
}

internal fun JSONObject.parseLoadPlan(
    adUnitId: String,
    parsedMediators: List<Config.Mediator>?,
): Config.LoadPlan? {
    // A missing plan is normal and returns null without logging an error.
    if (!has(FIELD_LOAD_PLAN) || isNull(FIELD_LOAD_PLAN)) return null

    return try {
        // An empty mediator list gets past this check, but then the first group entry fails as an
        // undefined reference.
        if (parsedMediators == null) {
            invalidMediatorConfig("top-level mediator configuration is invalid")
        }
        val planJson = requireObject(FIELD_LOAD_PLAN)
        val groupsArray = planJson.requireArray(FIELD_GROUPS, "$FIELD_LOAD_PLAN.$FIELD_GROUPS")
        // An empty groups array is rejected, as is an empty mediators array inside any group.
        if (groupsArray.length() == 0) {
            invalidMediatorConfig("$FIELD_LOAD_PLAN.$FIELD_GROUPS is empty")
        }
        val groups = mutableListOf<Config.LoadGroup>()
        for (index in 0 until groupsArray.length()) {
            val groupPath = "$FIELD_LOAD_PLAN.$FIELD_GROUPS[$index]"
            val groupJson = groupsArray.requireObject(index, "$FIELD_LOAD_PLAN.$FIELD_GROUPS")
            val mediatorsArray = groupJson.requireArray(FIELD_MEDIATORS, "$groupPath.$FIELD_MEDIATORS")
            if (mediatorsArray.length() == 0) {
                invalidMediatorConfig("$groupPath.$FIELD_MEDIATORS is empty")
            }
            val mediators = mutableListOf<Config.LoadGroupMediator>()
            for (mediatorIndex in 0 until mediatorsArray.length()) {
                val mediatorPath = "$groupPath.$FIELD_MEDIATORS[$mediatorIndex]"
                val parsed = mediatorsArray.requireObject(mediatorIndex, "$groupPath.$FIELD_MEDIATORS")
                    .parseMediatorEntry(mediatorPath, parsedMediators)
                mediators += Config.LoadGroupMediator(
                    mediatorName = parsed.mediatorName,
                    mediatorDisplayName = parsed.mediatorDisplayName,
                    mediatorExtras = parsed.mediatorExtras,
                    timeoutMs = parsed.timeoutMs,
                    telemetryPayload = parsed.telemetryPayload,
                )
            }
            groups += Config.LoadGroup(mediators)
        }

        // postBid is optional. When present, parseMediatorEntry first checks that it names a
        // declared mediator, and then the name must also be exactly 'applovin'.
        val postBid = if (planJson.has(FIELD_POST_BID) && !planJson.isNull(FIELD_POST_BID)) {
            val parsed = planJson.requireObject(FIELD_POST_BID).parseMediatorEntry("$FIELD_LOAD_PLAN.$FIELD_POST_BID", parsedMediators)
            if (parsed.mediatorName != APPLOVIN_MEDIATOR_NAME) {
                invalidMediatorConfig("$FIELD_LOAD_PLAN.$FIELD_POST_BID must reference '$APPLOVIN_MEDIATOR_NAME'")
            }
            Config.PostBid(
                mediatorName = parsed.mediatorName,
                mediatorDisplayName = parsed.mediatorDisplayName,
                mediatorExtras = parsed.mediatorExtras,
                timeoutMs = parsed.timeoutMs,
                telemetryPayload = parsed.telemetryPayload,
            )
        } else {
            null
        }

        val loadPlan = Config.LoadPlan(groups, postBid)
        // Only group entries are counted, not postBid. Groups [[a, b], [c]] log groups=2,
        // attempts=3.
        val attemptCount = loadPlan.groups.sumOf { it.mediators.size }
        CXLogger.d(
            COMPONENT,
            "Parsed load plan for ad unit '$adUnitId': groups=${loadPlan.groups.size}, attempts=$attemptCount, postBid=${loadPlan.postBid?.mediatorName ?: "none"}",
        )
        loadPlan
    } catch (error: Exception) {
        CXLogger.e(COMPONENT, "Ignoring loadPlan for ad unit '$adUnitId': ${error.message ?: error.javaClass.simpleName}")
        null
    }
}

/**
 * Validates a single group or postBid entry. The name must match the pattern and be declared, and
 * the display name is required. adUnitData defaults to an empty Bundle, timeoutMs to null and the
 * telemetry payload to an empty string.
 */
private fun JSONObject.parseMediatorEntry(
    path: String,
    mediators: List<Config.Mediator>,
): ParsedMediatorEntry {
    val mediatorName = requireMediatorName(path)
    if (mediators.none { it.mediatorName == mediatorName }) {
        invalidMediatorConfig("$path references undefined mediator '$mediatorName'")
    }
    return ParsedMediatorEntry(
        mediatorName = mediatorName,
        mediatorDisplayName = requireMediatorDisplayName(path),
        mediatorExtras = optionalObject(FIELD_AD_UNIT_DATA).toBundle(),
        timeoutMs = optionalPositiveLong(FIELD_TIMEOUT_MS, path),
        telemetryPayload = optionalString(FIELD_MEDIATOR_ATTEMPT_TELEMETRY_PAYLOAD),
    )
}

/**
 * When no path is given, error messages use the bare field name.
 */
private fun JSONObject.requireArray(field: String, path: String = field): JSONArray =
    optJSONArray(field) ?: invalidMediatorConfig("$path must be an array")

private fun JSONObject.requireObject(field: String): JSONObject =
    optJSONObject(field) ?: invalidMediatorConfig("$field must be an object")

private fun JSONArray.requireObject(index: Int, path: String): JSONObject =
    optJSONObject(index) ?: invalidMediatorConfig("$path[$index] must be an object")

private fun JSONObject.requireMediatorName(path: String): String {
    // The value is cast, not converted, so a number or boolean in mediatorName is rejected instead
    // of being turned into text.
    val value = opt(FIELD_MEDIATOR_NAME) as? String
        ?: invalidMediatorConfig("$path.$FIELD_MEDIATOR_NAME must be a string")
    if (!MEDIATOR_NAME_PATTERN.matches(value)) {
        invalidMediatorConfig("$path.$FIELD_MEDIATOR_NAME must be a lowercase package-safe identifier")
    }
    return value
}

private fun JSONObject.requireMediatorDisplayName(path: String): String =
    opt(FIELD_MEDIATOR_DISPLAY_NAME) as? String
        ?: invalidMediatorConfig("$path.$FIELD_MEDIATOR_DISPLAY_NAME must be a string")

/**
 * An absent or null field gives a fresh empty JSONObject, so toBundle always receives an object.
 * Any other non-object value throws.
 */
private fun JSONObject.optionalObject(field: String): JSONObject {
    if (!has(field) || isNull(field)) {
        return JSONObject()
    }
    return opt(field) as? JSONObject
        ?: invalidMediatorConfig("$field must be an object or null")
}

/**
 * Unlike the other optional helpers, a value of the wrong type here gives an empty string quietly
 * instead of throwing.
 */
private fun JSONObject.optionalString(field: String): String {
    if (!has(field) || isNull(field)) {
        return ""
    }
    return opt(field) as? String ?: ""
}

private fun JSONObject.optionalPositiveLong(field: String, path: String): Long? {
    if (!has(field) || isNull(field)) {
        return null
    }
    // Only values that org.json holds as Int or Long are accepted, so a quoted "1500" is rejected.
    val value = when (val raw = opt(field)) {
        is Int -> raw.toLong()
        is Long -> raw
        else -> invalidMediatorConfig("$path.$field must be an integer or null")
    }
    // Zero counts as invalid just like negative values, so timeoutMs 0 rejects the entry.
    if (value <= 0) {
        invalidMediatorConfig("$path.$field must be positive")
    }
    return value
}

/**
 * The Nothing return type lets callers use it after the elvis operator and in if-blocks as a plain
 * expression.
 */
private fun invalidMediatorConfig(message: String): Nothing {
    throw InvalidMediatorConfigException(message)
}
