/*
 * Robolectric test that starts MainActivity through AppHost, lays its window out at 1280x720 and
 * renders it with native graphics into a PNG. It passes if the file is not empty.
 */
package com.melmelor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/** Starts the app as Robolectric hosts it and writes its first screen to target/first-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.start().get();
        View decor = activity.getWindow().getDecorView();
        // Same numbers as the configured qualifier, given here as exact pixel sizes for measure
        // and layout.
        int w = 1280, h = 720;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the test's working directory; the target folder must
        // already exist, or opening the stream throws.
        File out = new File("target/first-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        assertTrue(out.length() > 0);
    }
}
