/*
 * Holds a normalized position and scale for each control key, plus the set of hidden keys, and
 * turns both into a short text form and back. Changes go through set and setVisible, which drop
 * bad keys and clamp values, so decode can reuse them to filter parsed input. The text form is
 * "v2", then one key=x,y,scale entry per control, then one !key entry per hidden key. copy
 * round-trips through encode and decode. The static helpers only compute screen geometry and touch
 * no layout state.
 */
package com.dalrefen.soh;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class TouchLayout {
    /**
     * LinkedHashMap keeps first-insertion order, so encode lists controls in a stable order, and
     * setting a key again keeps its place.
     */
    private final Map<String, float[]> controls = new LinkedHashMap<>();
    private final Set<String> hidden = new LinkedHashSet<>();

    float[] get(String key) { return controls.get(key); }
    boolean isVisible(String key) { return !hidden.contains(key); }

    void setVisible(String key, boolean visible) {
        // "eye" and "settings" can never be hidden, and keys must be 1 to 16 lowercase letters,
        // the same rule set uses, so decode drops bad hidden entries.
        if ("eye".equals(key) || "settings".equals(key) || !key.matches("[a-z]{1,16}")) return;
        if (visible) hidden.remove(key);
        else hidden.add(key);
    }

    /**
     * A group counts as visible while any one of its four keys is visible.
     */
    boolean isDpadVisible() {
        return isVisible("du") || isVisible("dd") || isVisible("dl") || isVisible("dr");
    }

    void setDpadVisible(boolean visible) {
        for (String key : new String[]{"du", "dd", "dl", "dr"}) setVisible(key, visible);
    }

    boolean isCButtonsVisible() {
        return isVisible("cu") || isVisible("cd") || isVisible("cl") || isVisible("cr");
    }

    void setCButtonsVisible(boolean visible) {
        for (String key : new String[]{"cu", "cd", "cl", "cr"}) setVisible(key, visible);
    }

    void clear() { controls.clear(); hidden.clear(); }

    /** Whether a normalized point lies in the left (side 0) or right (side 1) half of the screen. */
    static boolean floatingStickContains(int side, float x, float y) {
        // Non-finite points or points outside the unit square match neither side; x of exactly 0.5
        // belongs to the right side.
        if (!Float.isFinite(x) || !Float.isFinite(y)
                || x < 0f || x > 1f || y < 0f || y > 1f) return false;
        return side == 0 ? x < 0.5f : side == 1 && x >= 0.5f;
    }

    /**
     * Returns four (x, y) face-button centers placed 44 units (scaled) around a
     * cluster center inset 93 units (scaled) from the bottom-right margins.
     */
    static float[] modernFaceCenters(float layoutWidth, float layoutHeight,
            float rightMargin, float bottomMargin, float scale) {
        float hitRadius = 93f * scale;
        // Example with width 800, right margin 20 and scale 1: centerX is 687, so the centers are
        // right 731, below, above and left 643, in that order.
        float centerX = layoutWidth - rightMargin - hitRadius;
        float centerY = layoutHeight - bottomMargin - hitRadius;
        float arm = 44f * scale;
        return new float[]{
            centerX + arm, centerY,
            centerX, centerY + arm,
            centerX, centerY - arm,
            centerX - arm, centerY,
        };
    }

    /**
     * Returns the larger of the two candidate top positions for the d-pad cluster.
     */
    static float modernDpadTop(float layoutHeight, float topMargin,
            float bottomMargin, float scale) {
        float lowered = topMargin + 114f * scale;
        float raised = layoutHeight - bottomMargin - 252f * scale;
        // The larger y is the lower position. Example with height 500, bottom margin 10, scale 1
        // and top margin 100: lowered is 214, raised is 238, so 238 is returned.
        return Math.max(lowered, raised);
    }

    /**
     * Scales by the projection of the new size onto the start diagonal, clamped to [0.5, 2].
     */
    static float resizedScale(float startScale, float diagonalX, float diagonalY,
            float dx, float dy) {
        if (!Float.isFinite(startScale) || !Float.isFinite(dx) || !Float.isFinite(dy)
                || !Float.isFinite(diagonalX) || !Float.isFinite(diagonalY)
                || diagonalX <= 0f || diagonalY <= 0f) return 1f;
        // delta is the drag's projection onto the diagonal over the diagonal's squared length.
        // Example: diagonal (100, 100) and drag (50, 50) give 10000 / 20000 = 0.5, so start scale
        // 2 becomes 1.
        float delta = (dx * diagonalX + dy * diagonalY) / (diagonalX * diagonalX + diagonalY * diagonalY);
        return Math.max(0.5f, Math.min(2f, startScale * delta));
    }

    TouchLayout copy() { return decode(encode()); }

    void set(String key, float x, float y, float scale) {
        if (!key.matches("[a-z]{1,16}")
                || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(scale)) return;
        // x and y are clamped to [0, 1] and scale to [0.5, 2]; for example, x of 1.3 is stored as
        // 1.
        controls.put(key, new float[]{
            Math.max(0f, Math.min(1f, x)), Math.max(0f, Math.min(1f, y)),
            Math.max(0.5f, Math.min(2f, scale))
        });
    }

    String encode() {
        StringBuilder out = new StringBuilder("v2");
        for (Map.Entry<String, float[]> entry : controls.entrySet()) {
            float[] v = entry.getValue();
            // Example output: "v2;a=0.5,0.25,1.0;!du".
            out.append(';').append(entry.getKey()).append('=').append(v[0]).append(',').append(v[1]).append(',').append(v[2]);
        }
        for (String key : hidden) out.append(";!").append(key);
        return out.toString();
    }

    static TouchLayout decode(String raw) {
        TouchLayout layout = new TouchLayout();
        // Null input, or input over 4096 characters, yields an empty layout.
        if (raw == null || raw.length() > 4096) return layout;
        // The -1 limit keeps trailing empty parts; they have no "=" and are skipped.
        String[] parts = raw.split(";", -1);
        boolean v2 = parts[0].equals("v2");
        // Only v2 reads "!" entries; in v1 such a part has no "=" and is skipped.
        if (!v2 && !parts[0].equals("v1")) return layout;
        for (int i = 1; i < parts.length; i++) {
            if (v2 && parts[i].startsWith("!")) {
                layout.setVisible(parts[i].substring(1), false);
                continue;
            }
            String[] item = parts[i].split("=", -1);
            if (item.length != 2) continue;
            String[] values = item[1].split(",", -1);
            if (values.length != 3) continue;
            try {
                layout.set(item[0], Float.parseFloat(values[0]),
                        Float.parseFloat(values[1]), Float.parseFloat(values[2]));
            } catch (NumberFormatException ignored) {}
        }
        return layout;
    }
}
