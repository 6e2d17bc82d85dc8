/*
 * Holds process-wide targeting values that are read from any thread.
 */
package io.cloudx.sdk.internal.state

import java.util.concurrent.ConcurrentHashMap

/**
 * Publisher-set targeting sent with each bid request: the hashed user id, user key-values and
 * app key-values. Process-wide; readers take a copy.
 */
internal object SdkKeyValueState {

    /**
     * Volatile so each reader sees the latest id written by another thread.
     */
    @Volatile
    private var hashedUserId: String? = null

    /**
     * ConcurrentHashMap lets readers iterate while values change, without a
     * ConcurrentModificationException.
     */
    private val userKeyValues = ConcurrentHashMap<String, String>()

    private val appKeyValues = ConcurrentHashMap<String, String>()

    fun getHashedUserId(): String? = hashedUserId

    fun getUserKeyValues(): Map<String, String> = userKeyValues

    fun getAppKeyValues(): Map<String, String> = appKeyValues
}
