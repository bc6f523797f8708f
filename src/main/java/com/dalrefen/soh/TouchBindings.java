package com.dalrefen.soh;

/**
 * Touch control keys with their button masks and slot numbers, looked up by index into {@link #KEYS}.
 */
final class TouchBindings {
    static final String[] KEYS = {
        "a", "b", "cl", "cd", "cr", "cu", "z", "l", "r", "du", "dd", "dl", "dr",
        "start", "fairy", "map"
    };
    /**
     * This is the index of "cu" in KEYS and must follow any reordering of KEYS.
     */
    static final int NAVI = 5; // cu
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
     * This returns an index from 0 to 15, or -1. MASKS entries 16 to 19 are reachable only when an
     * index is passed directly.
     */
    static int index(String key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(key)) return i;
        }
        return -1;
    }

    static int mask(int index, boolean ntsc) {
        return mask(index, ntsc, false);
    }

    static int mask(int index, boolean ntsc, boolean noC) {
        // When noC is set, "cu" yields 0x8, the same mask MASKS gives "dd", instead of 0x20000.
        if (index == NAVI && noC) return 0x00008;
        // Out-of-range indices, including -1 from index, give mask 0.
        return index >= 0 && index < MASKS.length ? MASKS[index] : 0;
    }

    /**
     * Only ten keys map to slots 0 to 9. Every other index gives -1.
     */
    static int slot(int index, boolean noC) {
        switch (index) {
            case 1: return 9;   // b
            case 2: return 0;   // cl
            case 5: return 8;   // cu
            case 6: return 1;   // z
            case 7: return 2;   // l
            case 8: return 3;   // r
            case 12: return 4;  // dr
            case 13: return 5;  // start
            case 14: return 6;  // fairy
            case 15: return 7;  // map
            default: return -1;
        }
    }
}
