/*
 * Checks StatusParser.parseStatusFull bit by bit. Each case sets one bit in one byte of an
 * otherwise zero 9-byte status and expects exactly one of six flags to become true.
 */
package com.starmicronics.stario;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class StatusParserTest {
    private static boolean[] flagsOf(int index, int bit) {
        StarPrinterStatus status = new StarPrinterStatus();
        status.rawLength = 9;
        status.raw[index] = (byte) bit;
        StatusParser.parseStatusFull(status);
        return new boolean[]{status.coverOpen, status.offline, status.compulsionSwitch, status.receiptPaperEmpty,
                status.receiptPaperNearEmptyInner, status.receiptPaperNearEmptyOuter};
    }

    @Test
    public void eachStatusBitSetsOnlyItsFlag() {
        // Each pair is {byte index, bit mask}, in the same order as the flags that flagsOf
        // returns.
        int[][] bits = {{2, 0x20}, {2, 0x08}, {2, 0x04}, {5, 0x08}, {5, 0x04}, {5, 0x02}};
        for (int flag = 0; flag < bits.length; flag++) {
            boolean[] expected = new boolean[bits.length];
            expected[flag] = true;
            assertEquals(Arrays.toString(bits[flag]), Arrays.toString(expected), Arrays.toString(flagsOf(bits[flag][0], bits[flag][1])));
        }
        // 0x53 shares no bit with 0x20, 0x08 or 0x04, so the other bits of byte 2 must leave all
        // six flags false.
        assertEquals(Arrays.toString(new boolean[bits.length]), Arrays.toString(flagsOf(2, 0x53)));
    }
}
