/*
 * Finds and configures network printers over UDP port 9000 through one shared, lazily bound socket
 * with address reuse. searchNetDevice binds the socket if needed, starts a receive thread and
 * sends a datagram from the background executor; each reply becomes a UdpDevice passed to the
 * weakly held callback on the main-thread executor. udpNetConfig sends a packed settings datagram
 * on the same socket. Each request re-arms a 30-second main-looper timer that runs closeNetSocket,
 * which stops the thread and closes the socket.
 */
package net.posprinter.esc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

import net.posprinter.POSConnect;
import net.posprinter.d.e;
import net.posprinter.model.UdpDevice;
import net.posprinter.posprinterface.UdpCallback;

public class PosUdpNet {

    private DatagramSocket socket;
    /**
     * A weak reference, so if the caller drops its callback, replies are silently discarded.
     */
    private WeakReference<UdpCallback> udpCallback;
    private Handler udpHandler;
    private Runnable udpRunnable;

    private Thread receiveThread;


    //创建接收线程，不断接收数据
    public void receiveData() {
        receiveThread = new Thread(() -> {

            // Closing the socket makes receive throw, and the continue below then re-checks this
            // condition, so the loop ends once closeNetSocket has run.
            while (!Thread.currentThread().isInterrupted() && socket != null) {

                // A fresh buffer each pass is needed because the packet is read later on the main
                // thread; a reused buffer could be overwritten first. Datagrams over 1024 bytes
                // are cut off.
                byte[] data = new byte[1024];// 创建字节数组，指定接收的数据包的大小
                final DatagramPacket packet = new DatagramPacket(data, data.length);// 创建具体的数据包

                try {
                    socket.receive(packet);
                    // Drops a reply that arrived while shutdown was under way.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    String back = new String(packet.getData(), packet.getOffset(), packet.getLength());
                    if (back.contains("")) {
                        Log.i("MyTest", e.a(e.a(data, packet.getLength())));
                        POSConnect.mainThreadExecutor.execute(() -> {
                            // The callback is read when the task runs, so a close in between makes
                            // this null and the reply is skipped.
                            final WeakReference<UdpCallback> callbackRef = udpCallback;
                            if (callbackRef != null) {
                                final UdpCallback mUDPCallback = callbackRef.get();
                                if (mUDPCallback != null) {
                                    // Gets the whole 1024-byte buffer, not just the received
                                    // length.
                                    mUDPCallback.receive(new UdpDevice(packet.getData()));
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    continue;
                }
            }
        });
        receiveThread.start();
    }

    // Closes the socket 30 seconds after the last request
    private void delayCloseSocket() {
        // Created again on demand because closeNetSocket clears it.
        if (udpHandler == null) {
            udpHandler = new Handler(Looper.getMainLooper());
        }
        // Keeps one pending close at most: requests at 0 s and 20 s close the socket at 50 s.
        if (udpRunnable != null) {
            udpHandler.removeCallbacks(udpRunnable);
        }
        udpRunnable = () -> closeNetSocket();
        udpHandler.postDelayed(udpRunnable, 30000);
    }

    public void closeNetSocket() {
        if (udpHandler != null && udpRunnable != null) {
            udpHandler.removeCallbacks(udpRunnable);
        }
        // Interrupting alone does not unblock receive; closing the socket below does.
        if (receiveThread != null && !receiveThread.isInterrupted()) {
            receiveThread.interrupt();
        }
        udpCallback = null;
        udpHandler = null;
        udpRunnable = null;
        if (socket == null) {
            return;
        }
        socket.close();
        socket = null;
    }

    public void searchNetDevice(UdpCallback callback) {
        if (POSConnect.appCtx == null) {
            throw new NullPointerException("Please call init method first");
        }
        //新建一个socket，用以发送广播，接收端口。
        try {
            if (socket == null) {
                // Created unbound so address reuse can be set before binding to port 9000 on all
                // interfaces.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                InetSocketAddress socketAddress = new InetSocketAddress(9000);
                socket.bind(socketAddress);
                receiveData();//启动接收线程
            }

            // Replaces any earlier callback, which then gets no more replies.
            udpCallback = new WeakReference<UdpCallback>(callback);
            // Sending runs off the caller's thread because Android rejects network I/O on the main
            // thread.
            POSConnect.backgroundThreadExecutor.execute(() -> {
                try {
                    String searchString = "";
                    byte[] sendByte = searchString.getBytes();
                    final InetAddress adds = InetAddress.getByName("");//定义发送地址
                    DatagramPacket sendDatagramPacket = new DatagramPacket(sendByte, sendByte.length, adds, 9000);
                    socket.send(sendDatagramPacket);//发送数据包。
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        } catch (SocketException e) {
            e.printStackTrace();
            // An unbound socket is not kept, so the next search sets it up again
            closeNetSocket();
        } finally {
            // Runs on both success and failure.
            delayCloseSocket();
        }
    }

    /**
     * Swaps the socket without closing the old one or starting a receive thread.
     */
    public void setSocket(DatagramSocket socket) {
        this.socket = socket;
    }

    /**
     * Unlike a search, this binds the socket without starting the receive thread.
     */
    public void udpNetConfig(byte[] ssid, byte[] pwd, byte[] ip, byte[] mask, boolean isDHCP) {
        final ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        try {
            if (socket == null) {
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                InetSocketAddress socketAddress = new InetSocketAddress(9000);
                socket.bind(socketAddress);
            }
            byte[] header = "".getBytes();
            // Fields are packed back to back in this order, with no length prefixes.
            byteOutStream.write(header);
            byteOutStream.write(ssid);
            byteOutStream.write(new byte[]{});
            byteOutStream.write(pwd);
            byteOutStream.write(ip);
            byteOutStream.write(mask);
            // write(int) stores only the low eight bits.
            byteOutStream.write(-116);
            byte[] isDHCPBytes = isDHCP ? new byte[]{} : new byte[]{};
            byteOutStream.write(isDHCPBytes);
            // Snapshot taken here so the background send uses fixed bytes.
            final byte[] presendByte = byteOutStream.toByteArray();
            POSConnect.backgroundThreadExecutor.execute(() -> {
                try {
                    final InetAddress adds = InetAddress.getByName("");//定义发送地址
                    DatagramPacket sendDatagramPacket = new DatagramPacket(presendByte, presendByte.length, adds, 9000);
                    socket.send(sendDatagramPacket);//发送数据包。
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            closeNetSocket();
        } finally {
            delayCloseSocket();
        }
    }

}
