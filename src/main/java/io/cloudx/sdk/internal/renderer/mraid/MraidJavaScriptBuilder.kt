/*
 * Produces the script that installs an MRAID runtime in a renderer WebView, and the one-line
 * statements the host later evaluates to drive it. build fills placeholders in one template with
 * the placement type, the screen size in dp, the inline-video flag and an environment object. The
 * runtime gives window.mraid to the creative, whose commands leave as JSON messages posted to the
 * host. It gives window.mraidbridge to the host, which calls it through MraidJavaScript to push
 * state, viewability, size, ready and errors. The template and MraidJavaScript must keep the same
 * mraidbridge function names.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Builds the MRAID 3.0 runtime a creative finds as `window.mraid`. Commands go to the host as
 * JSON through `CloudXMRAIDBridge.postMessage`; the host answers through `window.mraidbridge`
 * (see [MraidJavaScript]).
 */
class MraidJavaScriptBuilder(context: Context) {

    /**
     * Taken from the application context, so the builder keeps no reference to the context it was
     * given, such as an Activity.
     */
    private val displayMetrics = context.applicationContext.resources.displayMetrics
    private val sdkVersion = BuildInfoProvider().sdkVersion

    /**
     * Returns a fresh copy of the runtime on each call and leaves the template unchanged. Running
     * the result twice in one page has no further effect, because the script returns at once when
     * window.mraid already exists.
     */
    fun build(
        placementType: MraidPlacementType,
        supportsInlineVideo: Boolean,
        advertisingId: String,
        lat: Boolean,
    ): String {
        // Pixels are divided by density and rounded to dp: 1080 x 2400 pixels at density 2.75 give
        // 392.7 x 872.7, reported as 393 x 873.
        val density = displayMetrics.density
        val screenSize = JSONObject()
            .put("width", (displayMetrics.widthPixels / density).roundToInt())
            .put("height", (displayMetrics.heightPixels / density).roundToInt())
        // Becomes window.MRAID_ENV; JSONObject escapes the advertising id and the other values, so
        // any text ends up as a valid JavaScript literal.
        val env = JSONObject()
            .put("version", MRAID_VERSION)
            .put("sdk", "CloudX")
            .put("sdkVersion", sdkVersion)
            .put("ifa", advertisingId)
            .put("limitAdTracking", lat)
        // Plain text replacement: %SCREEN% appears twice and replace changes every occurrence, so
        // screenSize and maxSize start equal but as separate objects. The placement is quoted into
        // a JavaScript string, INLINE becoming "inline". %ENV% is replaced last, so placeholder
        // text inside an env value is never substituted again.
        return RUNTIME
            .replace("%PLACEMENT%", JSONObject.quote(placementType.name.lowercase()))
            .replace("%SCREEN%", screenSize.toString())
            .replace("%INLINE_VIDEO%", supportsInlineVideo.toString())
            .replace("%ENV%", env.toString())
    }

    private companion object {
        /**
         * Reported as env.version; the runtime's getVersion returns its own literal, so both must
         * change together.
         */
        const val MRAID_VERSION = "3.0"

        /**
         * Wrapped in a function so its variables stay private, and the mraid getters return
         * copies, so a creative can't change the runtime's state through them. fire calls
         * listeners on a copy of the list, each inside its own try, so one that removes itself or
         * throws doesn't stop the rest. state starts as loading and viewable as false until the
         * host calls mraidbridge; setViewable fires only on a change, setState on every call.
         * setPosition updates defaultPosition only outside the expanded state.
         */
        const val RUNTIME = """(function () {
  if (window.mraid) return;
  var state = 'loading';
  var placementType = %PLACEMENT%;
  var viewable = false;
  var listeners = {};
  var screenSize = %SCREEN%;
  var maxSize = %SCREEN%;
  var currentPosition = {x: 0, y: 0, width: 0, height: 0};
  var defaultPosition = {x: 0, y: 0, width: 0, height: 0};
  var expandProperties = {width: screenSize.width, height: screenSize.height, useCustomClose: false, isModal: true};
  var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};
  var resizeProperties = {};
  var features = {sms: false, tel: false, calendar: false, storePicture: false, inlineVideo: %INLINE_VIDEO%, vpaid: false, location: false};
  function post(command, args) {
    var message = args || {};
    message.command = command;
    try { window.CloudXMRAIDBridge.postMessage(JSON.stringify(message)); } catch (e) {}
  }
  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (listener) {
      try { listener.apply(null, args); } catch (e) {}
    });
  }
  function copy(from, to) { for (var key in from) { to[key] = from[key]; } return to; }
  window.MRAID_ENV = %ENV%;
  window.mraid = {
    getVersion: function () { return '3.0'; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      if (!listener) { delete listeners[event]; return; }
      listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
    },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    open: function (url) { post('open', {url: String(url)}); },
    close: function () { post('close'); },
    unload: function () { post('unload'); },
    expand: function (url) { post('expand', url ? {url: String(url)} : {}); },
    resize: function () { post('resize'); },
    playVideo: function (url) { post('playVideo', {url: String(url)}); },
    useCustomClose: function (value) { expandProperties.useCustomClose = !!value; post('useCustomClose', {useCustomClose: !!value}); },
    getExpandProperties: function () { return copy(expandProperties, {}); },
    setExpandProperties: function (properties) { copy(properties, expandProperties); },
    getOrientationProperties: function () { return copy(orientationProperties, {}); },
    setOrientationProperties: function (properties) {
      copy(properties, orientationProperties);
      post('setOrientationProperties', {allowOrientationChange: orientationProperties.allowOrientationChange !== false, forceOrientation: String(orientationProperties.forceOrientation)});
    },
    getResizeProperties: function () { return copy(resizeProperties, {}); },
    setResizeProperties: function (properties) { copy(properties, resizeProperties); },
    getCurrentPosition: function () { return copy(currentPosition, {}); },
    getDefaultPosition: function () { return copy(defaultPosition, {}); },
    getMaxSize: function () { return copy(maxSize, {}); },
    getScreenSize: function () { return copy(screenSize, {}); },
    getCurrentAppOrientation: function () { return {orientation: screenSize.width > screenSize.height ? 'landscape' : 'portrait', locked: false}; },
    getLocation: function () { return -1; },
    supports: function (feature) { return features[feature] === true; },
    storePicture: function () { fire('error', 'storePicture is not supported', 'storePicture'); },
    createCalendarEvent: function () { fire('error', 'createCalendarEvent is not supported', 'createCalendarEvent'); }
  };
  window.mraidbridge = {
    setState: function (value) { state = value; fire('stateChange', value); },
    setViewable: function (value) { if (viewable !== value) { viewable = value; fire('viewableChange', value); } },
    setPosition: function (width, height) {
      currentPosition = {x: 0, y: 0, width: width, height: height};
      if (state !== 'expanded') defaultPosition = copy(currentPosition, {});
      fire('sizeChange', width, height);
    },
    fireReady: function () { fire('ready'); },
    fireError: function (message, action) { fire('error', message, action); }
  };
})();"""
    }
}

/** The host's calls into the runtime of [MraidJavaScriptBuilder]. */
internal object MraidJavaScript {

    /**
     * Each function returns a statement for the host to evaluate in the WebView; JSONObject.quote
     * turns the text into a JavaScript string literal, so quotes or newlines in it can't break the
     * statement.
     */
    fun setState(state: String) = "mraidbridge.setState(${JSONObject.quote(state)});"

    /**
     * The Boolean prints as true or false, a JavaScript literal; viewableChange fires only when
     * the value differs from the last one.
     */
    fun setViewable(viewable: Boolean) = "mraidbridge.setViewable($viewable);"

    /**
     * Sizes are in dp, like the screen size; the runtime reports x and y as 0.
     */
    fun setPosition(widthDp: Int, heightDp: Int) = "mraidbridge.setPosition($widthDp, $heightDp);"

    /**
     * The runtime never fires ready by itself, so the creative's ready listeners wait for this
     * call.
     */
    fun fireReady() = "mraidbridge.fireReady();"

    fun fireError(message: String, action: String) =
        "mraidbridge.fireError(${JSONObject.quote(message)}, ${JSONObject.quote(action)});"
}
