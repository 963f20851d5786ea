package com.bratatix.autoreplyprint.cmprint;

/**
 * Wraps a packed status word: byte 0 is the low 8 bits, byte 1 bits 8-15, byte 2 bits 16-23, byte
 * 3 bits 24-31; each getter shifts to its byte and masks one or two bits.
 */
public class CMPrinterRTStatus {
    private long rt_status;

    public CMPrinterRTStatus(long rt_status) {
        this.rt_status = rt_status;
    }

    public long rtStatus() {
        return rt_status;
    }

    public boolean DRAWER_OPENED() {
        //BIT2								0 =Open                   | 1 =  Close
        return ((((this.rt_status) >> 0) & 0x04) == 0);
    }

    public boolean OFFLINE() {
        //BIT3              				0 =Online                 | 1 =  Offline
        return ((((this.rt_status) >> 0) & 0x08) == 0x08);
    }

    public boolean COVERUP() {
        //BIT2								0 =Cover Close            | 1 =  Cover Open
        return ((((this.rt_status) >> 8) & 0x04) == 0x04);
    }

    public boolean FEED_PRESSED() {
        //BIT3								0 =Feed button released   | 1 =  Feed button pressed
        return ((((this.rt_status) >> 8) & 0x08) == 0x08);
    }

    public boolean NOPAPER() {
        //BIT5 (second byte)					1 =  No paper
        //BIT5 BIT6 (fourth byte)				both set =  No paper
        return ((((this.rt_status) >> 8) & 0x20) == 0x20) || ((((this.rt_status) >> 24) & 0x60) == 0x60);
    }

    public boolean ERROR_OCCURED() {
        //BIT6 								0 =No error recoverable   | 1 = Error occured
        return ((((this.rt_status) >> 8) & 0x40) == 0x40);
    }

    public boolean CUTTER_ERROR() {
        //BIT3								0 =Not cutter error       | 1 = cutter error
        return ((((this.rt_status) >> 16) & 0x08) == 0x08);
    }

    public boolean UNRECOVERABLE_ERROR() {
        //BIT5								0 =No Unrecoverable Error | 1 =Unrecoverable Error
        return ((((this.rt_status) >> 16) & 0x20) == 0x20);
    }

    public boolean DEGREE_OR_VOLTAGE_OVERRANGE() {
        //BIT6								0 =No auto recoverable Error | 1 =Auto recoverable Error
        return ((((this.rt_status) >> 16) & 0x40) == 0x40);
    }

    public boolean PAPER_NEAREND() {
        //BIT3								0 = Near paper end sensor | 1 = Near paper end
        return ((((this.rt_status) >> 24) & 0x08) == 0x08);
    }

    public boolean PAPER_TAKEOUT() {
        //BIT2								0 = Paper reeling        | 1 =Change the printed matter
        return ((((this.rt_status) >> 24) & 0x04) == 0x04);
    }

    /**
     * Prints bytes low to high, e.g. 0x04000800 gives "08 00 00 04"; only five conditions are
     * listed as tags, so offline, feed, drawer, takeout and error states show only in the hex.
     */
    public String toString() {
        String str = String.format("RTStatus: %02x %02x %02x %02x ", (rt_status) & 0xff, (rt_status >> 8) & 0xff, (rt_status >> 16) & 0xff, (rt_status >> 24) & 0xff);
        if (CUTTER_ERROR()) {
            str += "[CUTTER_ERROR]";
        }
        if (DEGREE_OR_VOLTAGE_OVERRANGE()) {
            str += "[DEGREE_OR_VOLTAGE_OVERRANGE]";
        }
        if (COVERUP()) {
            str += "[COVERUP]";
        }
        if (NOPAPER()) {
            str += "[NOPAPER]";
        }
        if (PAPER_NEAREND()) {
            str += "[PAPER_NEAREND]";
        }
        return str;
    }
}
