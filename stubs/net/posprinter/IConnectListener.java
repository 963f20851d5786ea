// Stand-in for the XPrinter SDK's IConnectListener (SDK not served): the state of a connection,
// POSConnect.CONNECT_SUCCESS or POSConnect.CONNECT_FAIL.
package net.posprinter;

public interface IConnectListener {
    void onStatus(int code, String connectInfo, String message);
}
