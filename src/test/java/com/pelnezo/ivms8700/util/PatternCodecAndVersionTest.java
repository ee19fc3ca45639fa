/*
 * Checks PatternCodec's byte, Base64 and hash forms of a gesture-lock pattern, and DeviceUtil's
 * comparison of version strings, under Robolectric.
 */
package com.pelnezo.ivms8700.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelnezo.ivms8700.widget.PatternView.Cell;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gesture lock stores a pattern's hash; push and message calls depend on the platform's version. */
@RunWith(RobolectricTestRunner.class)
public class PatternCodecAndVersionTest {

    @Test
    public void patternCellsEncodeByRowAndColumnInOrder() {
        List<Cell> pattern = Arrays.asList(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 1), Cell.of(2, 2));
        // Each cell becomes its first argument times 3 plus its second: (0,0)=0, (1,1)=4, (2,1)=7,
        // (2,2)=8, kept in drawing order.
        assertTrue(Arrays.equals(new byte[] {0, 4, 7, 8}, PatternCodec.patternToBytes(pattern)));
        // Base64 round-trips back to an equal list of cells.
        assertEquals(pattern, PatternCodec.base64ToPattern(PatternCodec.patternToBase64(pattern)));
        String hash = PatternCodec.patternHash(pattern);
        // The hash has a fixed length of 28 characters.
        assertEquals(28, hash.length());
        assertEquals(hash, PatternCodec.patternHash(Arrays.asList(Cell.of(0, 0), Cell.of(1, 1), Cell.of(2, 1), Cell.of(2, 2))));
        // The same cells in reverse order hash differently, so the order of the cells counts.
        assertNotEquals(hash, PatternCodec.patternHash(Arrays.asList(Cell.of(2, 2), Cell.of(2, 1), Cell.of(1, 1), Cell.of(0, 0))));
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertEquals(0, DeviceUtil.compareVersions("3.3.0", "3.3.0"));
        // Parts compare as numbers, so 10 is above 9 even though "10" sorts before "9" as text.
        assertEquals(1, DeviceUtil.compareVersions("3.10.0", "3.9.9"));
        assertEquals(-1, DeviceUtil.compareVersions("2.5", "2.6"));
        // Missing trailing parts count as zero.
        assertEquals(0, DeviceUtil.compareVersions("1.2", "1.2.0"));
        assertEquals(1, DeviceUtil.compareVersions("1.2.1", "1.2"));
        assertEquals(-1, DeviceUtil.compareVersions("1.2", "1.2.0.1"));
    }
}
