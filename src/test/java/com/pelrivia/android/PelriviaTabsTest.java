/*
 * Runs PelriviaTabs under Robolectric with its native error callback replaced by a shadow, so the
 * errors it reports become a list the test can read. Open is called once with a valid URL and once
 * with text that is not one. The valid call must start a VIEW intent carrying a Custom Tabs
 * session extra, and the invalid call must only add its error after the one the constructor
 * reports.
 */
package com.pelrivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PelriviaTabsTest.ShadowPelriviaTabs.class)
public class PelriviaTabsTest {

    /** The native plugin's side of PelriviaTabs: records the errors it is told. */
    @Implements(PelriviaTabs.class)
    public static class ShadowPelriviaTabs {
        final List<String> errors = new ArrayList<>();

        @Implementation
        protected void OnReceivedError(String description) {
            // Kept in call order, which the final assertion relies on.
            errors.add(description);
        }
    }

    @Test
    public void openLaunchesAValidUrlInCustomTabsAndReportsAnInvalidOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PelriviaTabs tabs = new PelriviaTabs(activity, 7L);
        ShadowPelriviaTabs nativeSide = Shadow.extract(tabs);

        tabs.Open("https://ads.example.test/landing");
        tabs.Open("not a url");

        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals(Uri.parse("https://ads.example.test/landing"), launched.getData());
        // The session extra is what marks the intent as a Custom Tabs launch rather than a plain
        // VIEW.
        assertTrue(launched.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // No browser offers a Custom Tabs service here, which the constructor reports first.
        assertEquals(List.of("CustomTabsService is not supported", "PelriviaTabs. Url is not valid"),
                nativeSide.errors);
    }
}
