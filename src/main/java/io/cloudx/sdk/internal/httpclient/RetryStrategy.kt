/*
 * Sets how many attempts a request may make: the first try plus maxRetries. None allows one
 * attempt. Constant and Exponential reject a negative maxRetries when built.
 */
package io.cloudx.sdk.internal.httpclient

sealed class RetryStrategy {

    abstract val maxAttempts: Int

    object None : RetryStrategy() {
        override val maxAttempts: Int get() = 1
    }

    data class Constant(
        val maxRetries: Int,
        val delayMs: Long = 1000L,
        val randomizationMs: Long = 1000L,
    ) : RetryStrategy() {

        init {
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }

        /**
         * For example, maxRetries = 2 gives 3 attempts.
         */
        override val maxAttempts: Int
            get() = maxRetries + 1
    }

    data class Exponential(
        val maxRetries: Int,
        val baseDelayMs: Long = 1000L,
        val maxDelayMs: Long = 30000L,
    ) : RetryStrategy() {

        init {
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }

        override val maxAttempts: Int
            get() = maxRetries + 1
    }
}
