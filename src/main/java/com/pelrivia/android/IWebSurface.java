/*
 * A caller draws either into GetSurface or into the canvas from GetCanvas, which goes back through
 * UnlockAndPostCanvas once drawing ends.
 */
package com.pelrivia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;

/**
 * The target PelriviaWebView renders into: a surface for the virtual display, or a canvas that is
 * locked for drawing and posted back, with the bitmap the native side reads as a texture.
 */
public interface IWebSurface {
    Surface GetSurface();

    Canvas GetCanvas();

    void UnlockAndPostCanvas(Canvas canvas);

    Bitmap GetBitmap();
}
