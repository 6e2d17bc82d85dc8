/*
 * Callback with a single method that receives an arbiter run's winner.
 */
package io.cloudx.sdk

/**
 * Told once when an arbiter run ends.
 */
interface CloudXArbiterListener {
    fun onCompleted(result: CloudXArbiterResult)
}
