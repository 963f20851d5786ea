/*
 * Exercises the Star printer code against Robolectric's Bluetooth and USB stacks in three tests.
 * It lists printers from paired and attached devices, prints an order image a given number of
 * times as raster data, and reports a port that cannot be opened. Setup launches the app and pairs
 * a Star-named device alongside a headset. Bluetooth sockets the app opens are captured by the
 * shadows in Printers, whose static connected list the tests inspect.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;

import com.telmelor.restowner.printing.Communication;
import com.telmelor.restowner.printing.ModelCapability;
import com.telmelor.restowner.printing.PrinterFunctions;
import com.telmelor.restowner.printing.PrinterStar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Printers.BluetoothPrinterSocket.class, Printers.BluetoothPrinterDevice.class})
public class StarPrintingTest {

    @Rule
    public AppHost.OrderImageBackend backend = new AppHost.OrderImageBackend();

    private File image;
    private String imageUrl;

    /** A Star printer (a Star Micronics MAC) and a headset, paired. */
    static void pairStarPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        // The listing test expects only this device back, so the paired headset checks that other
        // bonded devices are left out.
        BluetoothDevice star = adapter.getRemoteDevice("00:11:62:00:00:01");
        shadowOf(star).setName("TSP143IIIBI");
        bonded.add(star);
        BluetoothDevice headset = adapter.getRemoteDevice("00:22:33:44:55:66");
        shadowOf(headset).setName("Headset");
        bonded.add(headset);
        // Static so that PrintQueueTest can pair the same printer for its Star order.
        shadowOf(adapter).setBondedDevices(bonded);
    }

    @Before
    public void start() throws Exception {
        image = backend.image();
        imageUrl = AppHost.ORDER_IMAGE_URL;
        AppHost.launch();
        pairStarPrinter();
    }

    @Test
    public void starPrintersAreListedFromPairedAndUsbDevices() throws Exception {
        StarPrinterModule module = AppHost.module("StarPrinterModule");
        AppHost.JsPromise bluetooth = new AppHost.JsPromise();
        // The "BT:" prefix asks for Bluetooth printers; the promise's value is the JSON string
        // compared below.
        module.getStarPrintersList("BT:", bluetooth);
        assertTrue(AppHost.waitFor(() -> bluetooth.value != null, 10000));
        // The port name comes back as "BT:" plus the device name, with model index "2" and paper
        // size "100" for this printer.
        assertEquals("{\"data\":[{\"name\":\"BT:TSP143IIIBI\",\"path\":\"\",\"starPrinterData\":{\"mModelIndex\":\"2\","
                + "\"mPortName\":\"BT:TSP143IIIBI\",\"mPortSettings\":\"\",\"mMacAddress\":\"00:11:62:00:00:01\","
                + "\"mModelName\":\"\",\"mCashDrawerOpenActiveHigh\":\"false\",\"mPaperSize\":\"100\"}}],\"brand\":\"Star\"}",
                bluetooth.value);

        Context app = RuntimeEnvironment.getApplication();
        // Attaches a USB device with the given bus path and ids, so the "USB:" listing has a
        // printer to find; its port name is expected to use the device's serial.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(AppHost.usbPrinter("/dev/bus/usb/001/005", 0x0519, 0x0003), true);
        AppHost.JsPromise usb = new AppHost.JsPromise();
        module.getStarPrintersList("USB:", usb);
        assertTrue(AppHost.waitFor(() -> usb.value != null, 10000));
        assertTrue(usb.value.toString().contains("\"mPortName\":\"USB:SN:serial\""));
    }

    @Test
    public void starImageIsPrintedCountTimesAsStarIoExtRaster() throws Exception {
        StarPrintingImageModule module = AppHost.module("StarPrintingImageModule");
        // Count 2: one Bluetooth connection per copy is expected, so the test looks for two
        // connections that each hold the raster once.
        module.printStarImage("Bluetooth", "false", "00:11:62:00:00:01", "2", "", 576.0, "BT:TSP143IIIBI", "",
                imageUrl, 2);

        // Rebuilds the expected bytes as the module is expected to build them: decode the served
        // image, pad it (0, 30), then raster it for model index 2's emulation at width 576. A
        // change to the padding or the width changes these bytes.
        Bitmap padded = PrinterStar.addPaddingToBitmap(BitmapFactory.decodeStream(
                new ByteArrayInputStream(Files.readAllBytes(image.toPath()))), 0, 30);
        byte[] raster = PrinterFunctions.createRasterData(ModelCapability.getEmulation(2), padded, 576, false);
        assertTrue(AppHost.waitFor(() -> Printers.BluetoothPrinterSocket.connected.size() == 2
                && Printers.count(Printers.BluetoothPrinterSocket.connected.get(1).bytes(), raster) == 1, 30000));
        assertEquals(1, Printers.count(Printers.BluetoothPrinterSocket.connected.get(0).bytes(), raster));
    }

    @Test
    public void portThatCannotOpenIsReportedAsErrorOpenPort() throws Exception {
        Communication.CommunicationResult[] result = new Communication.CommunicationResult[1];
        // This address is not among the devices bonded by pairStarPrinter. Both timeouts are 3000
        // ms. The result comes through the callback into a one-element array, because the lambda
        // needs an effectively final target.
        Communication.sendCommands(new Object(), new byte[]{0x41}, "BT:00:11:62:00:00:09", "", 3000, 3000,
                RuntimeEnvironment.getApplication(), r -> result[0] = r);

        assertTrue(AppHost.waitFor(() -> result[0] != null, 10000));
        assertEquals(Communication.Result.ErrorOpenPort, result[0].getResult());
        // Opening fails before any connect, so no shadow socket records a connection.
        assertTrue(Printers.BluetoothPrinterSocket.connected.isEmpty());
    }
}
