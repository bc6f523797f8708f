/*
 * Pins how TouchLayout.decode reads saved text: a version header, then ';'-separated entries,
 * either 'key=x,y,size' or '!key'. A '!' hides the key in v2 but not in v1. Entries with the wrong
 * count or a non-number are dropped. An unknown version, or text longer than 4096 characters as
 * built here, yields nothing.
 */
package com.dalrefen.soh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** TouchLayout's text form, which saved layouts rest on. */
public class TouchLayoutTest {
    @Test
    public void decodeReadsV1AndV2AndDropsWhatIsBad() {
        TouchLayout v1 = TouchLayout.decode("v1;a=0.5,0.25,1.5;!b");
        assertArrayEquals(new float[] {0.5f, 0.25f, 1.5f}, v1.get("a"), 0f);
        assertTrue(v1.isVisible("b"));

        TouchLayout v2 = TouchLayout.decode("v2;a=0.5,0.25,1.5;!b;c=1,2;d=x,0,1;=;e=2,-1,9");
        assertFalse(v2.isVisible("b"));
        assertNull(v2.get("c"));
        assertNull(v2.get("d"));
        // Out-of-range values are clamped: x from 2 to 1, y from -1 to 0, and size from 9 to 2.
        assertArrayEquals(new float[] {1f, 0f, 2f}, v2.get("e"), 0f);
        TouchLayout copy = v2.copy();
        assertEquals(v2.encode(), copy.encode());
        assertFalse(copy.isVisible("b"));

        assertNull(TouchLayout.decode("v3;a=0.5,0.25,1.5").get("a"));
        StringBuilder big = new StringBuilder("v2;a=0.5,0.25,1.5");
        while (big.length() <= 4096) big.append(";!z");
        assertNull(TouchLayout.decode(big.toString()).get("a"));
    }
}
