/*
 * Records each overlay call in plain fields, flips state bit 0 on backPressed and hands out copies
 * of its bindings rows, so tests can read what the overlay sent.
 */
package com.dalrefen.soh;

/**
 * Stand-in for the native game, the host that this project does not rebuild. It keeps what the
 * touch overlay sends as the game's controller input, answers the state word and each mode's
 * bindings, and does nothing more.
 */
final class NativeGame {
    /**
     * Action per key in TouchBindings.KEYS order, one row for each mode 0 to 3. By default each
     * key gets the action whose mask and slot match the overlay's own fallback; a caller may
     * change them.
     */
    final int[][] bindings = new int[4][];
    /** Bit 0 is the game's menu being open; the other bits are what a caller sets. */
    int state;
    int buttons;
    int menuButtons;
    int stickX;
    int stickY;
    float lookX;
    float lookY;
    boolean lookActive;
    float[] anchors = new float[30];
    boolean active;
    boolean snapModeSelectionVisible;

    NativeGame() {
        for (int mode = 0; mode < bindings.length; mode++) {
            bindings[mode] = new int[] {1, 2, 6, 7, 8, 5, 3, 9, 4, 12, 13, 14, 15, 11, 5, 16};
        }
    }

    int[] touchBindings(int mode) {
        return bindings[mode].clone();
    }

    void touchButton(int mask, boolean pressed) {
        buttons = pressed ? buttons | mask : buttons & ~mask;
    }

    void menuButton(int mask, boolean pressed) {
        menuButtons = pressed ? menuButtons | mask : menuButtons & ~mask;
    }

    void touchStick(int x, int y) {
        stickX = x;
        stickY = y;
    }

    void look(float dx, float dy, boolean active) {
        lookX = dx;
        lookY = dy;
        lookActive = active;
    }

    void touchReset() {
        buttons = menuButtons = stickX = stickY = 0;
        look(0, 0, false);
    }

    void touchLayout(float[] anchors, boolean active, boolean snapModeSelectionVisible) {
        this.anchors = anchors.clone();
        this.active = active;
        this.snapModeSelectionVisible = snapModeSelectionVisible;
    }

    void backPressed() {
        state ^= 1;
    }
}
