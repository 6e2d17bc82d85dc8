/*
 * Starts MainActivity under Robolectric and checks two behaviours. A second start quits the player
 * that an earlier instance left running. A new intent is re-sent as a C2DM RECEIVE to the
 * messaging forwarding service with its data and extras, unless it already carries that action, in
 * which case it is refused.
 */
package com.ralriren.bmx2mainactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startQuitsThePlayerThatAPreviousInstanceLeftRunning() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clearing the log after the first instance means only what the second start logs is
        // counted.
        ShadowLog.clear();

        Robolectric.buildActivity(MainActivity.class).setup();

        // Exactly one quit shows the second start stops the earlier player once, not repeatedly.
        assertEquals(1, ShadowLog.getLogsForTag("UnityPlayer").stream()
                .filter(log -> log.msg.equals("player quit")).count());
    }

    @Test
    public void pushIntentIsForwardedAsC2dmReceiveWithItsExtrasAndData() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent push = new Intent("com.example.PUSH", Uri.parse("app://push/7"));
        push.putExtra("title", "Hello");

        controller.newIntent(push);

        Intent forwarded = shadowOf(controller.get()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(Uri.parse("app://push/7"), forwarded.getData());
        assertEquals("Hello", forwarded.getStringExtra("title"));
    }

    @Test
    public void intentThatAlreadyIsAC2dmReceiveIsRefused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.newIntent(new Intent("com.google.android.c2dm.intent.RECEIVE"));

        // Refusal means no service is started at all, plus a log line under the bmx2mainactivity
        // tag saying the action is forbidden.
        assertNull(shadowOf(controller.get()).getNextStartedService());
        assertTrue(ShadowLog.getLogsForTag("bmx2mainactivity").stream()
                .anyMatch(log -> log.msg.contains("is forbidden")));
    }
}
