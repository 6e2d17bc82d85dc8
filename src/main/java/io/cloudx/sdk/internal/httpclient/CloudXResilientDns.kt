package io.cloudx.sdk.internal.httpclient

// Converts any resolver throwable into a Result failure.
inline fun <T> resolveCatching(block: () -> T): Result<T> =
    try {
        // Any non-fatal throwable, including runtime exceptions, becomes a failure so callers
        // never need try/catch.
        Result.success(block())
    }
    // Propagate fatal JVM errors rather than swallowing them as DNS failures.
    catch (e: VirtualMachineError) {
        throw e
    }
    catch (t: Throwable) {
        Result.failure(t)
    }
