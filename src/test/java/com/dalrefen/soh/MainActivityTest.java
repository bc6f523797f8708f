/*
 * Drives MainActivity as the game would, through integratedTouchSettings and
 * integratedTouchEditLayout, and through raw touch events dispatched to the overlay, then reads
 * what NativeGame recorded. Positions come back from game.anchors, so each test taps where the
 * overlay said a control sits instead of hard-coding pixels. After changing anything the overlay
 * must notice, such as the state word, the tests call frame() before the next touch; tap and drag
 * already call it.
 */
package com.dalrefen.soh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    /**
     * 800 dp and 360 dp at xhdpi's density of 2.
     */
    private static final int W = 1600;
    private static final int H = 720;
    /** The overlay's unit at scale 1 on this screen, in px. */
    private static final float U = 2 * 720f / 780f;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NativeGame game;
    private View overlay;

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = activity.game;
        // The first child of the content frame is the view MainActivity passed to setContentView.
        overlay = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts MainActivity and enables the overlay as the game's menu does. */
    private void start(int mode, boolean floating) {
        launch();
        settings(mode, true, floating);
    }

    private void settings(int mode, boolean enabled, boolean floating) {
        activity.integratedTouchSettings(mode, enabled, floating, floating, 1f, 0.55f, false);
        frame();
    }

    /** One frame as Android draws it: pending layout, then the overlay's onDraw. */
    private void frame() {
        ShadowLooper.idleMainLooper();
        // Drawing waits until layout has given the overlay a width.
        if (overlay.getWidth() > 0) {
            overlay.draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
        }
    }

    private boolean touch(int action, float x, float y) {
        // One pointer with id 0; the event is recycled once the overlay has handled it.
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

    /** Taps the editor's Save, Reset, Cancel or Hide button (0 to 3) in modes 1 and 2. */
    private void tapEditorButton(int index) {
        // Worked at U ≈ 1.846: each button is 166.2 px wide with 14.8 px gaps, so the row is 708.9
        // px wide and starts at 445.5 px. Save's centre is then at 528.6 px across and 118.2 px
        // down.
        float width = 90 * U;
        float left = (W - 4 * width - 3 * 8 * U) / 2;
        tap(left + index * (width + 8 * U) + width / 2, (12 + 32 + 20) * U);
    }

    /** Where the game was told slot's control sits, in px. */
    private float anchorX(int slot) {
        // Each slot has three floats: x as a fraction of the width, y as a fraction of the height,
        // then a third value. Slot 9 is A, so anchors[27] is A's x and anchors[29] is the value
        // the editor test treats as its size. An x of 0 is how a control that is left out or
        // hidden shows up.
        return game.anchors[slot * 3] * W;
    }

    private float anchorY(int slot) {
        return game.anchors[slot * 3 + 1] * H;
    }

    @Test
    public void startShowsTheOverlayOnceTheGameEnablesIt() {
        launch();
        assertNull(activity.getActionBar());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The overlay stays GONE until the game's settings enable it.
        assertEquals(View.GONE, overlay.getVisibility());

        settings(3, true, true);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(game.active);
        // Slot 9 is A, which mode 3 puts right of the face cluster's centre.
        float[] faces = TouchLayout.modernFaceCenters(W, H, 16 * U, 16 * U, U);
        assertEquals(faces[0], anchorX(9), 0.5f);
        assertEquals(faces[1], anchorY(9), 0.5f);
    }

    @Test
    public void settingsLayOutEachModeAndModeZeroOrDisabledHides() {
        start(1, true);
        // 0.79 of 1600 px is 1264 px.
        assertEquals(0.79f * W, anchorX(9), 0.5f);
        assertFalse(game.snapModeSelectionVisible);
        settings(2, true, true);
        float modeTwoA = anchorX(9);
        // Mode 2 docks A by its right edge: 62 + 37 units in from it.
        assertEquals(W - 99 * U, modeTwoA, 0.5f);
        assertTrue(game.snapModeSelectionVisible);
        settings(3, true, true);
        assertEquals(TouchLayout.modernFaceCenters(W, H, 16 * U, 16 * U, U)[0], anchorX(9), 0.5f);
        assertTrue(game.active);

        settings(2, false, true);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(game.active);
        settings(2, true, true);
        // Disabling and then enabling again brings back the same mode 2 position.
        assertEquals(modeTwoA, anchorX(9), 0.5f);
        settings(0, true, true);
        // Mode 0 hides the overlay just as disabling does.
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(game.active);
    }

    @Test
    public void buttonsSendTheirBoundMask() {
        start(1, true);
        float ax = anchorX(9);
        float ay = anchorY(9);
        touch(MotionEvent.ACTION_DOWN, ax, ay);
        // With the default bindings, A's mask is 0x8000, and it is cleared again on release.
        assertEquals(0x8000, game.buttons);
        touch(MotionEvent.ACTION_UP, ax, ay);
        assertEquals(0, game.buttons);

        // C-up/Navi sends 0x20000, or 0x8 while state bit 6 is set.
        touch(MotionEvent.ACTION_DOWN, anchorX(8), anchorY(8));
        assertEquals(0x20000, game.buttons);
        touch(MotionEvent.ACTION_UP, anchorX(8), anchorY(8));
        // The state word is set straight on the game; frame() lets the overlay see it before the
        // next touch.
        game.state = 0x40;
        frame();
        touch(MotionEvent.ACTION_DOWN, anchorX(8), anchorY(8));
        assertEquals(0x8, game.buttons);
        touch(MotionEvent.ACTION_UP, anchorX(8), anchorY(8));

        // A key bound to nothing is left out in play, and stays in the editor.
        game.bindings[1][TouchBindings.index("a")] = 0;
        settings(1, true, true);
        // Setting A's binding to 0 leaves it out of play, so its x anchor is 0 and tapping where
        // it was sends nothing.
        assertEquals(0f, game.anchors[27], 0f);
        tap(ax, ay);
        assertEquals(0, game.buttons);
        activity.integratedTouchEditLayout();
        frame();
        drag(ax, ay, -100, 0);
        tapEditorButton(0);
        // The editor still lists A, so after a move and Save, mode 1's preset stores an a= entry.
        assertTrue(activity.getSharedPreferences("soh-integrated-touch-layouts", 0)
                .getString("preset1", "").contains(";a="));
    }

    @Test
    public void sticksSendTiltWhileHeldAndZeroOnRelease() {
        start(1, false);
        float moveX = 0.15f * W;
        float moveY = 0.80f * H;
        touch(MotionEvent.ACTION_DOWN, moveX, moveY);
        touch(MotionEvent.ACTION_MOVE, moveX + 300, moveY);
        // A 300 px drag to the right from the fixed stick's centre reports x 85 and y 0.
        assertEquals(85, game.stickX);
        assertEquals(0, game.stickY);
        touch(MotionEvent.ACTION_UP, moveX + 300, moveY);
        assertEquals(0, game.stickX);

        // Mode 1's look stick answers only while state bit 4 is set.
        float lookX = 0.59f * W;
        float lookY = 0.69f * H;
        touch(MotionEvent.ACTION_DOWN, lookX, lookY);
        // With state 0, the look stick ignores the touch.
        assertFalse(game.lookActive);
        game.state = 0x10;
        frame();
        touch(MotionEvent.ACTION_DOWN, lookX, lookY);
        touch(MotionEvent.ACTION_MOVE, lookX + 10, lookY - 20);
        assertTrue(game.lookActive);
        // Moving right and up on screen gives a positive x and a negative y look delta.
        assertTrue(game.lookX > 0 && game.lookY < 0);
        touch(MotionEvent.ACTION_UP, lookX + 10, lookY - 20);
        assertFalse(game.lookActive);
        assertEquals(0f, game.lookX, 0f);
        assertEquals(0f, game.lookY, 0f);

        // A floating stick centres where the finger lands in its half of the screen.
        settings(1, true, true);
        touch(MotionEvent.ACTION_DOWN, 500, 300);
        touch(MotionEvent.ACTION_MOVE, 500, 200);
        assertEquals(0, game.stickX);
        // Dragging 100 px up from where the finger landed gives stickY 85, so stick y grows upward
        // while screen y shrinks.
        assertEquals(85, game.stickY);
        touch(MotionEvent.ACTION_UP, 500, 200);
        assertEquals(0, game.stickY);
    }

    @Test
    public void eyeHidesAndSettingsOpensTheGamesMenu() {
        start(1, true);
        float ax = anchorX(9);
        float ay = anchorY(9);
        float eyeX = 0.95f * W;
        float eyeY = 0.92f * H;
        tap(eyeX, eyeY);
        // The eye, at 95 % across and 92 % down, hides every control: the game is told it is
        // inactive, A's anchor becomes 0, and a touch on A sends nothing.
        assertFalse(game.active);
        assertEquals(0f, game.anchors[27], 0f);
        touch(MotionEvent.ACTION_DOWN, ax, ay);
        assertEquals(0, game.buttons);
        tap(eyeX, eyeY);
        assertTrue(game.active);
        assertEquals(ax, anchorX(9), 0f);

        // Settings opens the game's menu; while it is open only Settings and the eye respond.
        tap(0.42f * W, 0.91f * H);
        // Settings, at 42 % across and 91 % down, sets bit 0 of the game's state, which marks the
        // game's menu as open.
        assertEquals(1, game.state & 1);
        assertFalse(game.active);
        touch(MotionEvent.ACTION_DOWN, ax, ay);
        touch(MotionEvent.ACTION_DOWN, 500, 300);
        // OR-ing all four values checks in one assert that neither touch reached the game.
        assertEquals(0, game.buttons | game.menuButtons | game.stickX | game.stickY);
        tap(eyeX, eyeY);
        assertEquals(0f, game.anchors[27], 0f);
        tap(eyeX, eyeY);
        tap(0.42f * W, 0.91f * H);
        assertEquals(0, game.state & 1);
        assertTrue(game.active);
    }

    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        frame();
    }

    @Test
    public void editorMovesResizesHidesAndSavesPerMode() {
        start(1, true);
        float ax = anchorX(9);
        float ay = anchorY(9);
        float aSize = game.anchors[29];
        float bx = anchorX(0);
        float by = anchorY(0);
        activity.integratedTouchEditLayout();
        frame();
        assertFalse(game.active);

        // Cancel and the back key discard a move.
        drag(ax, ay, -200, -100);
        assertEquals(ax - 200, anchorX(9), 0.5f);
        tapEditorButton(2);
        // Cancel restores A and hands the layout back to play.
        assertEquals(ax, anchorX(9), 0.5f);
        assertTrue(game.active);
        activity.integratedTouchEditLayout();
        frame();
        drag(ax, ay, -200, -100);
        activity.onBackPressed();
        frame();
        assertEquals(ax, anchorX(9), 0.5f);
        // Back while editing only cancels the edit; the activity keeps running.
        assertFalse(activity.isFinishing());

        // Reset puts moved controls back.
        activity.integratedTouchEditLayout();
        frame();
        drag(ax, ay, -200, -100);
        tapEditorButton(1);
        assertEquals(ax, anchorX(9), 0.5f);

        // Move A, grow it by its bottom-right handle, hide B, save.
        drag(ax, ay, -200, -250);
        float half = 26 * U;
        // 26 units come to about 48 px, half of A. The press lands 4 units past the corner that
        // this half gives, and dragging it out by that half again makes A 1.5 times as large.
        drag(ax - 200 + half + 4 * U, ay - 250 + half + 4 * U, half, half);
        assertEquals(aSize * 1.5f, game.anchors[29], 0.001f);
        tap(bx, by);
        tapEditorButton(3);
        // Tapping B selects it, Hide hides it, and Save then stores the layout and ends editing.
        tapEditorButton(0);
        assertTrue(game.active);
        assertEquals(0f, game.anchors[0], 0f);
        tap(bx, by);
        // B's anchors are 0, and tapping where it was sends no button.
        assertEquals(0, game.buttons);
        float savedX = anchorX(9);

        // A new start in the same mode shows the saved layout; another mode has its own.
        controller.pause().stop().destroy();
        start(2, true);
        // Mode 2 keeps its own layout, in which B is still shown.
        assertTrue(game.anchors[0] > 0);
        settings(1, true, true);
        assertEquals(savedX, anchorX(9), 0.5f);
        assertEquals(aSize * 1.5f, game.anchors[29], 0.001f);
        assertEquals(0f, game.anchors[0], 0f);
        activity.onBackPressed();
        // With no edit open, back falls through and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseReleasesHeldInputsAndDiscardsEdits() {
        start(1, true);
        float ax = anchorX(9);
        float ay = anchorY(9);
        touch(MotionEvent.ACTION_DOWN, ax, ay);
        controller.pause();
        // Pausing releases A while it is still held down.
        assertEquals(0, game.buttons);
        controller.resume();

        activity.integratedTouchEditLayout();
        frame();
        drag(ax, ay, -200, -100);
        controller.pause();
        assertFalse(game.active);
        // Pausing in the editor leaves it and drops the unsaved move; resume returns to play.
        assertEquals(ax, anchorX(9), 0.5f);
        controller.resume();
        frame();
        assertTrue(game.active);
    }
}
