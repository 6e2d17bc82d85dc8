/*
 * Fetches the singleton of an optional adapter or connector class by its name at run time, so the
 * SDK runs whether or not that class is on the classpath. loadInstance turns every outcome into
 * one of three cases: a success holding the instance, null for an absent class, or a failure with
 * a short reason. load then logs each case, and only failures go to telemetry.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Loads adapter (and connector) Kotlin object singletons via reflection.
 * In Kotlin, `object Foo` compiles to a class with a static `INSTANCE` field.
 */
internal object AdapterObjectLoader {

    /**
     * Returns null both when the class is absent and when loading fails; only a failure is logged
     * as an error and reported to the tracker, if one is given.
     */
    fun load(
        className: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker? = null,
    ): Any? {
        // A null result means the class is absent. It is logged at debug level and ends the load
        // with no telemetry.
        val result = loadInstance(className) ?: run {
            logger.d("Adapter object not found: $className")
            return null
        }

        return when (result) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                val error = result.error
                // The log line joins the short reason, such as "link failure", with the class
                // name.
                logger.e("Adapter object ${error.message}: $className", error.cause)
                // When no tracker is passed, the failure is only logged.
                tracker?.track(
                    TelemetryMetric.AdapterDiscoveryFailure(
                        className = className,
                        error = TelemetryError(
                            code = error.code.code,
                            description = error.message,
                            details = error.cause?.toString(),
                        ),
                    )
                )
                // A failure returns null just as an absent class does, so callers can't tell the
                // two apart from the return value.
                null
            }
        }
    }

    private fun loadInstance(className: String): CXResult<Any>? =
        try {
            // A Kotlin object compiles to a class whose static INSTANCE field holds the singleton;
            // get(null) reads that static field.
            val instance = Class.forName(className)
                .getField("INSTANCE")
                .get(null)

            // A null static value is not a usable object, so it becomes a failure instead of a
            // success.
            instance?.toSuccess()
                ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                    "null INSTANCE",
                )
        } catch (_: ClassNotFoundException) {
            // A missing class means the adapter is simply not installed, which is expected, so it
            // returns null rather than a failure.
            null
        } catch (error: LinkageError) {
            // Caught before Exception because LinkageError is an Error, for example when a class
            // exists but was built against incompatible dependencies.
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                "link failure",
                error,
            )
        } catch (error: NoSuchFieldException) {
            // The class exists but is not a Kotlin object, so it has no INSTANCE field.
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                "missing INSTANCE field",
                error,
            )
        } catch (error: Exception) {
            // Anything else that Class.forName or the reflective read throws ends up here, for
            // example IllegalAccessException when the field is not accessible.
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(
                "unexpected failure",
                error,
            )
        }
}
