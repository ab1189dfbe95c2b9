/*
 * Connects the app to its clock over classic Bluetooth. The constructor registers
 * BluetoothReceiver for discovery and pairing broadcasts. checkConnection shows a toast without an
 * adapter, asks the user to enable Bluetooth when it is off, and otherwise connects to a bonded
 * device with a matching name or starts discovery. BluetoothCreateSocketThread opens the socket
 * and hands it to manageMyConnectedSocket, which starts the listening thread. sendAction then
 * writes through that socket. cancel undoes the constructor's registration and stops the threads
 * and discovery.
 */
package ch.teltalia.plab.qlocktwomy.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import ch.teltalia.plab.qlocktwomy.Device;
import ch.teltalia.plab.qlocktwomy.MainActivity.MessageConstants;
import ch.teltalia.plab.qlocktwomy.MainActivity.ResponseType;
import ch.teltalia.plab.qlocktwomy.R;

import java.util.Date;
import java.util.Set;

public class MyBluetoothDevice extends Device {
    /**
     * Request codes for startActivityForResult and requestPermissions; the activity's result
     * callbacks receive them.
     */
    public static int REQUEST_ENABLE_BT = 10, REQUEST_ACCESS_COARSE_LOCATION = 20;
    /**
     * Registered in the constructor and unregistered in cancel; unregistering twice throws
     * IllegalArgumentException, so cancel must run only once per instance.
     */
    private BluetoothReceiver bluetoothReceiver;
    /**
     * Null until manageMyConnectedSocket sets it, so sendAction drops actions until then.
     */
    private BluetoothSocket socket;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothConnectedThread listeningThread;
    private BluetoothCreateSocketThread socketThread;
    private Handler handler;
    /**
     * Time of the previous sendAction, passed to each write to keep sends 500 ms apart; null
     * before the first send.
     */
    private Date lastCall;
    private Activity activity;

    public MyBluetoothDevice(Activity activity, Handler handler) {
        this.handler = handler;
        this.activity = activity;
        bluetoothReceiver = new BluetoothReceiver(this);
        // Returns null on hardware without Bluetooth, which checkBluetooth and cancel check for.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

        activity.registerReceiver(bluetoothReceiver, intentFilter);
        Log.d("woodtimeDebug", "Bluetooth: receiver registered");
    }

    @Override
    public void checkConnection() {
        checkBluetooth();
    }

    @Override
    public void sendAction(String action) {
        Log.d("woodtimeDebug", "Bluetooth: send action: " + action);
        // Uses a new, unstarted thread object only for its write and throttle logic. Nothing is
        // sent until manageMyConnectedSocket has set the socket.
        if (socket == null) return;
        new BluetoothConnectedThread(socket, handler, lastCall).write(action.getBytes());
        // Set after write returns, so the 500 ms gap is measured from the end of the previous
        // send.
        lastCall = new Date();
    }

    @Override
    public void cancel() {
        activity.unregisterReceiver(bluetoothReceiver);
        // Cancelling the listening thread closes the shared socket, which also makes later sends
        // fail.
        if (listeningThread != null) listeningThread.cancel();
        if (socketThread != null) socketThread.cancel();
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
        Log.d("woodtimeDebug", "Bluetooth: cancel");
    }

    public void connectWithDevice(BluetoothDevice deviceFound) {
        // Each call replaces socketThread, so cancel stops only the latest one. If several bonded
        // devices match, findDevice starts one thread for each match.
        socketThread = new BluetoothCreateSocketThread(deviceFound, this);
        socketThread.start();
    }

    /**
     * Runs on the socket thread. arg1 9 is the length of "connected", and CONNECTED is a type the
     * run loop never uses.
     */
    public void manageMyConnectedSocket(BluetoothSocket socket) {
        this.socket = socket;
        Log.d("woodtimeDebug", "Bluetooth: create listening thread");
        // Passing the current time means a write within 500 ms of connecting is delayed.
        listeningThread = new BluetoothConnectedThread(socket, handler, new Date());
        listeningThread.start();

        Message msg = handler.obtainMessage(
                MessageConstants.MESSAGE_READ, 9, ResponseType.CONNECTED,
                "connected".getBytes());
        msg.sendToTarget();
    }

    private void checkBluetooth() {
        // Without an adapter the user only sees a toast, and no connection is attempted.
        if (bluetoothAdapter == null) {
            Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.NoBluetoothAvailable, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The answer arrives in the activity under REQUEST_ENABLE_BT; this method does not
                // continue to findDevice on its own.
                activity.startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
            } else {
                findDevice();
            }
        }
    }

    private void findDevice() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        boolean isFound = false;

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice bt : pairedDevices) {
                String name = bt.getName();
                // Names are matched by case-sensitive prefix, and devices with a null name are
                // skipped.
                if (name != null && (name.startsWith("qlocktwo") || name.startsWith("woodtime") || name.startsWith("honea"))) {
                    Log.d("woodtimeDebug", "Bluetooth: Device found");
                    connectWithDevice(bt);
                    isFound = true;
                }
            }
        }
        // Discovery starts only when no bonded device matched.
        if (!isFound) {
            discoverDevice();
        }
    }

    private void discoverDevice() {
        // A discovery already in progress is stopped first, so the one started below starts fresh.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        switch (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // After a permission request, discovery is not started here.
            case PackageManager.PERMISSION_DENIED:
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_ACCESS_COARSE_LOCATION);
                break;
            case PackageManager.PERMISSION_GRANTED:
                // startDiscovery returns false when discovery cannot start; that case logs an
                // error and shows the NoGPS text.
                if (bluetoothAdapter.startDiscovery()) {
                    Log.d("woodtimeDebug", "Bluetooth: discovery started");
                } else {
                    Log.e("woodtimeDebug", "Bluetooth: discovery not started");
                    Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.NoGPS, Toast.LENGTH_LONG);
                    toast.show();
                }
        }

    }
}
