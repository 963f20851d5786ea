/*
 * Holds the outcome of one Epson print attempt: two status codes and whichever exceptions ended
 * it, each left at zero or null until set.
 */
package com.telmelor.restowner.epsons;

import com.epson.eposprint.EposException;

/**
 * What one Epson print attempt gave: printer status, battery status, and the exception if any.
 */
public class Result {

    private int printerStatus = 0;
    private int batteryStatus = 0;
    /**
     * The two exception fields are set independently, so both, one or neither may be non-null.
     */
    private EposException eposException = null;
    private Exception epsonIoException = null;

    public int getPrinterStatus() {
        return printerStatus;
    }

    public void setPrinterStatus(int printerStatus) {
        this.printerStatus = printerStatus;
    }

    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public EposException getEposException() {
        return eposException;
    }

    public void setEposException(EposException eposException) {
        this.eposException = eposException;
    }

    public Exception getEpsonIoException() {
        return epsonIoException;
    }

    public void setEpsonIoException(Exception epsonIoException) {
        this.epsonIoException = epsonIoException;
    }
}
