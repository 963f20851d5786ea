// Stand-in for the XPrinter SDK's POSConnect (SDK not served): makes device connections; a
// Bluetooth one connects over SPP through Android's BluetoothAdapter on a thread of its own and
// reports its state to the listener.
package net.posprinter;

import android.content.Context;

import java.io.IOException;

import standin.PrinterPort;

public class POSConnect {
    public static final int DEVICE_TYPE_BLUETOOTH = 2;
    public static final int CONNECT_SUCCESS = 1;
    public static final int CONNECT_FAIL = 2;

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static IDeviceConnection createDevice(int deviceType) {
        if (appContext == null || deviceType != DEVICE_TYPE_BLUETOOTH) {
            throw new IllegalStateException("Not initialised, or not a Bluetooth device type: " + deviceType);
        }
        return new BluetoothConnection();
    }

    private static class BluetoothConnection implements IDeviceConnection {
        private volatile PrinterPort port;

        @Override
        public void connect(String address, IConnectListener listener) {
            new Thread(() -> {
                try {
                    port = PrinterPort.openBluetooth(address);
                    listener.onStatus(CONNECT_SUCCESS, address, "connected");
                } catch (IOException | RuntimeException e) {
                    listener.onStatus(CONNECT_FAIL, address, String.valueOf(e.getMessage()));
                }
            }).start();
        }

        @Override
        public void sendData(byte[] data) {
            PrinterPort current = port;
            if (current != null) {
                try {
                    current.write(data);
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void close() {
            PrinterPort current = port;
            port = null;
            if (current != null) {
                current.close();
            }
        }
    }
}
