// Stand-in for the AutoReplyPrint printer SDK (not served; its native library is not here).
// Ports open through Android's Bluetooth SPP and USB APIs or TCP (standin.PrinterPort); each
// open port is a JNA Pointer handle, null when it cannot open; each CP_Pos_* call writes its
// ESC/POS command. Network discovery asks only the hosts that the system property
// autoreplyprint.netprinters lists (comma-separated; none by default) on port 9100.
package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.content.Context;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import standin.PrinterPort;

public class AutoReplyPrint {
    public static final AutoReplyPrint INSTANCE = new AutoReplyPrint();

    private final Map<Long, PrinterPort> ports = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong(1);

    public interface CP_OnNetPrinterDiscovered_Callback {
        void CP_OnNetPrinterDiscovered(String printerName, String printerType, String discovered_ip, String printerInfo, Pointer userData);
    }

    private Pointer register(PrinterPort port) {
        long handle = nextHandle.getAndIncrement();
        ports.put(handle, port);
        return new Pointer(handle);
    }

    private boolean write(Pointer handle, int... command) {
        byte[] bytes = new byte[command.length];
        for (int i = 0; i < command.length; i++) {
            bytes[i] = (byte) command[i];
        }
        return write(handle, bytes);
    }

    private boolean write(Pointer handle, byte[] bytes) {
        PrinterPort port = handle == null ? null : ports.get(Pointer.nativeValue(handle));
        if (port == null) {
            return false;
        }
        try {
            port.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Pointer CP_Port_OpenBtSpp(String address, int autoreplyMode) {
        try {
            return register(PrinterPort.openBluetooth(address));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public Pointer CP_Port_OpenTcp(String localIp, String destIp, short destPort, int timeout, int autoreplyMode) {
        try {
            return register(PrinterPort.openTcp(destIp, destPort, timeout));
        } catch (IOException e) {
            return null;
        }
    }

    public Pointer CP_Port_OpenUsb(String name, int autoreplyMode) {
        try {
            return register(PrinterPort.openUsb(PrinterPort.application(), name));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public boolean CP_Port_Close(Pointer handle) {
        PrinterPort port = handle == null ? null : ports.remove(Pointer.nativeValue(handle));
        if (port != null) {
            port.close();
        }
        return port != null;
    }

    /** Calls back for each listed host that takes a connection on port 9100 within timeout ms. */
    public void CP_Port_EnumNetPrinter(int timeout, IntByReference cancel, CP_OnNetPrinterDiscovered_Callback callback, Pointer userData) {
        for (String host : System.getProperty("autoreplyprint.netprinters", "").split(",")) {
            if (host.trim().isEmpty() || (cancel != null && cancel.getValue() != 0)) {
                continue;
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host.trim(), 9100), timeout);
                callback.CP_OnNetPrinterDiscovered(host.trim(), "TCP", host.trim(), "port 9100", userData);
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    public boolean CP_Pos_ResetPrinter(Pointer handle) {
        return write(handle, 0x1B, 0x40);
    }

    public boolean CP_Pos_SetMultiByteMode(Pointer handle) {
        return write(handle, 0x1C, 0x26);
    }

    public boolean CP_Pos_SetMultiByteEncoding(Pointer handle, int encoding) {
        return write(handle, 0x1C, 0x43, encoding);
    }

    /** FS ( L function 66: feed a label to its print start position. */
    public boolean CP_Label_BackPaperToPrintPosition(Pointer handle) {
        return write(handle, 0x1C, 0x28, 0x4C, 0x02, 0x00, 0x42, 0x31);
    }

    /** FS ( L function 65: feed a label to its cutting position. */
    public boolean CP_Label_FeedPaperToTearPosition(Pointer handle) {
        return write(handle, 0x1C, 0x28, 0x4C, 0x02, 0x00, 0x41, 0x31);
    }

    public boolean CP_Pos_FeedLine(Pointer handle, int lines) {
        return write(handle, 0x1B, 0x64, lines);
    }

    public boolean CP_Pos_FullCutPaper(Pointer handle) {
        return write(handle, 0x1D, 0x56, 0x00);
    }

    /** ESC B: beeps count times, each duration ms long (in steps of 50 ms). */
    public boolean CP_Pos_Beep(Pointer handle, int count, int durationMs) {
        return write(handle, 0x1B, 0x42, count, durationMs / 50);
    }

    public boolean CP_Pos_SetTextBold(Pointer handle, int bold) {
        return write(handle, 0x1B, 0x45, bold);
    }

    /** True when the port is open and what was sent has gone out. */
    public boolean CP_Pos_QueryPrintResult(Pointer handle, int timeout) {
        return write(handle, new byte[0]);
    }

    public static class CP_Pos_PrintRasterImageFromData_Helper {
        public static boolean PrintRasterImageFromBitmap(Pointer handle, int dstw, int dsth, Bitmap bitmap, int binaryzationMethod, int compressionMethod) {
            return INSTANCE.write(handle, PrinterPort.raster(bitmap, dstw, dsth));
        }
    }

    public static class CP_Port_EnumUsb_Helper {
        public static String[] EnumUsb() {
            UsbManager manager = (UsbManager) PrinterPort.application().getSystemService(Context.USB_SERVICE);
            List<String> names = new ArrayList<>();
            for (UsbDevice device : manager.getDeviceList().values()) {
                names.add(PrinterPort.usbName(device));
            }
            return names.toArray(new String[0]);
        }
    }
}
