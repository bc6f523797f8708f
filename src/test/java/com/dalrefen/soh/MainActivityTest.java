package com.dalrefen.soh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each job run from MainActivity as the app joins it, on a 1600 x 720 px landscape phone
 * (density 2, so the overlay's unit is 2 * 720 / 780 px), reading what the game's stand-in got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class MainActivityTest {
    private static final int W = 1600;
    private static final int H = 720;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NativeGame game;
    private View overlay;

    /** Starts MainActivity and enables the overlay as the game's menu does. */
    private void start(int mode, boolean floating) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = activity.game;
        overlay = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        settings(mode, true, floating);
    }

    private void settings(int mode, boolean enabled, boolean floating) {
        activity.integratedTouchSettings(mode, enabled, floating, floating, 1f, 0.55f, false);
        frame();
    }

    /** One frame as Android draws it: pending layout, then the overlay's onDraw. */
    private void frame() {
        ShadowLooper.idleMainLooper();
        if (overlay.getWidth() > 0) {
            overlay.draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
        }
    }

    private boolean touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean handled = overlay.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** Where the game was told slot's control sits, in px. */
    private float anchorX(int slot) {
        return game.anchors[slot * 3] * W;
    }

    private float anchorY(int slot) {
        return game.anchors[slot * 3 + 1] * H;
    }

    @Test
    public void startShowsTheOverlayOnceTheGameEnablesIt() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertNull(activity.getActionBar());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.GONE, content.getVisibility());

        start(3, true);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(activity.game.active);
        // Slot 9 is A, which mode 3 puts right of the face cluster's centre.
        float[] faces = TouchLayout.modernFaceCenters(W, H, 16 * 2 * 720f / 780f,
                16 * 2 * 720f / 780f, 2 * 720f / 780f);
        assertEquals(faces[0], anchorX(9), 0.5f);
        assertEquals(faces[1], anchorY(9), 0.5f);
    }
}
