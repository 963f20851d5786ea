/*
 * Checks that the printer name, or for USB the device's vendor id, decides which raster size and
 * trailing bytes printImageFromUrl sends over Bluetooth, WiFi or USB. A local backend rule serves
 * the order image. Shadowed Bluetooth sockets and USB connections record every byte written, and a
 * NetworkPrinter fake collects WiFi jobs. Printing finishes on other threads, so each test polls
 * with AppHost.waitFor before counting bytes. The last test makes the network printer answer
 * status queries and checks that no raster follows and the failure is logged.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Printers.BluetoothPrinterSocket.class, Printers.BluetoothPrinterDevice.class,
        Printers.UsbPrinterConnection.class})
public class EpsonAndXPrinterTest {

    private static final String MAC = "00:11:22:33:44:55";
    /** The 400x200 image padded to 440, scaled to 576 dots by EpsonPrinter. */
    private static final byte[] EPSON_RASTER = Printers.rasterHeader(576, 261);
    private static final byte[] EPSON_FEED_AND_CUT = {0x1B, 0x64, 0x01, 0x1D, 0x56, 0x42, 0x00};

    @Rule
    public AppHost.OrderImageBackend backend = new AppHost.OrderImageBackend();

    private BluetoothPrintModule module;
    private String imageUrl;

    @Before
    public void start() throws Exception {
        imageUrl = AppHost.ORDER_IMAGE_URL;
        AppHost.launch();
        module = AppHost.module("BluetoothPrintModule");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void xprinterPrintsEachCopyOverBluetooth() throws Exception {
        module.printImageFromUrl(imageUrl, MAC, "Bluetooth", 576, 2, "Printer01 Bar");

        // padded again by XPrinter to 451 wide, printed 590 dots wide: 261 high
        byte[] raster = Printers.rasterHeader(590, 261);
        // Waits until the first captured socket has received the four-byte ending twice, once per
        // copy, before the other counts are taken.
        assertTrue(AppHost.waitFor(() -> !Printers.BluetoothPrinterSocket.connected.isEmpty()
                && Printers.count(Printers.BluetoothPrinterSocket.connected.get(0).bytes(), new byte[]{0x1D, 0x56, 0x42, 0x01}) == 2, 20000));
        byte[] sent = Printers.BluetoothPrinterSocket.connected.get(0).bytes();
        assertEquals(2, Printers.count(sent, raster));
        // The same eight-byte prefix must appear once per copy, so each copy is sent as a complete
        // job of its own.
        assertEquals(2, Printers.count(sent, new byte[]{0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1D, 0x76, 0x30}));
    }

    @Test
    public void epsonPrintsOverWifiAndBluetooth() throws Exception {
        // The fake network printer is closed at the end of this block, before the Bluetooth half
        // of the test runs.
        try (Printers.NetworkPrinter printer = new Printers.NetworkPrinter()) {
            module.printImageFromUrl(imageUrl, "127.0.0.1", "WiFi", 576, 2, "TM-m30 Kitchen");
            // Two copies over WiFi arrive as two separate jobs; the second must already hold its
            // feed-and-cut bytes before each job is checked for exactly one raster.
            assertTrue(AppHost.waitFor(() -> printer.jobs().size() == 2
                    && Printers.count(printer.jobs().get(1), EPSON_FEED_AND_CUT) == 1, 20000));
            for (byte[] copy : printer.jobs()) {
                assertEquals(1, Printers.count(copy, EPSON_RASTER));
            }
        }

        module.printImageFromUrl(imageUrl, MAC, "Bluetooth", 576, 1, "EPSON Bar");
        assertTrue(AppHost.waitFor(() -> !Printers.BluetoothPrinterSocket.connected.isEmpty()
                && Printers.count(Printers.BluetoothPrinterSocket.connected.get(0).bytes(), EPSON_FEED_AND_CUT) == 1, 20000));
        assertEquals(1, Printers.count(Printers.BluetoothPrinterSocket.connected.get(0).bytes(), EPSON_RASTER));
    }

    @Test
    public void usbPrinterWithEpsonVendorIdGoesToEpsonOverUsb() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Registered with permission already granted, so the module can open the device without
        // asking.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(AppHost.usbPrinter("/dev/bus/usb/001/004", 0x04B8, 0x0E28), true);

        // The USB target is given as vendor and product ids rather than a device path.
        module.printImageFromUrl(imageUrl, "VID:0x04B8,PID:0x0E28", "USB", 576, 1, "Counter");

        assertTrue(AppHost.waitFor(() -> !Printers.UsbPrinterConnection.claimed.isEmpty()
                && Printers.count(Printers.UsbPrinterConnection.claimed.get(0).bytes(), EPSON_FEED_AND_CUT) == 1, 20000));
        assertEquals(1, Printers.count(Printers.UsbPrinterConnection.claimed.get(0).bytes(), EPSON_RASTER));
    }

    @Test
    public void epsonPrinterThatIsOfflineOrSilentGetsNothingAndTheFailureIsLogged() throws Exception {
        // The fake answers status queries with the single byte given here. After the first round
        // it is replaced by an empty reply, so the loop covers two failures, expecting status 8
        // and then 1.
        try (Printers.NetworkPrinter printer = new Printers.NetworkPrinter(new byte[]{0x1A})) {
            for (int expectedStatus : new int[]{8, 1}) {
                module.printImageFromUrl(imageUrl, "127.0.0.1", "WiFi", 576, 1, "TM-m30 Kitchen");
                assertTrue(AppHost.waitFor(() -> ShadowLog.getLogsForTag("EpsonPrinter Log").stream()
                        .anyMatch(log -> log.msg.startsWith("Attempt 1 failed. PrinterStatus=" + expectedStatus + ",")), 20000));
                assertTrue(AppHost.waitFor(() -> AppHost.todaysLog().contains(
                        "########## printer error  Print failed. PrinterStatus=" + expectedStatus + ","), 5000));
                printer.status = new byte[0];
            }
            // One job per attempt reaches the fake, yet none of them contains the raster, so only
            // the status exchange took place.
            assertEquals(2, printer.jobs().size());
            for (byte[] job : printer.jobs()) {
                assertEquals(-1, Printers.indexOf(job, EPSON_RASTER, 0));
            }
        }
    }
}
