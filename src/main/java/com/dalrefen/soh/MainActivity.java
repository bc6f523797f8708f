/*
 * Builds the game screen: on create it brings the bundled extractor assets up to date, then
 * installs the touch overlay as the whole content view. Lifecycle and the back key reach the
 * overlay first. Calls the game makes from its own thread are posted to the UI thread. The overlay
 * reaches the game only through the package-private forwarders at the end, which call NativeGame
 * directly with no thread switch.
 */
package com.dalrefen.soh;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: runs the native game full screen under the touch overlay and passes the overlay's
 * calls on to the game.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    final NativeGame game = new NativeGame();
    private IntegratedTouchView touchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on the main thread before the overlay exists; any IOException is logged and start
        // goes on without the copy.
        copyExtractorAssets();
        touchView = new IntegratedTouchView(this);
        setContentView(touchView);
    }

    /** Brings the bundled extractor assets to the external files folder when they are not current. */
    private void copyExtractorAssets() {
        File folder = getExternalFilesDir(null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open("assets.revision"), StandardCharsets.UTF_8))) {
            // Only the first line of assets.revision is taken as the revision.
            String revision = reader.readLine();
            if (ExtractorAssetState.needsCopy(folder, revision)) {
                AssetCopyUtil.copyAssetsToExternal(this, "assets",
                        new File(folder, "assets").getPath());
                // Written only after the copy has returned; if the copy throws, no marker is
                // written and the next start copies again.
                ExtractorAssetState.markComplete(folder, revision);
            }
        } catch (IOException error) {
            Log.e(TAG, "Copying the bundled extractor assets failed", error);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        touchView.resume();
    }

    @Override
    protected void onPause() {
        // The overlay is told first, before the activity's own pause handling runs.
        touchView.suspend();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // A true result means the key closed the layout editor; only otherwise does the default
        // handling finish the activity.
        if (!touchView.cancelEditing()) {
            super.onBackPressed();
        }
    }

    /** The game's menu sets the overlay's options; the game calls this from its own thread. */
    public void integratedTouchSettings(int mode, boolean enabled, boolean floatingLeft,
            boolean floatingRight, float scale, float opacity, boolean transparentSticks) {
        // The view is changed only on the UI thread; the lambda captures the arguments, so the
        // game's thread returns at once.
        runOnUiThread(() -> touchView.configure(mode, enabled, floatingLeft, floatingRight,
                scale, opacity, transparentSticks));
    }

    /** The game's menu entry that opens the layout editor. */
    public void integratedTouchEditLayout() {
        runOnUiThread(touchView::startEditing);
    }

    int[] integratedTouchBindings(int mode) {
        return game.touchBindings(mode);
    }

    int integratedTouchState() {
        return game.state;
    }

    void integratedTouchButton(int mask, boolean pressed) {
        game.touchButton(mask, pressed);
    }

    void integratedMenuButton(int mask, boolean pressed) {
        game.menuButton(mask, pressed);
    }

    void integratedTouchStick(int x, int y) {
        game.touchStick(x, y);
    }

    void integratedLook(float dx, float dy, boolean active) {
        game.look(dx, dy, active);
    }

    void integratedTouchReset() {
        game.touchReset();
    }

    void integratedTouchLayout(float[] anchors, boolean active, boolean snapModeSelectionVisible) {
        game.touchLayout(anchors, active, snapModeSelectionVisible);
    }

    void nativeGamepadBackPressed() {
        game.backPressed();
    }
}
