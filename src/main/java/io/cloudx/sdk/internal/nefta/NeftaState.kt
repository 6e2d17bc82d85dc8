package io.cloudx.sdk.internal.nefta

/**
 * The Nefta session: the user id from Nefta's init ([nuid]), the session number, the ad
 * opportunities counted in it, and its start and last active times (epoch ms; 0 = never).
 */
internal data class NeftaState(
    val nuid: String = "",
    val sessionId: Int = 0,
    val adOpportunityId: Int = 0,
    val lastActiveTimestamp: Long = 0L,
    val sessionStartTimestamp: Long = 0L,
)
