// Stand-in for the zj Bluetooth SDK's BluetoothService: only the type, for the unused field of
// BluetoothPrintModule.
package com.zj.btsdk;

public class BluetoothService {
}
