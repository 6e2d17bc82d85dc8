/*
 * Declared by initializers and mediators for init, load and show.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * The thread a mediator call must run on; [ANY] runs it on the caller's thread.
 */
@Keep
enum class CloudXMediatorThreadRequirement {
    MAIN,
    BACKGROUND,
    ANY,
}
