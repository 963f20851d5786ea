package com.telmelor.restowner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The printers of the runs: one on 127.0.0.1:9100, Robolectric's Bluetooth sockets and USB
 * connections. Each keeps what it was sent; the first two answer a status request (DLE EOT n)
 * with "online".
 */
public class Printers {

    /**
     * A Star printer's automatic status (ASB): 9 bytes, no error bit set, with the count of ETBs
     * (each sent before the next status request) since the counter was last cleared (ESC RS E 0).
     */
    static byte[] starStatus(byte[] received) {
        // Only the last clear counts: the loop keeps the position of the final ESC RS E 0.
        int cleared = -1;
        for (int i = indexOf(received, new byte[]{0x1B, 0x1E, 0x45, 0x00}, 0); i >= 0;
             i = indexOf(received, new byte[]{0x1B, 0x1E, 0x45, 0x00}, i + 1)) {
            cleared = i;
        }
        int etbs = 0;
        // With no clear in the stream the count stays 0, whatever ETBs were sent.
        if (cleared >= 0) {
            // Copying from the clear's position drops every ETB sent before it.
            byte[] since = java.util.Arrays.copyOfRange(received, cleared, received.length);
            etbs = count(since, new byte[]{0x17, 0x1B, 0x1D, 0x03, 0x04, 0x00, 0x00});
        }
        // The count sits in the eighth byte shifted left one bit, e.g. 3 ETBs give 0x06; counts of
        // 128 or more do not fit in the byte.
        return new byte[]{0x23, (byte) 0x86, 0, 0, 0, 0, 0, (byte) (etbs << 1), 0};
    }

    /** What one connection to a printer was sent. */
    public static class Sink {
        /**
         * ByteArrayOutputStream's methods are synchronized, so a test thread may call bytes()
         * while the reader thread writes.
         */
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        public byte[] bytes() {
            return received.toByteArray();
        }

        /**
         * Reads what comes in on a thread of its own; answers are written to `answers`. A pipe
         * whose writing thread ended ("Write end dead") is read again once another thread writes.
         */
        void drain(InputStream in, Answerer answers) {
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                while (true) {
                    try {
                        int n = in.read(buffer);
                        if (n < 0) {
                            return;
                        }
                        received.write(buffer, 0, n);
                        // The checks look at the end of everything received so far, so a request
                        // split across reads still matches once its last byte arrives.
                        byte[] all = received.toByteArray();
                        // Only the first two bytes of the status request are compared; its third
                        // byte can be anything.
                        if (answers != null && all.length >= 3 && all[all.length - 3] == 0x10 && all[all.length - 2] == 0x04) {
                            answers.answer(new byte[]{0x12});
                        } else if (answers != null && all.length >= 3 && all[all.length - 3] == 0x1B
                                && all[all.length - 2] == 0x06 && all[all.length - 1] == 0x01) {
                            answers.answer(starStatus(all));
                        } else if (answers != null && endsWith(all, new byte[]{0x1B, 0x23, 0x2A, 0x0A, 0x00})) {
                            // Names the same model as the paired test device, TSP143IIIBI.
                            answers.answer("\u001B#*,TSP143IIIBI Ver1.0\n\0".getBytes());
                        }
                    } catch (IOException e) {
                        // Any other IOException ends the reader; for these two piped-stream
                        // messages it waits 20 ms and reads again, so a later writer thread is
                        // still heard.
                        if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) {
                            return;
                        }
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                    }
                }
            });
            // Daemon, so a reader blocked on a stream never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }
    }

    interface Answerer {
        void answer(byte[] bytes) throws IOException;
    }

    static boolean endsWith(byte[] bytes, byte[] end) {
        // Searching from length minus end's length tests only the final position.
        return bytes.length >= end.length && indexOf(bytes, end, bytes.length - end.length) >= 0;
    }

    /** Position of the first `part` in `bytes` at or after `from`, or -1. */
    public static int indexOf(byte[] bytes, byte[] part, int from) {
        // When part is longer than bytes the loop never runs and -1 is returned.
        for (int i = from; i <= bytes.length - part.length; i++) {
            boolean match = true;
            for (int j = 0; j < part.length && match; j++) {
                match = bytes[i + j] == part[j];
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    public static int count(byte[] bytes, byte[] part) {
        int count = 0;
        // Searching again from i + 1 counts overlapping matches too.
        for (int i = indexOf(bytes, part, 0); i >= 0; i = indexOf(bytes, part, i + 1)) {
            count++;
        }
        return count;
    }

    /** ESC/POS GS v 0 raster header for width x height dots. */
    public static byte[] rasterHeader(int width, int height) {
        // Rounds up to whole bytes: 576 dots give 72, 577 give 73. Each size is then split low
        // byte first, e.g. height 300 gives 44, 1.
        int widthBytes = (width + 7) / 8;
        return new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) (widthBytes % 256), (byte) (widthBytes / 256),
                (byte) (height % 256), (byte) (height / 256)};
    }

    /** A network printer on 127.0.0.1:9100; each connection that was sent something is a job. */
    public static class NetworkPrinter implements Closeable {
        /**
         * Created unbound so reuse-address can be set before bind, letting a later printer bind
         * port 9100 soon after this one closes.
         */
        private final ServerSocket server = new ServerSocket();
        private final List<Sink> connections = new CopyOnWriteArrayList<>();
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();
        /** The answer to a status request; an empty one is no answer. */
        public volatile byte[] status;

        public NetworkPrinter() throws IOException {
            this(new byte[]{0x12});
        }

        public NetworkPrinter(byte[] status) throws IOException {
            this.status = status;
            server.setReuseAddress(true);
            // Fixed port on loopback: only one NetworkPrinter can be open at a time.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9100));
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        // Throws once close() closes the server, which ends this thread.
                        Socket socket = server.accept();
                        sockets.add(socket);
                        Sink sink = new Sink();
                        connections.add(sink);
                        OutputStream out = socket.getOutputStream();
                        sink.drain(socket.getInputStream(), bytes -> {
                            // Read at each answer, so a test may change the status while a
                            // connection is open; an empty array writes nothing.
                            out.write(NetworkPrinter.this.status);
                            out.flush();
                        });
                    }
                } catch (IOException ignored) {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        public List<byte[]> jobs() {
            List<byte[]> jobs = new CopyOnWriteArrayList<>();
            for (Sink sink : connections) {
                // A connection that was sent nothing is not a job.
                if (sink.bytes().length > 0) {
                    jobs.add(sink.bytes());
                }
            }
            return jobs;
        }

        @Override
        public void close() throws IOException {
            // The server closes first so no new socket is accepted while the open ones are closed.
            server.close();
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    /** Robolectric's Bluetooth device, giving a new socket for each connection as Android does. */
    @Implements(BluetoothDevice.class)
    public static class BluetoothPrinterDevice extends ShadowBluetoothDevice {
        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            // A fresh socket for every call, so each connection gets its own Sink in connected.
            return Shadow.newInstanceOf(BluetoothSocket.class);
        }
    }

    /** Robolectric's Bluetooth socket, with a printer at the other end once it connects. */
    @Implements(BluetoothSocket.class)
    public static class BluetoothPrinterSocket extends ShadowBluetoothSocket {
        /**
         * In connect order; tests index it by which connection came first.
         */
        public static final List<Sink> connected = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void connect() throws IOException {
            super.connect();
            Sink sink = new Sink();
            connected.add(sink);
            // Seen from the printer: answers go into the socket's input, and what the app wrote
            // comes out of its output sink.
            OutputStream answers = getInputStreamFeeder();
            sink.drain(getOutputStreamSink(), bytes -> {
                answers.write(bytes);
                answers.flush();
            });
        }
    }

    /** Robolectric's USB connection, with a printer behind the interface once it is claimed. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterConnection extends ShadowUsbDeviceConnection {
        public static final List<Sink> claimed = new CopyOnWriteArrayList<>();
        public static final AtomicInteger closed = new AtomicInteger();

        @Implementation
        protected void close() {
            // Only counts closes; the connection itself is left as it is.
            closed.incrementAndGet();
        }

        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // The claim result is returned unchanged.
            boolean claimedNow = super.claimInterface(usbInterface, force);
            Sink sink = new Sink();
            claimed.add(sink);
            // No answerer: the USB printer never replies.
            sink.drain(getOutgoingDataStream(), null);
            return claimedNow;
        }
    }
}
