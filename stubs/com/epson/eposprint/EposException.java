// Stand-in for Epson ePOS-Print's EposException (SDK not served).
package com.epson.eposprint;

public class EposException extends Exception {
    public static final int ERR_PARAM = 1;
    public static final int ERR_OPEN = 2;
    public static final int ERR_CONNECT = 3;
    public static final int ERR_ILLEGAL = 5;

    private final int errorStatus;

    public EposException(int errorStatus, String message) {
        super(message);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
