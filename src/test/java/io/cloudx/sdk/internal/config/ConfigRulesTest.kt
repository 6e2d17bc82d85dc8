/*
 * Exercises the config rules with real CachedConfigRepository, ConfigCacheStore and ConfigStore
 * instances. The config helper builds a minimal JSON config in which revision, account, auction
 * URL, test flag, cached-init flag and ad units can vary, and it keeps the raw JSON so the text
 * can be written straight into the cache. One test covers when a cached row is read, kept or
 * wiped. The other covers when ConfigStore applies a candidate, and which changed fields take
 * effect.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.requireSuccess
import io.cloudx.sdk.internal.util.toFailure
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules init rests on: whether the cached config is used, and whether a new one is applied. */
@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {

    private fun config(
        revision: Int = 1,
        accountId: String = "acc-1",
        auction: String = "http://127.0.0.1:1/auction",
        test: Boolean = true,
        cachedInit: Boolean = true,
        adUnits: String = """[{"id":"banner-1","type":"banner"}]""",
    ): Config {
        val json = """{"accountId":"$accountId","auctionEndpointUrl":"$auction","bidders":{"cloudx":{}},
            "adUnits":$adUnits,"deviceConfig":{"test":$test,"cachedInitEnabled":$cachedInit},
            "configRevision":{"v":$revision,"h":"h$revision"}}"""
        // rawJson is set to the source text, so cache.write below stores exactly this config.
        return jsonToConfig(json).requireSuccess().copy(rawJson = json)
    }

    @Test
    fun theCachedConfigIsUsedWhileItAllowsCachedInitAndOnlyAKillSwitchWipesIt() = runBlocking {
        val cache = ConfigCacheStore(File(RuntimeEnvironment.getApplication().filesDir, "config-rules"))
        val repository = CachedConfigRepository(cache)
        // Rows are keyed by app key and SDK version, as the reads below show.
        repository.applyLiveFetch("key", "4.10.0", config())
        assertNotNull(repository.readCachedConfig("key", "4.10.0"))
        // Another SDK version's row is no use.
        assertNull(repository.readCachedConfig("key", "4.11.0"))

        repository.applyLiveFetch("key", "4.10.0", config())
        // A network error on refresh leaves the cached row usable, while SDK_DISABLED in the next
        // step removes it.
        repository.applyRefresh("key", "4.10.0", CloudXErrorCode.NETWORK_ERROR.toFailure())
        assertNotNull(repository.readCachedConfig("key", "4.10.0"))
        repository.applyRefresh("key", "4.10.0", CloudXErrorCode.SDK_DISABLED.toFailure())
        assertNull(repository.readCachedConfig("key", "4.10.0"))

        // A row whose config turns cached init off is not used, and is dropped.
        cache.write("key", "4.10.0", config(cachedInit = false).rawJson!!)
        assertNull(repository.readCachedConfig("key", "4.10.0"))
        // The read above also deleted the row from the cache.
        assertNull(cache.read("key", "4.10.0"))
    }

    @Test
    fun aCandidateIsAppliedOnlyWhenNewerAndWellFormedWithItsColdFieldsKept() = runBlocking {
        val store = ConfigStore(config())
        val newer = config(revision = 2, accountId = "acc-2", auction = "http://127.0.0.1:2/auction", test = false)

        // ConfigDiff's first list holds the fields the store takes over; the second holds fields
        // that changed but keep their current values. Here auctionEndpointUrl moves to port 2,
        // while accountId and deviceConfig.test stay acc-1 and true.
        val applied = store.applyCandidate(newer, newer.configRevision, ApplySource.BackgroundRefresh)
        assertEquals(
            ApplyResult.Applied(ConfigDiff(listOf("auctionEndpointUrl"), listOf("accountId", "deviceConfig.test"))),
            applied,
        )
        assertEquals(2, store.current.generation)
        assertEquals("http://127.0.0.1:2/auction", store.current.config.auctionEndpointUrl)
        assertEquals("acc-1", store.current.config.accountId)
        assertTrue(store.current.config.deviceConfig.test)

        // Offering the same revision again is a no-op, whichever source offers it.
        assertEquals(ApplyResult.NoOp, store.applyCandidate(newer, newer.configRevision, ApplySource.AuctionEnvelope))
        val older = config()
        // Revision 1 is below the current 2, so it is rejected as older.
        assertEquals(
            ApplyResult.Rejected(ConfigStore.REASON_OLDER_VERSION),
            store.applyCandidate(older, older.configRevision, ApplySource.BackgroundRefresh),
        )
        // Revision 3 is newer, but an empty ad-unit list gets it rejected anyway.
        val noAdUnits = config(revision = 3, adUnits = "[]")
        assertEquals(
            ApplyResult.Rejected(ConfigStore.CAUSE_NO_AD_UNITS),
            store.applyCandidate(noAdUnits, noAdUnits.configRevision, ApplySource.AuctionEnvelope),
        )
        // generation stays at 2, since the no-op and both rejected candidates changed nothing.
        assertEquals(2, store.current.generation)
    }
}
