package com.dalrefen.soh;

/**
 * Touch control keys, and the button mask and slot number of each binding that a key can hold.
 */
final class TouchBindings {
    static final String[] KEYS = {
        "a", "b", "cl", "cd", "cr", "cu", "z", "l", "r", "du", "dd", "dl", "dr",
        "start", "fairy", "map"
    };
    /**
     * The Navi binding. A fairy key keeps its "Fairy" label only while it holds this binding.
     */
    static final int NAVI = 5;
    private static final int[] MASKS = {
        0x00000000,
        0x00008000,
        0x00004000,
        0x00002000,
        0x00000010,
        0x00020000,
        0x00000002,
        0x00000004,
        0x00000001,
        0x00000020,
        0x00000008,
        0x00001000,
        0x00000800,
        0x00000400,
        0x00000200,
        0x00000100,
        0x00010000,
        0x01000000,
        0x00000040,
        0x00000080
    };

    /**
     * This returns the key's index in KEYS, from 0 to 15, or -1.
     */
    static int index(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) return i;
        }
        return -1;
    }

    static int mask(int binding, boolean zTargeting) {
        return mask(binding, zTargeting, false);
    }

    static int mask(int binding, boolean zTargeting, boolean exploring) {
        // When exploring is set, the Navi binding yields 0x8, the same mask MASKS gives binding
        // 10, instead of 0x20000.
        if (binding == NAVI && exploring) return 0x00008;
        // Out-of-range bindings give mask 0.
        return binding >= 0 && binding < MASKS.length ? MASKS[binding] : 0;
    }

    /**
     * Only ten bindings map to slots 0 to 9. Every other binding gives -1.
     */
    static int slot(int binding, boolean zTargeting) {
        switch (binding) {
            case 1: return 9;   // A
            case 2: return 0;   // B
            case 5: return 8;   // Navi
            case 6: return 1;   // C-left
            case 7: return 2;   // C-down
            case 8: return 3;   // C-right
            case 12: return 4;  // D-pad up
            case 13: return 5;  // D-pad down
            case 14: return 6;  // D-pad left
            case 15: return 7;  // D-pad right
            default: return -1;
        }
    }
}
