package com.ralriren.bmx2mainactivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity in its host, Robolectric, as the launcher would, and prints what happens.
 * A first instance leaves its Unity player running; the launched one quits it in onCreate, resumes, then
 * receives a push intent in onNewIntent and forwards it to the messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @org.junit.Test
    public void launch() {
        ShadowLog.stream = System.out;
        System.out.println("== previous instance");
        Robolectric.buildActivity(MainActivity.class).setup();

        System.out.println("== MainActivity: create, resume");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();

        System.out.println("== push intent to onNewIntent");
        Intent push = new Intent("com.example.PUSH", Uri.parse("app://push/42"));
        push.putExtra("title", "Hello");
        push.putExtra("body", "A new message");
        controller.newIntent(push);

        Intent forwarded = shadowOf(controller.get()).getNextStartedService();
        System.out.println("forwarded to " + forwarded.getComponent().getClassName());
        System.out.println("  action: " + forwarded.getAction());
        System.out.println("  data:   " + forwarded.getData());
        for (String key : forwarded.getExtras().keySet()) {
            System.out.println("  extra:  " + key + " = " + forwarded.getExtras().get(key));
        }
    }
}
