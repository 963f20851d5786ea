/*
 * Checks how CMPrinterRTStatus reads a status long as four bytes, lowest first, through its flag
 * methods and toString.
 */
package com.bratatix.autoreplyprint.cmprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CMPrinterRTStatusTest {

    @Test
    public void flagsReadTheirBytes() {
        CMPrinterRTStatus idle = new CMPrinterRTStatus(0x04L);
        assertFalse(idle.DRAWER_OPENED());
        assertFalse(idle.OFFLINE());
        // The drawer flag is inverted: with bit 0x04 clear the drawer reads as opened, while 0x04
        // alone reads as not opened.
        assertTrue(new CMPrinterRTStatus(0L).DRAWER_OPENED());
        assertTrue(new CMPrinterRTStatus(0x08L).OFFLINE());
        assertTrue(new CMPrinterRTStatus(0x0800L).FEED_PRESSED());
        assertTrue(new CMPrinterRTStatus(0x4000L).ERROR_OCCURED());
        assertTrue(new CMPrinterRTStatus(0x200000L).UNRECOVERABLE_ERROR());
        assertTrue(new CMPrinterRTStatus(0x04000000L).PAPER_TAKEOUT());
    }

    @Test
    public void noPaperNeedsBothFourthByteBits() {
        // NOPAPER is true from bit 0x2000 alone, or from 0x20000000 and 0x40000000 together;
        // 0x20000000 by itself is not enough.
        assertTrue(new CMPrinterRTStatus(0x2000L).NOPAPER());
        assertTrue(new CMPrinterRTStatus(0x60000000L).NOPAPER());
        assertFalse(new CMPrinterRTStatus(0x20000000L).NOPAPER());
    }

    @Test
    public void toStringListsBytesLowToHighAndFiveTags() {
        // 0x68482408 prints its bytes low to high as 08 24 48 68, then five bracketed tags; with
        // no tag set, the text ends after a space.
        assertEquals("RTStatus: 08 24 48 68 [CUTTER_ERROR][DEGREE_OR_VOLTAGE_OVERRANGE][COVERUP][NOPAPER][PAPER_NEAREND]",
                new CMPrinterRTStatus(0x68482408L).toString());
        assertEquals("RTStatus: 08 00 00 00 ", new CMPrinterRTStatus(0x08L).toString());
    }
}
