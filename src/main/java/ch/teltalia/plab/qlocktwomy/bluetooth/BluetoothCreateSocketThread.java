/*
 * Opens an RFCOMM client connection to one device on a worker thread and hands the connected
 * socket to MyBluetoothDevice. The constructor only creates the socket; run blocks in connect, and
 * cancel closes the socket from another thread to abort it.
 */
package ch.teltalia.plab.qlocktwomy.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothCreateSocketThread extends Thread {
    private final BluetoothSocket socket;
    private final MyBluetoothDevice myBluetoothDevice;

    public BluetoothCreateSocketThread(BluetoothDevice device, MyBluetoothDevice myBluetoothDevice) {
        BluetoothSocket tmp = null;
        this.myBluetoothDevice = myBluetoothDevice;
        try {
            // Standard Serial Port Profile UUID. If creation fails, socket stays null, and run and
            // cancel do nothing.
            tmp = device
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (IOException e) {
            Log.e("woodtimeDebug", "Bluetooth: Socket's create() method failed", e);
        }
        socket = tmp;
    }

    public void run() {
        if (socket == null) return;
        // Discovery is stopped first, since an ongoing scan slows connecting.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        try {
            socket.connect();
            Log.d("woodtimeDebug", "Bluetooth: socket connected");
            // Runs on this worker thread, not the UI thread.
            myBluetoothDevice.manageMyConnectedSocket(socket);
        } catch (IOException connectException) {
            try {
                // A failed connect just closes the socket; nothing is reported and no retry
                // follows.
                socket.close();
            } catch (IOException closeException) {
                Log.e("woodtimeDebug", "Bluetooth: Could not close the client socket", closeException);
            }
        }
    }

    public void cancel() {
        if (socket == null) return;
        try {
            // Closing makes a blocked connect in run throw, so run ends through its catch.
            socket.close();
        } catch (IOException e) {
            Log.e("qlocktwoDebug", "Bluetooth: Could not close the client socket", e);
        }
    }
}
