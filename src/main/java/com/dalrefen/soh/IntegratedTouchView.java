/*
 * Draws an on-screen game controller over the view and turns its touches into button, move-stick
 * and look calls on the host activity. layoutControls rebuilds the controls list from the mode,
 * the host state bits, the button bindings, the saved per-key placement and the window insets,
 * then publishController anchors to the host through publishLayout. onDraw polls the host state
 * every frame and rebuilds the layout or re-fetches the bindings when relevant bits change, so
 * configure must run first to set a mode and enable the view. The fingers map links each held
 * pointer id to its control until release or cancel. In edit mode, touches move, resize or hide
 * controls instead, and Save writes the placement to per-mode preferences while Cancel restores a
 * snapshot.
 */
package com.dalrefen.soh;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All geometry is in pixels, derived from layout sizes in dp multiplied by unit, which folds in
 * density, user scale and a height factor.
 */
final class IntegratedTouchView extends View {
    /**
     * One on-screen control: stick 0 is the move stick, stick 1 the look stick and a negative
     * stick a plain button sending mask; slot indexes the anchors array or is negative when the
     * control has none. dx and dy hold the current deflection, kept inside the unit circle by
     * move.
     */
    private static final class Control {
        final String key;
        final String label;
        final int mask;
        final int slot;
        final int color;
        final int stick;
        final RectF bounds;
        float cx;
        float cy;
        float dx;
        float dy;
        /**
         * -1 means no finger holds the control; touch-down skips controls already held, so at most
         * one pointer drives each control.
         */
        int pointer = -1;

        Control(String key, String label, int mask, int slot, int color, int stick, RectF bounds) {
            this.key = key;
            this.label = label;
            this.mask = mask;
            this.slot = slot;
            this.color = color;
            this.stick = stick;
            this.bounds = bounds;
            // A floating stick overwrites cx and cy at touch-down; because layoutControls creates
            // new Control objects, any rebuild puts the center back in the middle of the bounds.
            cx = bounds.centerX();
            cy = bounds.centerY();
        }
    }

    private final MainActivity host;
    private final SharedPreferences preferences;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Typeface iconTypeface;
    private final Drawable modernCross;
    private final Drawable modernCrossItems;
    private final RectF modernDpad = new RectF();
    /**
     * Starts below any reachable opacity (at least 0.15), so the first modern D-pad draw always
     * builds dpadOpacityFilter.
     */
    private float lastDpadOpacity = -1f;
    private ColorMatrixColorFilter dpadOpacityFilter;
    private final ArrayList<Control> controls = new ArrayList<>();
    /**
     * Maps a pointer id to the control it pressed; entries are added on touch-down and removed on
     * up, and cancelInputs releases and clears them all.
     */
    private final SparseArray<Control> fingers = new SparseArray<>();
    /**
     * Hit rectangles for Save, Reset, Cancel and Hide or Show, in that order; onDraw fills them
     * while editing and editorTouch tests them, so they are empty until the first edit frame has
     * been drawn.
     */
    private final RectF[] editorButtons = new RectF[] {
            new RectF(), new RectF(), new RectF(), new RectF()
    };
    /**
     * Ten slots of three floats each (x and y as fractions of the view size, then a size as a
     * fraction of the height); slots 0 to 9 are the ones the layouts assign.
     */
    private final float[] anchors = new float[30];
    /**
     * Zero leaves the view disabled; 1 and 2 pick their own layouts and any other positive value
     * gets the third, modern layout.
     */
    private int mode;
    private TouchLayout placement = new TouchLayout();
    /**
     * Indexed like TouchBindings.KEYS; add ignores it unless the lengths match.
     */
    private int[] bindings;
    /**
     * Last value read from host.integratedTouchState; its bits pick optional controls, alternate
     * masks, which controls are unavailable and whether only settings and eye respond.
     */
    private int state;
    private boolean enabled;
    private boolean editing;
    private boolean suspended;
    /**
     * Toggled by the eye control; when false, only the eye is laid out unless editing.
     */
    private boolean shown = true;
    private float scale = 1f;
    private float opacity = 0.55f;
    private float unit = 1f;
    private String selected = "";
    private Control dragged;
    private int dragPointer = -1;
    private int resizeCorner = -1;
    private float resizeStartX;
    private float resizeStartY;
    private float resizeWidth;
    private float resizeHeight;
    private float resizeScale;
    private float fixedX;
    private float fixedY;
    private float dragX;
    private float dragY;
    /**
     * Margins in pixels: a fixed edge of 12 or 16 units plus the system bar and cutout insets,
     * recomputed on each layout.
     */
    private float left;
    private float right;
    private float top;
    private float bottom;
    private boolean floatingLeft = true;
    private boolean floatingRight = true;
    private boolean transparentSticks;
    /**
     * Snapshot taken when editing starts; finishEditing(false) puts it back.
     */
    private TouchLayout saved;
    /**
     * Snapshot taken at each editor touch-down; ACTION_CANCEL restores it so an interrupted drag
     * leaves no change.
     */
    private TouchLayout gestureStart;

    /**
     * The two drawables are mutated so the color filter and bounds set on them here do not change
     * other users of the same resources.
     */
    IntegratedTouchView(MainActivity host) {
        super(host);
        this.host = host;
        // Each mode's layout is stored under the key "preset" followed by the mode number.
        preferences = host.getSharedPreferences("soh-integrated-touch-layouts", Context.MODE_PRIVATE);
        modernCross = host.getDrawable(R.drawable.modern_touch_cross).mutate();
        modernCrossItems = host.getDrawable(R.drawable.modern_touch_cross_items).mutate();
        // createFromAsset throws when the font asset cannot be loaded; the system condensed bold
        // face is used instead.
        try {
            paint.setTypeface(
                    Typeface.createFromAsset(host.getAssets(), "fonts/FiraSansCondensed-Bold.ttf"));
        } catch (RuntimeException ignored) {
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        }
        // A null iconTypeface makes onDraw draw plain symbol characters in place of the icon
        // glyphs.
        try {
            iconTypeface = Typeface.createFromAsset(
                    host.getAssets(),
                    "fonts/MaterialSymbolsRounded-Regular.ttf");
        } catch (RuntimeException ignored) {
            iconTypeface = null;
        }
        setFocusable(false);
        setContentDescription("Integrated touch controller");
        // Stays hidden until configure enables it.
        setVisibility(GONE);
    }

    /**
     * A mode change drops held inputs and any edit session without saving and loads that mode's
     * stored placement; unsaved edits are lost. Scale is clamped to 0.75..1.5 and opacity to
     * 0.15..1, so a scale of 2 becomes 1.5 and an opacity of 0.05 becomes 0.15. Bindings are
     * re-fetched on every call, even when the mode is unchanged.
     */
    void configure(int newMode, boolean enabled, boolean floatingLeft,
            boolean floatingRight, float scale, float opacity,
            boolean transparentSticks) {
        if (mode != newMode) {
            cancelInputs();
            editing = false;
            mode = newMode;
            // When no preset was stored for this mode, decode receives an empty string.
            placement = TouchLayout.decode(preferences.getString("preset" + mode, ""));
            shown = true;
        }
        // Mode 0 can never be enabled, whatever the caller passes.
        this.enabled = enabled && mode > 0;
        bindings = host.integratedTouchBindings(mode);
        this.floatingLeft = floatingLeft;
        this.floatingRight = floatingRight;
        this.transparentSticks = transparentSticks;
        this.scale = Math.max(0.75f, Math.min(1.5f, scale));
        this.opacity = Math.max(0.15f, Math.min(1f, opacity));
        setVisibility(this.enabled ? VISIBLE : GONE);
        cancelInputs();
        layoutControls();
        invalidate();
    }

    /**
     * Only clears the flag; the redraw resumes state polling and republishes the layout with the
     * active flag set again.
     */
    void resume() {
        suspended = false;
        invalidate();
    }

    /**
     * Discards an open edit session, releases every held control and resets the host's touch
     * input, so nothing stays pressed while suspended.
     */
    void suspend() {
        suspended = true;
        if (editing) {
            finishEditing(false);
        }
        cancelInputs();
        host.integratedTouchReset();
    }

    /**
     * Returns true only when an edit session was open and has now been discarded, so the caller
     * can tell whether anything happened.
     */
    boolean cancelEditing() {
        if (!editing) {
            return false;
        }
        finishEditing(false);
        return true;
    }

    /**
     * The rebuild is needed because edit mode also lays out controls whose binding is zero and
     * draws hidden ones.
     */
    void startEditing() {
        if (!enabled || editing) {
            return;
        }
        cancelInputs();
        saved = placement.copy();
        editing = true;
        selected = "";
        layoutControls();
        invalidate();
        announceForAccessibility(
                "Drag controls to move them. Select a control and drag a corner handle to resize. "
                        + "Save, Reset, Cancel and Hide or Show are at the top.");
    }

    /**
     * Saving writes the encoded placement under this mode's preference key using apply, which
     * writes asynchronously; discarding puts back the snapshot from startEditing. Either way all
     * drag and resize state is cleared and the layout is rebuilt.
     */
    private void finishEditing(boolean keep) {
        if (keep) {
            preferences.edit().putString("preset" + mode, placement.encode()).apply();
        } else {
            placement = saved;
        }
        editing = false;
        dragged = null;
        dragPointer = -1;
        resizeCorner = -1;
        gestureStart = null;
        cancelInputs();
        layoutControls();
        invalidate();
    }

    /**
     * Appends one control to the list. The binding may remove the control (zero, outside editing)
     * or replace its mask and slot. A stored placement replaces the default center ratios and
     * scales the dp size. The size is capped to the space inside the margins, and the center is
     * clamped so the whole rectangle stays inside them.
     */
    private void add(String key, String label, int fallbackMask, int fallbackSlot,
            int color, float cxRatio, float cyRatio, float widthDp, float heightDp, int stick) {
        String visibleLabel = label;
        int bindingIndex = TouchBindings.index(key);
        // Without a matching bindings array, the fallback mask and slot from the caller are used
        // unchanged.
        boolean configurable = bindingIndex >= 0 && bindings != null
                && bindings.length == TouchBindings.KEYS.length;
        int mask = fallbackMask;
        int slot = fallbackSlot;
        if (configurable) {
            int binding = bindings[bindingIndex];
            // A binding of zero hides the control during play but keeps it in the editor so it can
            // still be placed.
            if (binding == 0 && !editing) {
                return;
            }
            if (key.equals("fairy") && binding != TouchBindings.NAVI) {
                visibleLabel = "Item";
            }
            // Bit 2 and bit 6 of the state choose alternate masks and slots through TouchBindings.
            boolean zTargeting = (state & 4) != 0;
            boolean exploring = (state & 0x40) != 0;
            mask = TouchBindings.mask(binding, zTargeting, exploring);
            slot = TouchBindings.slot(binding, zTargeting);
        }
        // In the modern layout the four D-pad arms ignore stored placement and follow the pad
        // container, which is what actually gets moved and resized.
        float[] custom = mode == 3 && isDpadDirection(key) ? null : placement.get(key);
        float customScale = custom == null ? 1f : custom[2];
        // The modern layout lets its menu row reach a little further towards the edges.
        float edgeShift = mode == 3
                && (key.equals("settings") || key.equals("start")
                        || key.equals("map") || key.equals("cu"))
                        ? 4f * unit
                        : 0f;
        // edgeShift of 4 units lets those keys sit 4 units closer to each edge than other
        // controls.
        float insetLeft = left - edgeShift;
        float insetRight = right - edgeShift;
        float insetTop = top - edgeShift;
        float insetBottom = bottom - edgeShift;
        // Capping the size keeps the clamp range for the center non-empty, even on a very small
        // view.
        float w = Math.min(widthDp * unit * customScale,
                getWidth() - insetLeft - insetRight);
        float h = Math.min(heightDp * unit * customScale,
                getHeight() - insetTop - insetBottom);
        float cx = custom == null ? getWidth() * cxRatio
                : custom[0] * getWidth();
        float cy = custom == null ? getHeight() * cyRatio
                : custom[1] * getHeight();
        // Example: width 1000, unit 2, 64 dp wide (w = 128) and 24 px side margins; a ratio of
        // 0.05 gives cx = 50, which is raised to 24 + 64 = 88 so the left edge sits on the margin.
        cx = Math.max(insetLeft + w / 2f,
                Math.min(getWidth() - insetRight - w / 2f, cx));
        cy = Math.max(insetTop + h / 2f,
                Math.min(getHeight() - insetBottom - h / 2f, cy));
        controls.add(new Control(key, visibleLabel, mask, slot, color, stick,
                new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)));
    }

    /**
     * A round or square button with the same width and height and no stick.
     */
    private void face(String key, String label, int mask, int slot,
            int color, float cxRatio, float cyRatio, float sizeDp) {
        add(key, label, mask, slot, color, cxRatio, cyRatio, sizeDp, sizeDp, -1);
    }

    /**
     * Converts offsets measured in dp from the bottom-right corner into the ratios face expects.
     * Example: width 1000, unit 2, right offset 62 and size 74 give radius 37 and cx = 1000 - 99 *
     * 2 = 802, so the button's right edge lies 124 px (62 dp) from the edge before the margin
     * clamp.
     */
    private void dockedFace(String key, String label, int mask, int slot, int color,
            float rightOffsetDp, float bottomOffsetDp, float sizeDp) {
        float radius = sizeDp / 2f;
        float cxRatio = (getWidth() - (rightOffsetDp + radius) * unit)
                / getWidth();
        float cyRatio = (getHeight() - (bottomOffsetDp + radius) * unit)
                / getHeight();
        face(key, label, mask, slot, color, cxRatio, cyRatio, sizeDp);
    }

    /**
     * Rebuilds every control from mode, state, bindings, placement and insets, then tells the
     * host. A zero-size view, or a disabled one, leaves the list empty, and a disabled one tells
     * the host that it is inactive.
     */
    private void layoutControls() {
        controls.clear();
        if (getWidth() <= 0 || getHeight() <= 0 || !enabled) {
            if (!enabled) publishLayout();
            return;
        }
        // Example: density 2 and height 900 px give 900 / 780 = 1.154, so unit = 2.31 at scale 1;
        // at height 600 the factor 0.769 is raised to 0.82, giving unit 1.64.
        float density = getResources().getDisplayMetrics().density;
        unit = density * scale * Math.max(0.82f,
                Math.min(1.35f, getHeight() / (density * 390f)));
        float edgeDp = mode == 3 ? 16f : 12f;
        left = right = top = bottom = edgeDp * unit;
        // getRootWindowInsets can return null when the view is not attached, and this insets API
        // exists only from API level 30, so older devices get just the fixed edge.
        WindowInsets insets = getRootWindowInsets();
        if (insets != null && Build.VERSION.SDK_INT >= 30) {
            Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            left += systemInsets.left;
            right += systemInsets.right;
            top += systemInsets.top;
            bottom += systemInsets.bottom;
        }
        // With the controls hidden and no edit session, everything except the eye toggle is
        // skipped.
        if (shown || editing) {
            if (mode == 1) {
                face("a", "A", 32768, 9, 0xFF346BCC, 0.79f, 0.80f, 52);
                face("b", "B", 16384, 0, 0xFF38A05F, 0.70f, 0.69f, 44);
                face("cl", "◀", 2, 1, 0xFFDFB52B, 0.84f, 0.54f, 36);
                face("cd", "▼", 4, 2, 0xFFDFB52B, 0.90f, 0.66f, 36);
                face("cr", "▶", 1, 3, 0xFFDFB52B, 0.96f, 0.54f, 36);
                face("cu", "▲", 8, 8, 0xFFDFB52B, 0.90f, 0.42f, 36);
                add("z", "Z", 8192, -1, 0xFF626B78,
                        0.10f, 0.13f, 64, 32, -1);
                add("l", "L", 32, -1, 0xFF626B78,
                        0.10f, 0.25f, 64, 30, -1);
                add("r", "R", 16, -1, 0xFF626B78,
                        0.90f, 0.13f, 64, 32, -1);
            } else if (mode == 2) {
                // Face buttons are docked to the bottom-right corner by dp offsets, so they keep
                // their distance from the edge whatever the aspect ratio.
                dockedFace("a", "A", 32768, 9, 0xFF22707B, 62, 64, 74);
                dockedFace("b", "B", 16384, 0, 0xFFA13D42, 158, 48, 58);
                dockedFace("cl", "Y", 2, 1, 0xFF715B96, 124, 138, 58);
                dockedFace("cr", "X", 1, 3, 0xFF537397, 28, 144, 58);
                // A center 63 units in from the right puts the right edge of the 78-unit-wide
                // shoulder 24 units from the view edge.
                float shoulderRight = (getWidth() - 63 * unit) / getWidth();
                add("cd", "Z", 4, 2, 0xFF764F9E, shoulderRight,
                        95 * unit / getHeight(), 78, 46, -1);
                face("cu", "C↑", 8, 8, 0xFFDFB52B, 0.69f, 0.47f, 28);
                add("z", "L", 8192, -1, 0xFF626B78,
                        63 * unit / getWidth(), 41 * unit / getHeight(), 78, 46, -1);
                add("r", "R", 16, -1, 0xFF626B78,
                        shoulderRight, 41 * unit / getHeight(), 78, 46, -1);
                add("l", "Extra", 32, -1, 0xFF626B78,
                        0.10f, 0.25f, 52, 27, -1);
            } else {
                // The returned array holds x, y pixel pairs for the four face buttons in the order
                // A, B, X, Y.
                float[] faces = TouchLayout.modernFaceCenters(
                        getWidth(), getHeight(), right, bottom, unit);
                face("a", "A", 32768, 9, 0xFF426E54,
                        faces[0] / getWidth(), faces[1] / getHeight(), 44);
                face("b", "B", 16384, 0, 0xFF85535B,
                        faces[2] / getWidth(), faces[3] / getHeight(), 44);
                face("cl", "X", 2, 1, 0xFF4D6D91,
                        faces[4] / getWidth(), faces[5] / getHeight(), 44);
                face("cd", "Y", 4, 2, 0xFF918157,
                        faces[6] / getWidth(), faces[7] / getHeight(), 44);
                // 31.5 and 17.25 are half of the 63 by 34.5 shoulder size, so each shoulder
                // touches the margins; the lower row's 61.75 leaves a 10-unit gap under the upper
                // row.
                float shoulderLeft = (left + 31.5f * unit)
                        / getWidth();
                float shoulderRight = (getWidth() - right
                        - 31.5f * unit) / getWidth();
                add("z", "ZL", 8192, -1, 0xFF626B78,
                        shoulderLeft, (top + 17.25f * unit) / getHeight(),
                        63, 34.5f, -1);
                add("l", "L", 32, -1, 0xFF626B78,
                        shoulderLeft, (top + 61.75f * unit) / getHeight(),
                        63, 34.5f, -1);
                add("cr", "ZR", 1, 3, 0xFF626B78,
                        shoulderRight, (top + 17.25f * unit) / getHeight(),
                        63, 34.5f, -1);
                add("r", "R", 16, -1, 0xFF626B78,
                        shoulderRight, (top + 61.75f * unit) / getHeight(),
                        63, 34.5f, -1);
            }
            // The pad is a container with no mask; each direction is a square one third of its
            // width, centered in the middle of one edge. With an unscaled 96 dp pad the arms are
            // 32 dp, centered 16 dp in from the pad's edges.
            if (mode == 3) {
                float padTop = TouchLayout.modernDpadTop(
                        getHeight(), top, bottom, unit);
                add("pad", "D-pad", 0, -1, 0xFF626B78,
                        (left + 48f * unit) / getWidth(),
                        (padTop + 48f * unit) / getHeight(),
                        96, 96, -1);
                // Copied for drawModernDpad, which draws the cross image over the pad's bounds.
                modernDpad.set(find("pad").bounds);
                float armDp = modernDpad.width() / 3f / unit;
                face("du", "▲", 2048, 4, 0xFF626B78,
                        modernDpad.centerX() / getWidth(),
                        (modernDpad.top + modernDpad.width() / 6f)
                                / getHeight(),
                        armDp);
                face("dd", "▼", 1024, 5, 0xFF626B78,
                        modernDpad.centerX() / getWidth(),
                        (modernDpad.bottom - modernDpad.width() / 6f)
                                / getHeight(),
                        armDp);
                face("dl", "◀", 512, 6, 0xFF626B78,
                        (modernDpad.left + modernDpad.width() / 6f)
                                / getWidth(),
                        modernDpad.centerY() / getHeight(),
                        armDp);
                face("dr", "▶", 256, 7, 0xFF626B78,
                        (modernDpad.right - modernDpad.width() / 6f)
                                / getWidth(),
                        modernDpad.centerY() / getHeight(),
                        armDp);
            } else {
                face("du", "▲", 2048, 4, 0xFF626B78, 0.12f, 0.43f, 28);
                face("dd", "▼", 1024, 5, 0xFF626B78, 0.12f, 0.59f, 28);
                face("dl", "◀", 512, 6, 0xFF626B78, 0.075f, 0.51f, 28);
                face("dr", "▶", 256, 7, 0xFF626B78, 0.165f, 0.51f, 28);
            }
            add("start", "Start", 4096, -1, 0xFF626B78, 0.54f, 0.91f, 66, 28, -1);
            add("settings", "Settings", 0, -1, 0xFF626B78, 0.42f, 0.91f, 72, 28, -1);
            // The map button goes after start with the same gap as between settings and start, at
            // least 8 units; adding 18 units (half its 36 dp width) turns that edge into a center.
            // Example: start's right edge at 600, gap 20, unit 2 gives a center at 656 px.
            if (mode == 2 || mode == 3
                    || (mode == 1 && (state & 0x20) != 0)) {
                Control start = find("start");
                Control settings = find("settings");
                float gap = start == null || settings == null
                        ? 8 * unit
                        : Math.max(8 * unit,
                                start.bounds.left - settings.bounds.right);
                float mapCenter = start == null ? 0.63f
                        : (start.bounds.right + gap + 18 * unit) / getWidth();
                add("map", "Map", 65536, -1, 0xFF626B78,
                        mapCenter, start == null ? 0.91f
                                : start.bounds.centerY() / getHeight(),
                        36, 28, -1);
                if (mode == 2 || mode == 3) {
                    float fairyCenter = settings == null ? 0.28f
                            : (settings.bounds.left - gap - 18 * unit) / getWidth();
                    // The modern layout has no other "cu" control, so its fairy button uses that
                    // key; mode 2 already uses "cu" for C-up and needs the separate "fairy" key.
                    add(mode == 3 ? "cu" : "fairy", "Fairy", 8, 8,
                            0xFF626B78, fairyCenter,
                            settings == null ? 0.91f
                                    : settings.bounds.centerY() / getHeight(),
                            36, 28, -1);
                }
            }
            // stick 0 makes this the move stick; in the modern layout it is anchored to the
            // bottom-left margin by a 75-unit offset, half of its 150 dp size.
            add("move", "Move", 0, -1, 0xFF626B78,
                    mode == 3 ? (left + 75 * unit) / getWidth() : 0.15f,
                    mode == 3
                            ? (getHeight() - bottom - 75 * unit)
                                    / getHeight()
                            : 0.80f,
                    mode == 3 ? 150 : 132, mode == 3 ? 150 : 132, 0);
            // stick 1 is the look stick; in mode 1 it appears only while editing or when state bit
            // 4 is set.
            if (mode != 1 || editing || (state & 0x10) != 0) {
                add("look", "Look", 0, -1, 0xFF626B78,
                        mode == 3 ? 0.62f : 0.59f,
                        mode == 3 ? 0.62f : 0.69f,
                        mode == 3 ? 150 : 120, mode == 3 ? 150 : 120,
                        1);
            }
        }
        // Added even when the controls are hidden, so the player can always bring them back.
        face("eye", "◉", 0, -1, 0xFF626B78,
                mode == 3 ? (getWidth() - right - 15 * unit) / getWidth() : 0.95f,
                mode == 3
                        ? (getHeight() - bottom - 15 * unit)
                                / getHeight()
                        : 0.92f,
                mode == 3 ? 30 : 28);
        publishLayout();
    }

    /**
     * Fills each slot from the visible control that owns it and leaves hidden or missing slots at
     * zero. The size entry is 0.76 of the shorter side over the view height; for example a 44 px
     * control in a 500 px tall view gives 0.0669. The active flag is false while editing,
     * suspended, hidden or when state bit 0 is set.
     */
    private void publishLayout() {
        Arrays.fill(anchors, 0f);
        boolean snapModeSelectionVisible = false;
        for (Control control : controls) {
            if (control.slot < 0 || !placement.isVisible(control.key)) {
                continue;
            }
            anchors[control.slot * 3] = control.bounds.centerX() / getWidth();
            anchors[control.slot * 3 + 1] = control.bounds.centerY() / getHeight();
            anchors[control.slot * 3 + 2] = Math.min(
                    control.bounds.width(), control.bounds.height()) * 0.76f
                    / getHeight();
            // The flag tracks the last visible control in slot 8 and is true only when that
            // control is the fairy, map or modern "cu" button.
            if (control.slot == 8) {
                snapModeSelectionVisible =
                        control.key.equals("fairy")
                                || control.key.equals("map")
                                || (mode == 3 && control.key.equals("cu"));
            }
        }
        host.integratedTouchLayout(anchors,
                enabled && shown && !editing && !suspended
                        && (state & 1) == 0,
                snapModeSelectionVisible);
    }

    /**
     * Sends the neutral value for the control's kind; a button with mask 0 has nothing to release.
     * Clearing pointer lets the next touch-down pick the control again.
     */
    private void release(Control control) {
        if (control.stick == 0) {
            host.integratedTouchStick(0, 0);
        } else if (control.stick == 1) {
            host.integratedLook(0, 0, false);
        } else if (control.mask != 0) {
            host.integratedTouchButton(control.mask, false);
        }
        control.pointer = -1;
        control.dx = 0;
        control.dy = 0;
    }

    /**
     * Releases each held control before clearing the map, then resets the host, so no press or
     * stick deflection survives.
     */
    private void cancelInputs() {
        for (int i = 0; i < fingers.size(); i++) release(fingers.valueAt(i));
        fingers.clear();
        host.integratedTouchReset();
    }

    /**
     * The stick radius is 0.34 of the shorter side, and deflection is clamped to the unit circle.
     * Example: 300 px bounds give radius 102; a finger 204 px right of center gives dx = 2, scaled
     * back to 1, which the move stick sends as 85. The y value is negated so dragging up gives a
     * positive value.
     */
    private void move(Control control, float x, float y) {
        float radius = Math.min(control.bounds.width(), control.bounds.height()) * 0.34f;
        control.dx = (x - control.cx) / radius;
        control.dy = (y - control.cy) / radius;
        float length = (float) Math.hypot(control.dx, control.dy);
        if (length > 1) {
            control.dx /= length;
            control.dy /= length;
        }
        if (control.stick == 0) {
            host.integratedTouchStick(Math.round(control.dx * 85f), Math.round(-control.dy * 85f));
        } else {
            host.integratedLook(control.dx, control.dy, true);
        }
    }

    /**
     * Buttons are never floating; only the move and look sticks follow their own flags.
     */
    private boolean isFloating(Control control) {
        return control.stick == 0 ? floatingLeft : control.stick == 1 && floatingRight;
    }

    private static boolean isDpadDirection(String key) {
        return key.equals("du") || key.equals("dd")
                || key.equals("dl") || key.equals("dr");
    }

    /**
     * The pad container has its own visibility flag, separate from the per-key one.
     */
    private boolean controlVisible(String key) {
        return key.equals("pad") ? placement.isDpadVisible()
                : placement.isVisible(key);
    }

    /**
     * Draws the cross image only in the modern layout, and only when the controls are shown or the
     * editor is open; outside editing it also stops while state bit 0 is set or the pad is hidden.
     * The color filter is rebuilt only when the opacity changes. Any of state bits 12 to 15 switch
     * to the items image. Hidden arms are clipped out of the image during play.
     */
    private void drawModernDpad(Canvas canvas) {
        if (mode != 3 || !shown && !editing || !editing && ((state & 1) != 0
                || !placement.isDpadVisible())) {
            return;
        }
        float activeOpacity = editing
                ? (placement.isDpadVisible() ? 0.75f : 0.25f)
                : opacity;
        if (activeOpacity != lastDpadOpacity) {
            lastDpadOpacity = activeOpacity;
            dpadOpacityFilter = new ColorMatrixColorFilter(new ColorMatrix(
                    new float[] {
                            1f, 0f, 0f, 0f, 0f,
                            0f, 1f, 0f, 0f, 0f,
                            0f, 0f, 1f, 0f, 0f,
                            0f, 0f, 0f, activeOpacity / 0.28f, 0f
                    }));
        }
        Drawable drawable = !editing && ((state & 0xF000) != 0)
                ? modernCrossItems
                : modernCross;
        drawable.setBounds(Math.round(modernDpad.left),
                Math.round(modernDpad.top), Math.round(modernDpad.right),
                Math.round(modernDpad.bottom));
        drawable.setColorFilter(dpadOpacityFilter);
        int clip = canvas.save();
        if (!editing) {
            for (Control control : controls) {
                if (isDpadDirection(control.key)
                        && !placement.isVisible(control.key)) {
                    canvas.clipOutRect(control.bounds);
                }
            }
        }
        drawable.draw(canvas);
        canvas.restoreToCount(clip);
    }

    /**
     * Every position depends on the view size, and held pointers would refer to old bounds, so
     * inputs are dropped first.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        cancelInputs();
        layoutControls();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled || suspended) return;
        int nativeState = host.integratedTouchState();
        if (nativeState != state) {
            // Changes in the low byte rebuild the layout; bits 3, 6 and 7 refresh the bindings.
            boolean layoutChanged = ((nativeState ^ state) & 0xFF) != 0;
            boolean bindingsChanged = ((nativeState ^ state) & 0xC8) != 0;
            state = nativeState;
            if (bindingsChanged) {
                bindings = host.integratedTouchBindings(mode);
            }
            if (layoutChanged) {
                cancelInputs();
                layoutControls();
            }
        }
        // Dims the whole screen while editing so the controls and toolbar stand out.
        if (editing) {
            paint.setColor(0xEE080B12);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        drawModernDpad(canvas);
        for (Control control : controls) {
            // In the modern layout the pad and its arms are drawn by drawModernDpad, not as
            // shapes.
            if (mode == 3 && (control.key.equals("pad")
                    || isDpadDirection(control.key))) {
                continue;
            }
            boolean visible = controlVisible(control.key);
            if (editing || visible) {
                // Outside editing, mode 1 never draws the look stick, and while state bit 0 is set
                // only settings and eye are drawn.
                if (editing || (mode != 1 || control.stick != 1)
                        && ((state & 1) == 0
                                || control.key.equals("settings")
                                || control.key.equals("eye"))) {
                    boolean held = control.pointer >= 0;
                    // A floating stick that no finger holds is not drawn during play; its touch
                    // area is a screen region, not its bounds.
                    if (control.stick < 0 || editing || !isFloating(control)
                            || held) {
                        paint.setStyle(Paint.Style.FILL);
                        // A slot's unavailable flag is state bit slot + 8, so slot 0 reads bit 8
                        // and slot 9 reads bit 17.
                        boolean unavailable = !editing && control.slot >= 0
                                && ((state & (1 << (control.slot + 8))) != 0);
                        // Example: opacity 0.55 gives a fill alpha of round(255 * 0.55 * 0.70) =
                        // 98, or 17 when unavailable; in the editor hidden controls drop to 45.
                        int alpha = editing
                                ? (visible ? 190 : 45)
                                : Math.round(255f * opacity
                                        * (unavailable ? 0.12f : 0.70f));
                        // Stick bodies get no fill or outline during play when transparent or
                        // floating, which leaves only the knob visible.
                        boolean staticFloatingStick = control.stick >= 0
                                && (transparentSticks
                                        || isFloating(control)) && !editing;
                        if (staticFloatingStick) alpha = 0;
                        paint.setColor((alpha << 24) | (control.color & 0xFFFFFF));
                        // Sticks and shapes within half a pixel of square are drawn as circles;
                        // all others are rounded rectangles.
                        if (control.stick >= 0
                                || Math.abs(control.bounds.width()
                                        - control.bounds.height()) < 0.5f) {
                            canvas.drawOval(control.bounds, paint);
                        } else {
                            canvas.drawRoundRect(control.bounds, 12 * unit, 12 * unit, paint);
                        }
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(unit * (selected.equals(control.key) ? 3f : 1.5f));
                        paint.setColor(editing && selected.equals(control.key)
                                ? 0xFFFFCF64
                                : editing && !visible
                                        ? 0xFF777777
                                        : ((Math.round(255f * opacity) << 24)
                                                | (control.color & 0xFFFFFF)));
                        if (staticFloatingStick) paint.setColor(0);
                        if (control.stick >= 0
                                || Math.abs(control.bounds.width()
                                        - control.bounds.height()) < 0.5f) {
                            canvas.drawOval(control.bounds, paint);
                        } else {
                            canvas.drawRoundRect(control.bounds, 12 * unit, 12 * unit, paint);
                        }
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.WHITE);
                        // Text scales with the control relative to a 58-unit shape, or 74 units
                        // for the larger mode 2 A button.
                        float shapeScale = Math.min(
                                control.bounds.width(),
                                control.bounds.height()) / (unit
                                        * (control.key.equals("a")
                                                && mode == 2 ? 74f : 58f));
                        // Only single-character labels get the large size; longer labels keep 13
                        // units.
                        boolean smallControlLabel = (control.slot >= 0
                                || control.mask == 16777216)
                                && control.label.length() == 1;
                        // An unavailable control draws its label smaller and right-aligned in the
                        // bottom-right corner.
                        paint.setTextAlign(
                                unavailable
                                        ? Paint.Align.RIGHT
                                        : Paint.Align.CENTER);
                        paint.setTextSize(smallControlLabel
                                ? (unavailable ? 13f : (control.key.equals("a")
                                        && mode == 2 ? 31f : 24f))
                                        * shapeScale * unit
                                : 13f * unit);
                        // The knob moves by deflection times 0.34 of the bounds, the same factor
                        // move uses for its radius, so on a round stick it stays under the finger
                        // until it reaches the edge.
                        if (control.stick >= 0 && !editing) {
                            canvas.drawCircle(
                                    control.cx + control.dx * control.bounds.width() * 0.34f,
                                    control.cy + control.dy * control.bounds.height() * 0.34f,
                                    12 * unit, paint);
                        } else if ((control.key.equals("fairy")
                                || control.key.equals("map")
                                || (mode == 3
                                        && control.key.equals("cu")))
                                && (control.slot == 8
                                        || control.mask == 65536)) {
                            // The icon font is swapped in only for this glyph and restored
                            // afterwards so other labels keep the label font.
                            Typeface previous = paint.getTypeface();
                            if (iconTypeface != null) {
                                paint.setTypeface(iconTypeface);
                            }
                            paint.setTextAlign(Paint.Align.CENTER);
                            paint.setTextSize(
                                    Math.min(control.bounds.width(),
                                            control.bounds.height()) * 0.72f);
                            paint.setColor(control.slot == 8 && unavailable
                                    ? 0xFFFFDF79 : Color.WHITE);
                            // Slot 8 gets one glyph and the map another; without the icon font,
                            // plain symbols stand in.
                            canvas.drawText(iconTypeface == null
                                    ? (control.slot == 8
                                            ? "✦" : "▧")
                                    : (control.slot == 8
                                            ? "\uE65F" : "\uE55B"),
                                    control.bounds.centerX(),
                                    control.bounds.centerY()
                                            - (paint.ascent() + paint.descent()) / 2f,
                                    paint);
                            paint.setTypeface(previous);
                            continue;
                        } else if (unavailable && control.key.equals("fairy")) {
                            // An unavailable fairy button keeps its shape but gets no label.
                            continue;
                        } else {
                            float y = unavailable
                                    ? control.bounds.bottom - 6 * unit * shapeScale - paint.descent()
                                    : control.bounds.centerY() - (paint.ascent() + paint.descent()) / 2f;
                            canvas.drawText(
                                    control.label
                                            + (editing && !visible ? " (off)" : ""),
                                    unavailable
                                            ? control.bounds.right - 6 * unit * shapeScale
                                            : control.bounds.centerX(),
                                    y, paint);
                        }
                    }
                }
            }
        }
        if (editing) {
            paint.setTextAlign(Paint.Align.CENTER);
            Control selectedControl = find(selected);
            if (selectedControl != null) {
                // Handles sit on the corners of a frame 4 units outside the bounds; bit 0 of the
                // corner index selects the right side and bit 1 the bottom, matching the hit test
                // in editorTouch.
                RectF handleFrame = new RectF(selectedControl.bounds);
                handleFrame.inset(-4 * unit, -4 * unit);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 1.5f);
                paint.setColor(0xFFFFCF64);
                canvas.drawRect(handleFrame, paint);
                paint.setStyle(Paint.Style.FILL);
                for (int corner = 0; corner < 4; corner++) {
                    float handleX = (corner & 1) == 0 ? handleFrame.left
                            : handleFrame.right;
                    float handleY = (corner & 2) == 0 ? handleFrame.top
                            : handleFrame.bottom;
                    paint.setColor(0xFF273340);
                    canvas.drawCircle(handleX, handleY, 8 * unit, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(0xFFFFCF64);
                    canvas.drawCircle(handleX, handleY, 8 * unit, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            // Settings and eye cannot be hidden, so for them the fourth button is drawn grey.
            boolean removable = !selected.isEmpty()
                    && !selected.equals("settings")
                    && !selected.equals("eye");
            String[] labels = new String[] {
                    "Save", "Reset", "Cancel",
                    removable && !controlVisible(selected) ? "Show" : "Hide"
            };
            // dp is capped at width / 500 so the toolbar fits narrow screens even with a large
            // unit.
            float dp = Math.min(unit, getWidth() / 500f);
            float spacing = 8 * dp;
            float available = getWidth() - left - right;
            // Example: width 1000, dp 2 and 24 px margins leave 952 px; (952 - 48) / 4 = 226
            // exceeds 180, so labels are 180 wide and the row starts at (1000 - 720 - 48) / 2 =
            // 116.
            float labelWidth = Math.min(90 * dp,
                    (available - spacing * 3) / 4);
            float startX = (getWidth() - labelWidth * 4
                    - spacing * 3) / 2;
            float buttonTop = top + 32 * dp;
            for (int i = 0; i < 4; i++) {
                RectF button = editorButtons[i];
                float x = startX + i * (labelWidth + spacing);
                button.set(x, buttonTop, x + labelWidth, buttonTop + 40 * dp);
                paint.setColor(i == 0 ? 0xFF66572C :
                        i == 3 && !removable ? 0xFF20252D : 0xFF2B3A4B);
                canvas.drawRoundRect(button, 5 * unit, 5 * unit, paint);
                paint.setColor(i == 3 && !removable
                        ? 0xFF888888
                        : Color.WHITE);
                paint.setTextSize(14 * dp);
                float fitted = paint.measureText(labels[i]);
                float allowed = labelWidth - 10 * dp;
                // A label wider than the button minus 10 dp has its text size scaled down in
                // proportion, so it fits on one line.
                if (fitted > allowed) paint.setTextSize(
                        paint.getTextSize() * allowed / fitted);
                canvas.drawText(labels[i], button.centerX(),
                        button.centerY()
                                - (paint.ascent() + paint.descent()) / 2f,
                        paint);
            }
            paint.setColor(Color.WHITE);
            paint.setTextSize(12 * dp);
            canvas.drawText(
                    selectedControl == null
                            ? "Select a control · Drag to move · Drag corner handles to resize"
                            : "Selected: "
                                    + controlName(selectedControl) + " · "
                                    + (controlVisible(selected) ? "On" : "Off"),
                    getWidth() / 2, buttonTop - 12 * dp, paint);
        }
        // Republishing each frame keeps the host's active flag in step with state and edit
        // changes; the animation invalidate keeps the view redrawing, which is also what keeps the
        // state polling going.
        publishLayout();
        postInvalidateOnAnimation();
    }

    /**
     * Handles all touches while editing and always consumes them. Only the first pointer starts a
     * drag, and only its release or a full up or cancel ends it.
     */
    private boolean editorTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Toolbar buttons are checked first and act at once, without starting a drag.
        if (action == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            for (int button = 0; button < editorButtons.length; button++) {
                if (editorButtons[button].contains(x, y)) {
                    if (button == 0) finishEditing(true);
                    else if (button == 1) {
                        // Reset clears the placement in memory only; nothing is stored until Save.
                        placement.clear();
                        selected = "";
                        layoutControls();
                    } else if (button == 2) finishEditing(false);
                    else if (button == 3) toggleSelectedVisibility();
                    invalidate();
                    return true;
                }
            }
            dragged = null;
            resizeCorner = -1;
            // Snapshot taken so a cancelled gesture can be undone.
            gestureStart = placement.copy();
            Control selectedControl = find(selected);
            if (selectedControl != null) {
                RectF handleFrame = new RectF(selectedControl.bounds);
                handleFrame.inset(-4 * unit, -4 * unit);
                for (int corner = 0; corner < 4; corner++) {
                    float handleX = (corner & 1) == 0 ? handleFrame.left : handleFrame.right;
                    float handleY = (corner & 2) == 0 ? handleFrame.top : handleFrame.bottom;
                    // A touch within 16 units of a handle on the selected control starts a resize,
                    // which wins over moving anything beneath it.
                    if (Math.hypot(x - handleX, y - handleY) <= 16 * unit) {
                        dragged = selectedControl;
                        resizeCorner = corner;
                        dragPointer = event.getPointerId(0);
                        resizeStartX = x;
                        resizeStartY = y;
                        resizeWidth = selectedControl.bounds.width();
                        resizeHeight = selectedControl.bounds.height();
                        float[] customSize = placement.get(selected);
                        resizeScale = customSize == null ? 1f : customSize[2];
                        // The opposite corner stays fixed while resizing.
                        fixedX = (corner & 1) == 0
                                ? selectedControl.bounds.right : selectedControl.bounds.left;
                        fixedY = (corner & 2) == 0
                                ? selectedControl.bounds.bottom : selectedControl.bounds.top;
                        return true;
                    }
                }
            }
            // Buttons are preferred over sticks, since the large stick areas may overlap them.
            for (Control control : controls) {
                if (control.stick < 0 && control.bounds.contains(x, y)) {
                    dragged = control;
                    break;
                }
            }
            if (dragged == null) {
                for (Control control : controls) {
                    if (control.bounds.contains(x, y)) {
                        dragged = control;
                        break;
                    }
                }
            }
            if (dragged != null) {
                selected = dragged.key;
                dragPointer = event.getPointerId(0);
                // The offset from the center keeps the grabbed point under the finger instead of
                // jumping the center to it.
                dragX = x - dragged.bounds.centerX();
                dragY = y - dragged.bounds.centerY();
            }
        } else if (action == MotionEvent.ACTION_MOVE && dragged != null) {
            // A pointer that has left the event is ignored.
            int index = event.findPointerIndex(dragPointer);
            if (index >= 0) {
                // The new scale comes from TouchLayout.resizedScale, and the center is placed half
                // the scaled size from the fixed corner. Example: bottom-right handle, bounds from
                // 100 to 200, factor 1.2 give a center x of 100 + 100 * 1.2 / 2 = 160, so the
                // control spans 100 to 220.
                if (resizeCorner >= 0) {
                    float directionX = (resizeCorner & 1) == 0 ? -1f : 1f;
                    float directionY = (resizeCorner & 2) == 0 ? -1f : 1f;
                    float requestedWidth = resizeWidth +
                            (event.getX(index) - resizeStartX) * directionX;
                    float requestedHeight = resizeHeight +
                            (event.getY(index) - resizeStartY) * directionY;
                    float oldScale = resizeScale;
                    float newScale = TouchLayout.resizedScale(oldScale, resizeWidth,
                            resizeHeight, requestedWidth, requestedHeight);
                    float factor = newScale / oldScale;
                    placement.set(selected,
                            (fixedX + directionX * resizeWidth * factor / 2) / getWidth(),
                            (fixedY + directionY * resizeHeight * factor / 2) / getHeight(),
                            newScale);
                } else {
                    // Moving keeps the control's stored scale, or 1 when it has none.
                    float[] customSize = placement.get(selected);
                    placement.set(selected, (event.getX(index) - dragX) / getWidth(),
                            (event.getY(index) - dragY) / getHeight(),
                            customSize == null ? 1f : customSize[2]);
                }
                // Rebuilding applies the clamps in add, so the control cannot be dragged past the
                // margins even though placement stores the raw position.
                layoutControls();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_UP
                        && event.getPointerId(event.getActionIndex()) == dragPointer) {
            // Only a cancel rolls back the gesture; a normal up keeps the change in placement
            // until Save or Cancel.
            if (action == MotionEvent.ACTION_CANCEL && gestureStart != null) {
                placement = gestureStart;
                layoutControls();
            }
            dragged = null;
            dragPointer = -1;
            resizeCorner = -1;
            gestureStart = null;
        }
        invalidate();
        return true;
    }

    /**
     * In mode 1 the C and D buttons have arrow labels, so the announcement and status line use
     * descriptive names instead.
     */
    private String controlName(Control control) {
        if (mode == 2 || mode == 3) {
            return control.label;
        }
        switch (control.key) {
            case "cl": return "C-left";
            case "cd": return "C-down";
            case "cr": return "C-right";
            case "cu": return "C-up / Navi";
            case "du": return "D-pad up";
            case "dd": return "D-pad down";
            case "dl": return "D-pad left";
            case "dr": return "D-pad right";
            default: return control.label;
        }
    }

    /**
     * Does nothing outside editing, with no selection, or for settings and eye, matching the grey
     * Hide button drawn for them. The pad container uses its own flag.
     */
    private void toggleSelectedVisibility() {
        String key = selected;
        Control control = find(key);
        if (!editing || control == null || key.equals("settings")
                || key.equals("eye")) return;
        boolean currentlyVisible = controlVisible(key);
        boolean nextVisible = !currentlyVisible;
        if (key.equals("pad")) {
            placement.setDpadVisible(nextVisible);
        } else {
            placement.setVisible(key, nextVisible);
        }
        layoutControls();
        invalidate();
        announceForAccessibility((currentlyVisible ? "Hidden " : "Shown ")
                + controlName(control));
    }

    /**
     * Linear scan that returns the first control with the key, or null when none was laid out.
     */
    private Control find(String key) {
        for (Control control : controls) {
            if (control.key.equals(key)) return control;
        }
        return null;
    }

    /**
     * Touch-down looks first for a free visible button under the finger, then for a fixed stick
     * whose bounds contain it, then for a floating stick whose screen region contains it. While
     * state bit 0 is set, only settings and eye respond and both stick passes are skipped. When
     * nothing is hit, the view returns false unless fingers are already held; returning false on
     * the first down means the view gets no further events from that gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled || suspended) return false;
        if (editing) return editorTouch(event);
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointer = event.getPointerId(actionIndex);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            float x = event.getX(actionIndex);
            float y = event.getY(actionIndex);
            Control found = null;
            for (Control control : controls) {
                // The pad container has no input of its own; its arms are the buttons.
                if (control.key.equals("pad")) continue;
                if (!placement.isVisible(control.key)) continue;
                if (control.stick  < 0 &&
                        control.pointer < 0 && control.bounds.contains(x, y) &&
                        ((state & 1) == 0 || control.key.equals("settings")
                                || control.key.equals("eye"))) {
                    found = control;
                    break;
                }
            }
            if (found == null && (state & 1) == 0) {
                for (Control control : controls) {
                    if (!placement.isVisible(control.key)) continue;
                    if (control.stick >= 0 && !isFloating(control) &&
                            control.pointer < 0 && control.bounds.contains(x, y)) {
                        found = control;
                        break;
                    }
                }
            }
            if (found == null && (state & 1) == 0) {
                for (Control control : controls) {
                    if (!placement.isVisible(control.key)) continue;
                    if (control.stick >= 0 && isFloating(control) &&
                            control.pointer < 0 && TouchLayout.floatingStickContains(
                                    control.stick, x / getWidth(), y / getHeight())) {
                        found = control;
                        break;
                    }
                }
            }
            if (found == null) return fingers.size() > 0;
            // The eye and settings act once on touch-down and are never kept in fingers, so no
            // release is sent for them.
            if (found.key.equals("eye")) {
                cancelInputs();
                shown = !shown;
                layoutControls();
                return true;
            }
            if (found.key.equals("settings")) {
                cancelInputs();
                host.nativeGamepadBackPressed();
                return true;
            }
            found.pointer = pointer;
            fingers.put(pointer, found);
            if (found.stick >= 0) {
                // A floating stick recenters on the touch point, so it starts with zero
                // deflection.
                if (isFloating(found)) {
                    found.cx = x;
                    found.cy = y;
                }
                move(found, x, y);
            } else if ((state & 1) != 0) {
                host.integratedMenuButton(found.mask, true);
            } else {
                host.integratedTouchButton(found.mask, true);
            }
            invalidate();
            return true;
        }
        // Every held stick is updated from its own pointer; buttons ignore movement, even when the
        // finger slides off them.
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                Control control = fingers.get(event.getPointerId(i));
                if (control != null && control.stick >= 0) move(control, event.getX(i), event.getY(i));
            }
            invalidate();
            return fingers.size() > 0;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            Control control = fingers.get(pointer);
            if (control != null) {
                // The release goes to both the menu path and the kind-specific path, so the button
                // is released wherever the press was sent.
                host.integratedMenuButton(control.mask, false);
                release(control);
                fingers.remove(pointer);
                invalidate();
                return true;
            }
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            // The rebuild also returns floating stick centers to their resting positions.
            cancelInputs();
            layoutControls();
            return true;
        }
        return fingers.size() > 0;
    }
}
