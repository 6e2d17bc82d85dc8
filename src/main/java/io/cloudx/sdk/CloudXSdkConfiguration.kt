/*
 * Handed to onInitialized; each ad unit's setup is looked up by its id.
 */
package io.cloudx.sdk

/**
 * What the SDK was configured with at initialization: the publisher's ad units, by id.
 */
interface CloudXSdkConfiguration {
    val adUnitConfigurations: Map<String, CloudXAdUnitConfiguration>
}
