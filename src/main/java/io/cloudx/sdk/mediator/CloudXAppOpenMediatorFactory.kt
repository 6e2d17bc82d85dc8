/*
 * create takes the ad unit and shared params; loading and showing happen later on the returned
 * mediator.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * Creates app open mediators. A mediator ships it as the Kotlin object
 * `io.cloudx.mediator.<name>.AppOpenFactory`.
 */
@Keep
abstract class CloudXAppOpenMediatorFactory {
    abstract fun create(params: CloudXAppOpenMediatorParams): CloudXAppOpenMediator
}
