package com.lorvolin.mppower.PTDeviceService;

/** What DeviceListActivity asks of the bound BluetoothDevicesService. */
interface IService {
    void startConnection(String address);
}
