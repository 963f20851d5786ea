/*
 * Pairs a device id with an order number in a mutable bean. No field is checked, so null values
 * pass through unchanged to whatever serializes it.
 */
package com.telmelor.restowner.api;

public class NotifyToServerModel {
    String DeviceId;
    String OrderNumber;

    public NotifyToServerModel(String DeviceId, String OrderNumber) {
        this.DeviceId = DeviceId;
        this.OrderNumber = OrderNumber;
    }


    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.DeviceId = deviceId;
    }

    public String getOrderNumber() {
        return OrderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.OrderNumber = orderNumber;
    }
}
