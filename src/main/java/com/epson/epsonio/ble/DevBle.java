/*
 * Discovers Bluetooth Low Energy devices through static state shared by a start, poll and stop
 * sequence. start checks its arguments, clears the shared device list, obtains and checks the
 * Bluetooth adapter, optionally seeds the list with bonded LE or dual-mode devices, and begins a
 * filtered scan whose callback appends each newly seen device. getResult copies the accumulated
 * list, optionally keeping only names Finder.isEpson accepts, and stop ends the scan and releases
 * the adapter. mIsFinding enforces the order: start fails while a search runs, and getResult and
 * stop fail unless one does. Logging goes through a reflectively looked-up method and silently
 * does nothing when that lookup failed.
 */
package com.epson.epsonio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.EpsonIoException;
import com.epson.epsonio.Finder;
import com.epson.epsonio.bluetooth.AdapterHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Low Energy device Find processing class
 */
public class DevBle {
    static{
        //log output class method get
        try{
            // A NoClassDefFoundError here is swallowed so the class still loads; outputLogInfo
            // then does nothing.
            initializeOutputLogFunctions();
        }catch(NoClassDefFoundError e){
            //ignore
        }
    }

    /**
     * Flag
     */
    public static final int FALSE = 0;
    public static final int TRUE  = 1;

    /**
     * Touched by start, getResult and the scan callback; getResult and the callback lock on the
     * list itself while reading or appending.
     */
    private static ArrayList<DeviceInfo> mDeviceInfoList = new ArrayList<DeviceInfo>();
    /**
     * Cached across calls; each failure path after it is obtained, and stop, set it back to null
     * so the next start looks it up again.
     */
    private static BluetoothAdapter mAdapter = null;
    private static BluetoothLeScanner mBluetoothLeScanner = null;
    private static Context mContext = null;
    /**
     * True from a successful start until stop; guards the call order of the three public entry
     * points.
     */
    private static boolean mIsFinding = false;

    /**
     * Constructor
     */
    public DevBle() {

    }

    /**
     * Start of Search function
     *
     * @param context Context
     * @param connectionType Type of connection when searching for devices
     * @param option Option information
     * @param paired Option(Paired device only)
     * @return Start processing result ( 0 : SUCCESS, 1 : ERROR_PARAM, 5 :  ERROR_PROCESSING, 6 :  ERROR_ILLEGAL,  255 : ERROR_SYSTEM)
     */
    public static final int start(Context context, int connectionType, String option, int paired) {

        // A second start while a search runs is rejected with 6 before any argument is checked.
        if(true == mIsFinding) {
            outputLogInfo();
            return 6;
        }

        // Only connection type 260 is accepted; the same value is stamped on every DeviceInfo this
        // class creates.
        if(260 != connectionType) {
            //ConnectionType is invalid.
            outputLogInfo();
            return 1;
        }

        // Any non-null option is rejected.
        if(null != option) {
            //Option is invalid.
            outputLogInfo();
            return 1;
        }

        if(FALSE != paired && TRUE != paired) {
            //Paired is invalid.
            outputLogInfo();
            return 1;
        }

        if(null == context){
            //Context is invalid.
            outputLogInfo();
            return 1;
        }

        synchronized(mDeviceInfoList){
            // Results of the previous search stay in the list after stop and are discarded only
            // here.
            mDeviceInfoList.clear();
        }

        mContext = context;

        if (null == mAdapter) {

            AdapterHandler handler = new AdapterHandler();

            // When called from a thread other than the handler's looper thread
            if(handler.getLooper().getThread().getId() != Thread.currentThread().getId()){
                try {
                    // An EpsonIoException from AdapterHandler has its status returned unchanged as
                    // this method's result.
                    mAdapter = handler.getAdapter(mContext);
                } catch(EpsonIoException ex){
                    outputLogInfo(ex);
                    return ex.getStatus();
                }
            }else{
                // On the handler's own looper thread the adapter is read directly from the system
                // BluetoothManager instead.
                BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    //BluetoothManager is invalid.
                    outputLogInfo();
                    return 255;
                }
                mAdapter = bluetoothManager.getAdapter();
            }
        }

        if (null == mAdapter) {
            //Can not get BluetoothAdapter.
            outputLogInfo();
            return 255;
        }

        try{
            //Check the Bluetooth function is enable.
            if (!mAdapter.isEnabled()) {
                outputLogInfo("Bluetooth Setting OFF");
                // Every failure from here on clears the cached adapter and leaves mIsFinding
                // false, so the caller may call start again.
                mAdapter = null;
                return 6;
            }
        }catch(Exception ex){
            outputLogInfo(ex);
            mAdapter = null;
            return 6;
        }

        // With paired set, bonded devices are listed at once, before any scan result arrives.
        if (TRUE == paired) {
            Set<BluetoothDevice> pairedDevices;
            try{
                pairedDevices = mAdapter.getBondedDevices();
            }catch(Exception ex) {
                outputLogInfo(ex);
                mAdapter = null;
                return 6;
            }

            if (null != pairedDevices && 0 < pairedDevices.size()) {
                String printerName;

                for (BluetoothDevice device : pairedDevices) {
                    try {
                        int deviceType = device.getType();
                        // Bonded devices whose type is neither LE nor dual-mode are skipped.
                        if (deviceType != BluetoothDevice.DEVICE_TYPE_LE &&
                                deviceType != BluetoothDevice.DEVICE_TYPE_DUAL) {
                            continue;
                        }
                        printerName = device.getName();
                        if (printerName == null) {
                            printerName = "";
                        }
                        // The device address goes in the third argument, which the scan callback
                        // reads back via getDeviceName to avoid adding the same device twice.
                        DeviceInfo info = new DeviceInfo(260,
                                printerName, device.getAddress(), "", "");
                        mDeviceInfoList.add(info);
                    }catch(Exception ex){
                        outputLogInfo(ex);
                    }
                }
            }
        }

        try {
            mBluetoothLeScanner = mAdapter.getBluetoothLeScanner();
            if(null == mBluetoothLeScanner){
                // Without an LE scanner the search still succeeds when paired is set, returning
                // just the bonded devices; stop then has no scan to end because
                // mBluetoothLeScanner is null.
                if(paired == TRUE) {
                    mIsFinding = true;
                    return 0;
                }
                //BluetoothLeScanner is invalid.
                outputLogInfo();
                mAdapter = null;
                return 6;
            }
            // Results arrive later through mScanCallback, which keeps filling mDeviceInfoList
            // until stop.
            mBluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), mScanCallback);
        }catch(Exception ex){
            outputLogInfo(ex);
            mAdapter = null;
            return 6;
        }

        mIsFinding = true;

        return 0;
    }

    /**
     * Get Finding result information function
     *
     * @param status Status information
     * @param callBack CallBack information
     * @return Get processing result ( DeviceInfo[] : SUCCESS, null : ERROR_PARAM, 5 :  ERROR_PROCESSING, 6 :  ERROR_ILLEGAL,  255 : ERROR_SYSTEM)
     */
    public static final DeviceInfo[] getResult(int[] status, int callBack) {

        if (status == null || 0 == status.length) {
            //Status is invalid.
            outputLogInfo();
            return null;
        }
        // Preset to 255, then overwritten with 6 when no search runs, 0 on success or 5 when
        // copying throws.
        status[0] = 255;

        if (!mIsFinding) {
            //Status is invalid.
            status[0] = 6;
            outputLogInfo();
            return null;
        }

        DeviceInfo[] deviceInfoList = null;

        try {
            synchronized(mDeviceInfoList){
                // An empty list returns null with status 0, so callers must check status rather
                // than the array to tell an error from no devices.
                if (0 < mDeviceInfoList.size()) {
                    List<DeviceInfo> deviceInfo = new ArrayList<DeviceInfo>();
                    DeviceInfo info;

                    for( int i = 0; i < mDeviceInfoList.size(); i++ ){
                        info = mDeviceInfoList.get(i);
                        boolean isMatched = true;
                        // Callback values -2 and 1 keep only names Finder.isEpson accepts; any
                        // other value returns every found device.
                        if(callBack == -2 ||
                                callBack == 1) {
                            if (!Finder.isEpson(info.getPrinterName())) {
                                isMatched = false;
                            }
                        }
                        if (isMatched) {
                            // Each entry is copied into a new DeviceInfo with the last two fields
                            // empty, so the caller never holds the objects stored in
                            // mDeviceInfoList.
                            deviceInfo.add(new DeviceInfo(info.getDeviceType(), info.getPrinterName(), info.getDeviceName(), "", ""));
                        }
                    }

                    deviceInfoList = deviceInfo.toArray(new DeviceInfo[deviceInfo.size()]);
                }
            }
            status[0] = 0;
        }catch (Exception ex) {
            outputLogInfo(ex);
            status[0] = 5;
        }

        return deviceInfoList;
    }

    /**
     * End of find function
     *
     * @return Stop processing result ( 0 : SUCCESS, 6 :  ERROR_ILLEGAL, 255 : ERROR_SYSTEM)
     */
    public static final int stop(){
        if (!mIsFinding) {
            //Status is invalid.
            outputLogInfo();
            return 6;
        }
        // Cleared before stopping the scan, so even when stopScan throws the search counts as
        // ended and start may be called again.
        mIsFinding = false;

        try {
            if(mBluetoothLeScanner != null) {
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
        }catch(Exception ex) {
            outputLogInfo(ex);
            mAdapter = null;
            return 255;
        }

        // Releasing the adapter makes the next start fetch it again.
        mAdapter = null;

        return 0;
    }

    /**
     * Appends each device seen for the first time; the lock on mDeviceInfoList keeps this
     * consistent with getResult copying the list.
     */
    private static ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result != null) {
                ScanRecord record = result.getScanRecord();
                if (record != null) {
                    BluetoothDevice device = result.getDevice();
                    synchronized(mDeviceInfoList){
                        Boolean alreadyResult = false;
                        for(DeviceInfo info : mDeviceInfoList) {
                            // Duplicates are found by a case-insensitive match of the address
                            // against each stored entry, which also covers bonded devices added by
                            // start.
                            if(info.getDeviceName().equalsIgnoreCase(device.getAddress())) {
                                alreadyResult = true;
                                break;
                            }
                        }
                        if(!alreadyResult) {
                            String printerName;
                            try {
                                // If reading the advertised name throws, this result is dropped,
                                // and a later advertisement from the same device may still add it.
                                printerName = record.getDeviceName();
                            }catch(Exception ex) {
                                outputLogInfo(ex);
                                return;
                            }
                            if(printerName == null) {
                                printerName = "";
                            }
                            DeviceInfo info = new DeviceInfo(260, printerName, device.getAddress(), "", "");
                            mDeviceInfoList.add(info);
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged, not added to the list.
            outputLogInfo();
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan failure is only logged; start has already returned success, so the search
            // stays active with whatever the list holds.
            outputLogInfo();
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Builds one filter per UUID in UuidDefinitions.epsonChipUuidList; a result matching any one
     * filter is reported.
     */
    private static List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        ScanFilter.Builder builder;

        List<UUID> uuidList = UuidDefinitions.epsonChipUuidList;
        for(UUID uuid : uuidList) {
            builder = new ScanFilter.Builder();
            builder.setServiceUuid(new ParcelUuid(uuid));
            scanFilters.add(builder.build());
        }

        return scanFilters;
    }

    private static ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Balanced mode trades scan latency against power use.
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        return builder.build();
    }

    // No initializers here: the static block above has already set these
    protected static Class<?> mClassOutputLog;
    protected static Method   mOutputLogInfoMethod;

    /**
     * Looks up outputLogInfo(long, Object[]) on com.epson.epos2.OutputLog; on any failure
     * mOutputLogInfoMethod stays null and only the stack trace is printed.
     */
    protected static void initializeOutputLogFunctions(){
        try{
            mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
            mOutputLogInfoMethod = mClassOutputLog.getDeclaredMethod("outputLogInfo",
                    new Class[]{long.class, Object[].class});
            mOutputLogInfoMethod.setAccessible( true );
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The whole varargs array is passed as the second argument, and Method.invoke widens the int 0
     * to the long parameter; any exception, including the NullPointerException when the lookup
     * failed, is swallowed.
     */
    protected static void outputLogInfo(Object ... obj){
        try{
            mOutputLogInfoMethod.invoke(mClassOutputLog, 0, obj);
        }catch(Exception ex){
            //ignore
        }
    }

}
