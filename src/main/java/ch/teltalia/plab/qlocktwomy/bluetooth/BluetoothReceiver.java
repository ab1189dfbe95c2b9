/*
 * Receives Bluetooth discovery broadcasts and asks MyBluetoothDevice to connect to each newly
 * found device whose name starts with "qlocktwo" or "honea".
 */
package ch.teltalia.plab.qlocktwomy.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Devices already seen in the current scan; cleared when discovery starts, so each device is
     * acted on once per scan.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    MyBluetoothDevice device;

    public BluetoothReceiver(MyBluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Of the four actions MyBluetoothDevice registers, only device-found and discovery-started
        // are acted on; the rest are just logged.
        String action = intent.getAction();
        Log.d("woodtimeDebug", "receiver: " + action);
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice deviceFound = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (!deviceList.contains(deviceFound)) {
                deviceList.add(deviceFound);
                String name = deviceFound.getName();
                Log.d("woodtimeDebug", "Bluetooth: device found");
                // Unlike the bonded-device search, the "woodtime" prefix is not matched here;
                // unnamed devices are skipped.
                if (name != null && (name.startsWith("qlocktwo") || name.startsWith("honea"))) device.connectWithDevice(deviceFound);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            deviceList.clear();
        }
    }
}
