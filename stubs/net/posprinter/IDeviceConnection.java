// Stand-in for the XPrinter SDK's IDeviceConnection (SDK not served): one link to a printer.
package net.posprinter;

public interface IDeviceConnection {
    void connect(String address, IConnectListener listener);

    void sendData(byte[] data);

    void close();
}
