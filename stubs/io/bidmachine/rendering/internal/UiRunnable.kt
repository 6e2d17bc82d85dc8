// Stand-in for BidMachine's rendering internal io.bidmachine.rendering.internal.UiRunnable,
// which no registry serves: a Runnable whose work is onRun().
package io.bidmachine.rendering.internal

interface UiRunnable : Runnable {
    fun onRun()

    override fun run() = onRun()
}
