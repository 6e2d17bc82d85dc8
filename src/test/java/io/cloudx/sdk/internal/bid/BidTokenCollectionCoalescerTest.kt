/*
 * Checks that BidTokenCollectionCoalescer runs at most one token collection per slot and hands the
 * result to whoever is waiting. collectToken counts its calls and suspends on one
 * CompletableDeferred that the test completes by hand, so the test decides exactly when the token
 * arrives. The unconfined scope runs launched work inline on whichever thread resumes it. A token
 * that no caller is still waiting for goes into the BidTokenStore.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.failureOrNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BidTokenCollectionCoalescerTest {

    /**
     * Every entry gets a 60 s max age, so a stored token can still be taken when the test reads
     * it.
     */
    private val store = BidTokenStore(maxAgeMsFor = { 60_000L })
    private val token = CompletableDeferred<CXResult<Bundle>>()
    private var collections = 0
    private val coalescer = BidTokenCollectionCoalescer(
        store = store,
        collectToken = { _, _, _ -> collections++; token.await() },
        scope = CoroutineScope(Job() + Dispatchers.Unconfined),
    )

    private fun tokenBundle() = Bundle().apply { putString("bid_token", "t1") }

    @Test
    fun aBidRequestJoinsTheRunningCollectionOfItsSlotAndTakesItsToken() = runBlocking {
        // BidMachine tokens are per format, so another ad unit of the same format shares the slot.
        coalescer.launch(AdNetwork.BidMachine, CloudXAdFormat.INTERSTITIAL, "unit-1", LaunchOrigin.PREFETCH)
        // UNDISPATCHED makes collect start at once and join the running collection before the next
        // line completes the token.
        val request = async(start = CoroutineStart.UNDISPATCHED) {
            coalescer.collect(AdNetwork.BidMachine, CloudXAdFormat.INTERSTITIAL, "unit-2", 1_000L)
        }
        token.complete(CXResult.Success(tokenBundle()))
        val result = request.await()

        assertEquals(1, collections)
        assertEquals("t1", (result as CXResult.Success).value.getString("bid_token"))
        // The joined request took the token, so nothing is left in the store for the first ad
        // unit.
        assertNull(store.take(AdNetwork.BidMachine, "unit-1", CloudXAdFormat.INTERSTITIAL))
    }

    @Test
    fun aTokenNoRequestWaitsForAnyMoreGoesToTheStore() = runBlocking {
        // The 10 ms wait times out before the token is completed, and the token that arrives
        // afterwards is kept in the store.
        val result = coalescer.collect(AdNetwork.BidMachine, CloudXAdFormat.INTERSTITIAL, "unit-1", 10L)
        token.complete(CXResult.Success(tokenBundle()))

        assertEquals(CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT, result.failureOrNull()?.code)
        assertEquals("t1", store.take(AdNetwork.BidMachine, "unit-1", CloudXAdFormat.INTERSTITIAL)?.getString("bid_token"))
    }
}
