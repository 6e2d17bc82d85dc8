// Stand-in for BidMachine's rendering internal io.bidmachine.rendering.internal.AppearanceTarget,
// which no registry serves: a view that takes appearance parameters.
package io.bidmachine.rendering.internal

import io.bidmachine.rendering.model.AppearanceParams

interface AppearanceTarget {
    fun applyAppearance(appearanceParams: AppearanceParams)
}
