/*
 * Checks how PrintAllOrdersModule.getAllOrders routes an order image by brand, under Robolectric
 * with the Bluetooth socket and device shadows from Printers. "generic" orders go out over
 * Bluetooth, one after another. A "star" order reaches the paired Star printer. Each test launches
 * the app with Bluetooth enabled and calls the module. It then waits on the bytes that the shadow
 * sockets captured in the static BluetoothPrinterSocket.connected list, and checks the day's log
 * for the order of events.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Printers.BluetoothPrinterSocket.class, Printers.BluetoothPrinterDevice.class})
public class PrintQueueTest {

    // Byte sequence that each printed generic order is expected to contain once; counting it in a
    // connection's bytes gives the number of orders that connection printed.
    private static final byte[] FEED_AND_CUT = {0x1B, 0x64, 0x05, 0x1D, 0x56, 0x00};

    @Rule
    public AppHost.OrderImageBackend backend = new AppHost.OrderImageBackend();

    private String imageUrl;

    @Before
    public void start() throws Exception {
        imageUrl = AppHost.ORDER_IMAGE_URL;
        AppHost.launch();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void genericOrdersArePrintedOneAfterAnotherThroughBluetoothPrintModule() throws Exception {
        PrintAllOrdersModule orders = AppHost.module("PrintAllOrdersModule");
        // The query suffix makes a second, distinct order id from the same served image, so the
        // two orders' log lines can be told apart.
        String second = imageUrl + "?second";
        orders.getAllOrders(imageUrl, "00:11:22:33:44:55", "Bluetooth", 576, "", "", "", "", "", 576.0, "", "", "generic", 1.0, "Bar");
        orders.getAllOrders(second, "00:11:22:33:44:55", "Bluetooth", 576, "", "", "", "", "", 576.0, "", "", "generic", 1.0, "Bar");

        // Two connections, each holding exactly one feed-and-cut, mean each order was printed on a
        // connection of its own.
        assertTrue(AppHost.waitFor(() -> Printers.BluetoothPrinterSocket.connected.size() == 2
                && Printers.count(Printers.BluetoothPrinterSocket.connected.get(1).bytes(), FEED_AND_CUT) == 1, 30000));
        assertEquals(1, Printers.count(Printers.BluetoothPrinterSocket.connected.get(0).bytes(), FEED_AND_CUT));
        String log = AppHost.todaysLog();
        // The first order's success line must appear before the second order is pulled from the
        // queue, which proves the two are printed in sequence and not at once.
        int firstPrinted = log.indexOf("RESULT_Bold_1: true printer_type: Bluetooth  try:1 orderId: " + imageUrl + "\n");
        assertTrue(firstPrinted > 0);
        assertTrue(firstPrinted < log.indexOf("pulled from in bluetoothPrintQueueQ : " + second));
    }

    @Test
    public void ordersOfAnyOtherBrandArePrintedThroughStarPrintingImageModule() throws Exception {
        StarPrintingTest.pairStarPrinter();
        PrintAllOrdersModule orders = AppHost.module("PrintAllOrdersModule");
        // Brand "star" with port "BT:TSP143IIIBI", the paired MAC and model index "2", while the
        // generic printer address is left empty.
        orders.getAllOrders(imageUrl, "", "Bluetooth", 576, "TSP143IIIBI", "false", "00:11:62:00:00:01", "2", "", 576.0,
                "BT:TSP143IIIBI", "", "star", 1.0, "");

        assertTrue(AppHost.waitFor(() -> Printers.BluetoothPrinterSocket.connected.size() == 1
                && Printers.count(Printers.BluetoothPrinterSocket.connected.get(0).bytes(), new byte[]{0x1B, 0x2A, 0x72, 0x42}) > 0, 30000));
        assertTrue(AppHost.todaysLog().contains("########## Sent for star print " + imageUrl));
    }
}
