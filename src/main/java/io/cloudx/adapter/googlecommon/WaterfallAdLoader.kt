/*
 * Defines the contract between the prefetch worker and a per-format loader. The loader passes
 * itself into every callback so the worker can tell a current loader from one it has dropped. The
 * worker ends each loader with either detachForServe or destroy, never both.
 */
package io.cloudx.adapter.googlecommon

/**
 * Loads one fill of one ad unit for [GooglePrefetchWorker]. A loader serves at most one fill: once
 * the fill is handed out, [detachForServe] cuts the loader's events from the worker and the worker
 * creates a fresh loader for the next fill.
 */
interface WaterfallAdLoader<T> {
    /** Starts a load; the outcome reaches [callbacks] once. */
    fun load(callbacks: AdLoadCallbacks<in T>)
    /**
     * Paused and resumed by the worker's pauseAll and resumeAll while a load or held fill is in
     * place.
     */
    fun pause()
    fun resume()
    fun detachForServe()
    /** Releases a fill that was never served, or a failed load. */
    fun destroy()
}

/** The outcome of a [WaterfallAdLoader.load]. */
interface AdLoadCallbacks<T> {
    fun onLoaded(loader: WaterfallAdLoader<*>, ad: T, response: FillResponse?)
    fun onFailed(loader: WaterfallAdLoader<*>, kind: LoadErrorKind, response: FillResponse?)
}

/** Why a load failed, as far as retrying is concerned. */
enum class LoadErrorKind {
    /** No ad this time; retried with back-off. */
    NoFill,
    /** Network trouble or a Google-side error; retried with back-off. */
    Transient,
    /** The request or the app's setup is wrong; not retried. */
    Invalid,
}
