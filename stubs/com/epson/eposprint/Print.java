// Stand-in for Epson ePOS-Print's Print (SDK not served): opens TCP port 9100 (type 0), Bluetooth
// SPP (1) or USB (2), and sends a Builder's commands. The status comes from the printer itself:
// DLE EOT 1 is asked, and no answer gives ST_NO_RESPONSE, an answer with bit 3 set ST_OFF_LINE;
// after data went out to an online printer, ST_PRINT_SUCCESS.
package com.epson.eposprint;

import android.content.Context;

import java.io.IOException;

import standin.PrinterPort;

public class Print {
    public static final int DEVTYPE_TCP = 0;
    public static final int DEVTYPE_BLUETOOTH = 1;
    public static final int DEVTYPE_USB = 2;
    public static final int ST_NO_RESPONSE = 1;
    public static final int ST_PRINT_SUCCESS = 2;
    public static final int ST_OFF_LINE = 8;
    private static final int STATUS_TIMEOUT_MS = 3000;

    private final Context context;
    private PrinterPort port;
    private boolean inTransaction;

    public Print(Context context) {
        this.context = context;
    }

    public void openPrinter(int deviceType, String deviceName, int enabled, int interval, int timeout) throws EposException {
        if (port != null) {
            throw new EposException(EposException.ERR_ILLEGAL, "Already open");
        }
        try {
            if (deviceType == DEVTYPE_TCP) {
                port = PrinterPort.openTcp(deviceName, 9100, 10000);
            } else if (deviceType == DEVTYPE_BLUETOOTH) {
                port = PrinterPort.openBluetooth(deviceName);
            } else if (deviceType == DEVTYPE_USB) {
                port = PrinterPort.openUsb(context, deviceName);
            } else {
                throw new EposException(EposException.ERR_PARAM, "Device type " + deviceType);
            }
        } catch (IOException | RuntimeException e) {
            throw new EposException(EposException.ERR_CONNECT, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Battery is always 0 here, whereas ePOS-Print reports the printer's battery state.
     */
    public void getStatus(int[] status, int[] battery) throws EposException {
        status[0] = queryStatus();
        battery[0] = 0;
    }

    public void beginTransaction() throws EposException {
        requireOpen();
        inTransaction = true;
    }

    /**
     * ePOS-Print waits up to timeout ms for the print, but here the timeout is ignored and the
     * status wait is always 3 s.
     */
    public void sendData(Builder builder, int timeout, int[] status, int[] battery) throws EposException {
        requireOpen();
        try {
            port.write(builder.getCommands());
        } catch (IOException e) {
            throw new EposException(EposException.ERR_CONNECT, String.valueOf(e.getMessage()));
        }
        int printerStatus = queryStatus();
        status[0] = printerStatus == 0 ? ST_PRINT_SUCCESS : printerStatus;
        battery[0] = 0;
    }

    public void endTransaction() throws EposException {
        if (!inTransaction) {
            throw new EposException(EposException.ERR_ILLEGAL, "No transaction");
        }
        inTransaction = false;
    }

    public void closePrinter() throws EposException {
        requireOpen();
        port.close();
        port = null;
    }

    private void requireOpen() throws EposException {
        if (port == null) {
            throw new EposException(EposException.ERR_ILLEGAL, "Not open");
        }
    }

    /** DLE EOT 1 (printer status): 0 when online. */
    private int queryStatus() throws EposException {
        requireOpen();
        byte[] answer = new byte[16];
        try {
            port.write(new byte[]{0x10, 0x04, 0x01});
            if (port.read(answer, STATUS_TIMEOUT_MS) == 0) {
                return ST_NO_RESPONSE;
            }
        } catch (IOException e) {
            return ST_NO_RESPONSE;
        }
        return (answer[0] & 0x08) != 0 ? ST_OFF_LINE : 0;
    }
}
