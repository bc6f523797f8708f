/*
 * Renders one frame of the overlay for viewing rather than checking anything. It starts
 * MainActivity and enables the overlay in the mode from the mode system property, which defaults
 * to 3. It then draws the whole window into a bitmap, saves it as target/launch-mode<mode>.png,
 * and prints the anchors and flags the overlay last sent to the game.
 */
package com.dalrefen.soh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The start, not a test: Robolectric (the Android host here) starts MainActivity on a landscape
 * phone, the game's part enables the overlay, and one frame is drawn into a PNG.
 * Run: mvn -B test -Dtest=Launch [-Dmode=1|2|3]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws IOException {
        // A value that is not a number makes parseInt throw before anything starts.
        int mode = Integer.parseInt(System.getProperty("mode", "3"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // As the game does from its menu: this mode, enabled, floating sticks, scale 1, opacity 0.55.
        activity.integratedTouchSettings(mode, true, true, true, 1f, 0.55f, false);
        // Runs the work the settings call posted and the layout it caused, so the drawn frame
        // shows the configured overlay.
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(frame));
        File png = new File("target/launch-mode" + mode + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("frame: " + png.getAbsolutePath());
        System.out.println("anchors: " + Arrays.toString(activity.game.anchors));
        System.out.println("active: " + activity.game.active
                + ", snapModeSelectionVisible: " + activity.game.snapModeSelectionVisible);
    }
}
