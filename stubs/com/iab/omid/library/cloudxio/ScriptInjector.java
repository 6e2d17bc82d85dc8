// Stand-in for the IAB Open Measurement SDK's ScriptInjector (partner build com.iab.omid.library.cloudxio), which no
// registry serves: writes the OM SDK service script into an HTML document's head.
package com.iab.omid.library.cloudxio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptInjector {
    private static final Pattern OPEN_TAG = Pattern.compile("<head\\b[^>]*>|<html\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    private ScriptInjector() {
    }

    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null || html == null) {
            throw new IllegalArgumentException("Script content and HTML cannot be null");
        }
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        Matcher matcher = OPEN_TAG.matcher(html);
        if (!matcher.find()) {
            return tag + html;
        }
        return html.substring(0, matcher.end()) + tag + html.substring(matcher.end());
    }
}
