/*
 * Drives the generic printing path of BluetoothPrintModule from start to finish. A local backend
 * serves the order image, which is printed over WiFi, Bluetooth or USB into recording fakes, and
 * completion is reported through the static MainActivity.doneQ. Failed connections and undecodable
 * images are put on MainActivity.RetryPrintQueueQ, whose consumer retries them and counts attempts
 * per URL in RetryPrintOrderCountHash. Other tests cover the text-receipt bitmap from TestPrint,
 * discovery of network and USB printers, and closing the connection. Because these queues and
 * counters are static, start clears doneQ and gives every test a fresh URL.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.Layout;

import com.facebook.react.bridge.Callback;
import com.telmelor.restowner.printing.StarPrintingDataModel;
import com.telmelor.restowner.printing.TestPrint;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingUsbManager.class, Printers.BluetoothPrinterSocket.class, Printers.BluetoothPrinterDevice.class,
        Printers.UsbPrinterConnection.class})
public class GenericPrintingTest {

    private static final byte[] RESET = {0x1B, 0x40};
    private static final byte[] FEED_AND_CUT = {0x1B, 0x64, 0x05, 0x1D, 0x56, 0x00};
    private static final String MAC = "00:11:22:33:44:55";

    @Rule
    public AppHost.OrderImageBackend backend = new AppHost.OrderImageBackend();

    private BluetoothPrintModule module;
    private String imageUrl;

    @Before
    public void start() throws Exception {
        // A random query string gives each test its own URL, so log lines and retry counts keyed
        // by URL can only match the job started here.
        imageUrl = AppHost.ORDER_IMAGE_URL + "?job=" + UUID.randomUUID();
        AppHost.launch();
        module = AppHost.module("BluetoothPrintModule");
        // doneQ is static, so entries left by earlier work are dropped before this test polls it.
        MainActivity.doneQ.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The 400x200 image padded to 440 wide, at 576 dots: 261 dots high. */
    private static final byte[] ORDER_RASTER = Printers.rasterHeader(576, 261);

    @Test
    public void wifiPrintSendsThePaddedImageAndTheTestPrintItsOwnBitmap() throws Exception {
        try (Printers.NetworkPrinter printer = new Printers.NetworkPrinter()) {
            module.printImageFromUrl(imageUrl, "127.0.0.1", "WiFi", 576, 2, "Kitchen");
            // 576 dots at one bit each make 72 bytes per row. The expected length is 8 header
            // bytes, 261 rows of 72 and 2 trailing bytes: 8 + 18792 + 2 = 18802.
            assertTrue(AppHost.waitFor(() -> printer.jobs().size() == 2 && printer.jobs().get(1).length >= 8 + 72 * 261 + 2, 20000));
            for (byte[] job : printer.jobs()) {
                assertEquals(0, Printers.indexOf(job, ORDER_RASTER, 0));
                assertEquals(8 + 72 * 261 + 2, job.length);
                // the image's left 200 of 440 padded columns are black: its first dots are set
                assertEquals((byte) 0x00, job[8]);
                assertEquals((byte) 0xFF, job[8 + 10]);
            }

            // The backend rule does not serve this URL, yet a third job must still arrive starting
            // with a raster prefix; the test name attributes this bitmap to the test print.
            module.printImageFromUrl("http://restadmin.example/ConvertHTMLtoImage/images/ord4.jpg", "127.0.0.1", "WiFi", 576, 1, "Kitchen");
            assertTrue(AppHost.waitFor(() -> printer.jobs().size() == 3
                    && Printers.indexOf(printer.jobs().get(2), new byte[]{0x1D, 0x76, 0x30, 0x00, 72, 0}, 0) == 0, 15000));
        }
    }

    @Test
    public void receiptWithDashedRowsKeepsItsLastRowAndBottomMargin() {
        ArrayList<StarPrintingDataModel> rows = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            rows.add(TestPrint.dashedLine());
        }
        rows.add(new StarPrintingDataModel("TOTAL", Layout.Alignment.ALIGN_NORMAL, 22, false, false, false, true));
        Bitmap receipt = TestPrint.createBitmapFromText(rows, 576, true);

        // The last 15 pixel rows of the rendered bitmap must be pure white, so the TOTAL row ends
        // above them and the bottom margin survives the eight dashed rows.
        for (int y = receipt.getHeight() - 15; y < receipt.getHeight(); y++) {
            for (int x = 0; x < receipt.getWidth(); x++) {
                assertEquals(Color.WHITE, receipt.getPixel(x, y));
            }
        }
    }

    @Test
    public void bluetoothPrintsEachCopyThenReportsDone() throws Exception {
        module.printImageFromUrl(imageUrl, MAC, "Bluetooth", 576, 2, "Bar");

        // Blocks for up to 20 seconds for the module's completion message; a timeout returns null
        // and fails the comparison.
        assertEquals("printDone", MainActivity.doneQ.poll(20, TimeUnit.SECONDS));
        Printers.Sink socket = Printers.BluetoothPrinterSocket.connected.get(0);
        // The feed-and-cut count is polled even after printDone instead of being read once, which
        // leaves room for bytes that are still being written.
        assertTrue(AppHost.waitFor(() -> Printers.count(socket.bytes(), FEED_AND_CUT) == 2, 5000));
        byte[] sent = socket.bytes();
        assertEquals(0, Printers.indexOf(sent, RESET, 0));
        assertEquals(2, Printers.count(sent, ORDER_RASTER));
        assertEquals(2, Printers.count(sent, FEED_AND_CUT));
        assertTrue(Printers.indexOf(sent, FEED_AND_CUT, 0) > Printers.indexOf(sent, ORDER_RASTER, 0));
    }

    @Test
    public void usbPrintGoesToTheOpenedDevice() throws Exception {
        UsbDevice printer = AppHost.usbPrinter("/dev/bus/usb/001/002", 0x0FE6, 0x811E);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);

        module.printImageFromUrl(imageUrl, "VID:0x0FE6,PID:0x811E", "USB", 576, 1, "Counter");

        assertEquals("printDone", MainActivity.doneQ.poll(20, TimeUnit.SECONDS));
        Printers.Sink device = Printers.UsbPrinterConnection.claimed.get(0);
        assertTrue(AppHost.waitFor(() -> Printers.count(device.bytes(), FEED_AND_CUT) == 1, 5000));
        assertEquals(1, Printers.count(device.bytes(), ORDER_RASTER));
        // Closing does not happen with the print: the count is read now and must have risen by
        // exactly one after 8 seconds of idle time.
        int closed = Printers.UsbPrinterConnection.closed.get();
        AppHost.idle(8000);
        assertEquals(closed + 1, Printers.UsbPrinterConnection.closed.get());
    }

    @Test
    public void closedPortIsTriedFourTimesThenPrintedFromTheRetryQueue() throws Exception {
        // With the adapter disabled every connect fails. The log must show the fourth try and the
        // retry counter before Bluetooth is switched back on, and no socket may have connected by
        // then.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        module.printImageFromUrl(imageUrl, MAC, "Bluetooth", 576, 1, "Bar");

        assertTrue(AppHost.waitFor(() -> AppHost.todaysLog().contains(
                "Connect Failed printer_type: Bluetooth  try:4 orderId: " + imageUrl), 10000));
        assertTrue(AppHost.todaysLog().contains("Exception retrying count3 orderId: " + imageUrl));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(Printers.BluetoothPrinterSocket.connected.isEmpty());

        // Once Bluetooth is enabled again, the retry queue's consumer takes the job; up to 40
        // seconds are allowed for it to connect, and the log must name the retry queue as the
        // source.
        assertTrue(AppHost.waitFor(() -> !Printers.BluetoothPrinterSocket.connected.isEmpty(), 40000));
        assertTrue(AppHost.todaysLog().contains("Trying from  RetryPrintQueueQ: " + imageUrl));
        assertTrue(AppHost.waitFor(() -> Printers.count(
                Printers.BluetoothPrinterSocket.connected.get(0).bytes(), FEED_AND_CUT) == 1, 10000));
    }

    @Test
    public void retryQueuePrintsAnImageAtMostItsLimitPlusOneTimes() throws Exception {
        String lastTry = imageUrl + "&last";
        // lastTry has used exactly the limit, while imageUrl is already one past it.
        MainActivity.RetryPrintOrderCountHash.put(lastTry, MainActivity.retryPrintQCountPerOrder);
        MainActivity.RetryPrintOrderCountHash.put(imageUrl, MainActivity.retryPrintQCountPerOrder + 1);
        for (String url : new String[]{imageUrl, lastTry}) {
            MainActivity.RetryPrintQueueQ.add(new PrintAllModel(null, url, MAC, "None", 576, "", "", "", "", "",
                    576.0, "", "", "generic", 1, "Bar", null));
            // Each job is queued only after the previous one has been taken, so the two are
            // handled one at a time.
            assertTrue(AppHost.waitFor(MainActivity.RetryPrintQueueQ::isEmpty, 5000));
        }
        // An empty queue only shows the job was taken off; the pause gives the consumer time to
        // finish with it before the counts are read.
        Thread.sleep(300);

        // Both counters end at limit + 1: lastTry was counted once more from the limit, while
        // imageUrl, already past it, was not counted again.
        assertEquals(MainActivity.retryPrintQCountPerOrder + 1, (int) MainActivity.RetryPrintOrderCountHash.get(lastTry));
        assertEquals(MainActivity.retryPrintQCountPerOrder + 1, (int) MainActivity.RetryPrintOrderCountHash.get(imageUrl));
    }

    @Test
    public void imageThatDoesNotDecodePrintsNothingAndGoesToTheRetryQueue() throws Exception {
        // Bytes that are not an image, served by the backend under orders/.
        Files.write(new File(backend.folder(), "orders/broken.png").toPath(), "not an image".getBytes());
        String broken = "http://127.0.0.1:" + AppHost.BACKEND_PORT + "/orders/broken.png";
        // a retry queue that no consumer reads, so the job stays to be seen
        LinkedBlockingDeque<PrintAllModel> retryQueue = MainActivity.RetryPrintQueueQ;
        MainActivity.RetryPrintQueueQ = new LinkedBlockingDeque<>();
        try {
            module.printImageFromUrl(broken, MAC, "Bluetooth", 576, 1, "Bar");

            // A decode failure is reported as printError within 5 seconds, the job lands on the
            // swapped-in queue, and no Bluetooth socket is ever opened.
            assertEquals("printError", MainActivity.doneQ.poll(5, TimeUnit.SECONDS));
            assertTrue(AppHost.todaysLog().contains("########## image error orderId: " + broken));
            assertEquals(broken, MainActivity.RetryPrintQueueQ.peek().imageUrl);
            assertTrue(Printers.BluetoothPrinterSocket.connected.isEmpty());
        } finally {
            // Putting the original queue object back in finally holds even when an assertion above
            // fails, so later tests use it again.
            MainActivity.RetryPrintQueueQ = retryQueue;
        }
    }

    // Starts a WiFi printer scan through WifiModule and returns the resolved promise value as
    // text, failing if nothing resolves within 10 seconds.
    private static String discoverNetworkPrinters() throws Exception {
        AppHost.JsPromise ips = new AppHost.JsPromise();
        ((WifiModule) AppHost.module("WifiModule")).getPrinters(ips);
        assertTrue(AppHost.waitFor(() -> ips.value != null, 10000));
        return ips.value.toString();
    }

    @Test
    public void networkAndUsbPrintersAreFoundAndConnectionCloses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(AppHost.usbPrinter("/dev/bus/usb/001/002", 0x0FE6, 0x811E), true);
        // Unlike the printer above, this one is registered without permission, so it must not be
        // listed but should trigger a permission request shortly after.
        UsbDevice unpermitted = AppHost.usbPrinter("/dev/bus/usb/001/003", 0x04B8, 0x0E28);
        shadowOf(usbManager).addOrUpdateUsbDevice(unpermitted, false);
        // Requests made before this point, such as during launch, are dropped so only those caused
        // by the listing below count.
        AppHost.RecordingUsbManager.requested.clear();

        try (Printers.NetworkPrinter printer = new Printers.NetworkPrinter()) {
            // The fake listening on loopback is the only printer found.
            assertEquals("[127.0.0.1]", discoverNetworkPrinters());
        }

        AppHost.JsPromise usb = new AppHost.JsPromise();
        ((UsbModule) AppHost.module("UsbModule")).getUsbPrinters(usb);
        assertTrue(AppHost.waitFor(() -> usb.value != null, 10000));
        assertEquals("{\"data\":[{\"name\":\"VID:0x0FE6,PID:0x811E\",\"path\":\"/dev/bus/usb/001/002\",\"starPrinterData\":{}}],"
                + "\"brand\":\"Generic\"}", usb.value);
        // Within 0.7 seconds of listing, a permission request for the unpermitted device must have
        // been made.
        AppHost.idle(700);
        assertTrue(AppHost.RecordingUsbManager.requested.contains(unpermitted));

        // in the background, and once the printer is gone
        AppHost.react().setCurrentActivity(null);
        try (Printers.NetworkPrinter printer = new Printers.NetworkPrinter()) {
            assertEquals("[127.0.0.1]", discoverNetworkPrinters());
        }
        // With the fake closed nothing answers, so the scan resolves to an empty list.
        assertEquals("[]", discoverNetworkPrinters());

        Object[][] answer = new Object[1][];
        // The callback is called before closeConnection returns, with a null first argument and a
        // success message.
        module.closeConnection((Callback) args -> answer[0] = args);
        assertArrayEquals(new Object[]{null, "Connection closed successfully"}, answer[0]);
    }
}
