/*
 * Runs a CircularProgressView countdown on Robolectric's paused main looper, advancing time by
 * hand and drawing onto a canvas that keeps only the last text and arc sweep. The view must show
 * the whole seconds left and shrink its arc as time passes. It must also call its listener exactly
 * once when the time runs out.
 */
package io.bidmachine.rendering.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CircularProgressViewTest {

    /** Keeps the last number and progress sweep drawn. */
    private static class RecordingCanvas extends Canvas {
        String text;
        float sweep;

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            this.text = text;
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            sweep = sweepAngle;
        }
    }

    @Test
    public void countdownDrawsTheSecondsLeftAndTheRemainingArcThenFinishesOnce() {
        CircularProgressView view = new CircularProgressView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 100, 100);
        // An array so the lambda can increment the count.
        int[] finished = {0};
        view.setListener(() -> finished[0]++);
        view.setDurationMs(2000);

        view.start();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        RecordingCanvas running = new RecordingCanvas();
        view.draw(running);
        // 2000 more milliseconds bring the total to 2500, past the 2000 ms duration.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        RecordingCanvas done = new RecordingCanvas();
        view.draw(done);

        // A quarter elapsed: 1.5 s left reads 2, and three quarters of the ring remain.
        assertEquals("2", running.text);
        // -270 is three quarters of 360 degrees, negative so the arc is swept counterclockwise.
        assertEquals(-270f, running.sweep, 6f);
        assertNull(done.text);
        assertEquals(1, finished[0]);
    }
}
