/*
 * Wraps one connected Bluetooth socket. run polls the input stream, tags each reply by its prefix,
 * and posts the stripped text to the handler as a read message. write sends bytes and waits when
 * the previous send was under 500 ms ago, then reports success or failure to the same handler.
 * cancel sets the flag that ends the poll loop and closes the socket. Both streams are fetched
 * once in the constructor, and a stream whose getter fails stays null.
 */
package ch.teltalia.plab.qlocktwomy.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ch.teltalia.plab.qlocktwomy.MainActivity.ResponseType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class BluetoothConnectedThread extends Thread {

    private final BluetoothSocket socket;
    private final InputStream inStream;
    private final OutputStream outStream;
    /**
     * Set by cancel and checked once per pass of the run loop, so the loop stops after its current
     * sleep or read at the latest.
     */
    private boolean isCancel;
    /**
     * Receive buffer, reallocated by run and read, so one read takes at most 1024 bytes.
     */
    private byte[] mmBuffer;
    private Handler handler;
    /**
     * Time of the previous send, used by write to keep sends 500 ms apart; null means no delay.
     */
    private Date lastCall;

    /**
     * Codes carried in Message.what, so the handler can tell reads, writes and error toasts apart.
     */
    private interface MessageConstants {
        int MESSAGE_READ = 0;
        int MESSAGE_WRITE = 1;
        int MESSAGE_TOAST = 2;
    }

    public BluetoothConnectedThread(BluetoothSocket socket, Handler handler, Date lastCall) {
        this.socket = socket;

        // Locals let the final stream fields be assigned exactly once even when a getter throws.
        InputStream stream = null;
        OutputStream tempOut = null;

        this.handler = handler;
        this.lastCall = lastCall;

        try {
            stream = socket.getInputStream();
        } catch (IOException e) {
            Log.e("woodtimeDebug", "Bluetooth: Error occurred when creating input stream", e);
        }
        try {
            tempOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e("woodtimeDebug", "Bluetooth: Error occurred when creating output stream", e);
        }

        inStream = stream;
        outStream = tempOut;
    }

    public void run() {
        mmBuffer = new byte[1024];
        int numBytes;
        while (!isCancel) {
            try {
                // Checking available() first lets the loop sleep instead of blocking inside read,
                // so a set cancel flag is noticed.
                if (inStream.available() > 0) {
                    // The short pause lets more of a reply arrive, so one read is more likely to
                    // hold it whole.
                    sleep(50);
                    numBytes = inStream.read(mmBuffer);
                    String text = new String(mmBuffer, 0, numBytes);
                    Log.d("woodtimeDebug", "Bluetooth: response: " + text);
                    // arg2 of the posted message is the reply's ResponseType. Anything else is
                    // UNKNOWN, with the text left unchanged.
                    int type = ResponseType.UNKNOWN;
                    if (text.contains("on_off=")) {
                        // The prefix is cut off by its length from the start, so "on_off=1"
                        // becomes "1"; this assumes the key begins the text.
                        text = text.substring(7);
                        type = ResponseType.GET_ON_OFF;
                    } else if (text.contains("color=")) {
                        // "color=" is 6 characters, so "color=255" becomes "255".
                        text = text.substring(6);
                        type = ResponseType.GET_COLOR;
                    } else {
                        Log.d("woodtimeDebug", "Bluetooth: unknown response: " + text);
                    }
                    byte[] textBytes = text.getBytes();
                    // arg1 is the byte length of the stripped text, and obj holds those bytes.
                    Message readMsg = handler.obtainMessage(
                            MessageConstants.MESSAGE_READ, textBytes.length, type,
                            textBytes);
                    readMsg.sendToTarget();
                } else sleep(100);
            } catch (Exception e) {
                Log.e("woodtimeDebug", "Bluetooth: Input stream was disconnected", e);
                break;
            }
        }
    }

    public void write(byte[] bytes) {
        try {
            // Example: previous send at 1000 ms, now 1300 ms; 1500 > 1300, so the full 500 ms is
            // slept. sleep is static, so it pauses the calling thread.
            if (lastCall != null && lastCall.getTime() + 500 > new Date().getTime()) {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            outStream.write(bytes);

            // On success the sent bytes are echoed back with both args set to -1.
            Message writtenMsg = handler.obtainMessage(
                    MessageConstants.MESSAGE_WRITE, -1, -1, bytes);
            writtenMsg.sendToTarget();
        } catch (IOException e) {
            Log.e("woodtimeDebug", "Bluetooth: Error occurred when sending data", e);

            // On failure the handler gets a toast message whose text is under the bundle key
            // "toast".
            Message writeErrorMsg =
                    handler.obtainMessage(MessageConstants.MESSAGE_TOAST);
            Bundle bundle = new Bundle();
            bundle.putString("toast",
                    "Couldn't send data to the other device");
            writeErrorMsg.setData(bundle);
            handler.sendMessage(writeErrorMsg);
        }
    }

    /**
     * Does one blocking read and posts the text as a String with arg2 -1, unlike run, which posts
     * bytes and a type. At end of stream the count is -1, the String constructor throws, and the
     * error is logged.
     */
    public void read() {
        mmBuffer = new byte[1024];
        int numBytes;
        try {
            numBytes = inStream.read(mmBuffer);
            String text = new String(mmBuffer, 0, numBytes);
            Message readMsg = handler.obtainMessage(
                    MessageConstants.MESSAGE_READ, numBytes, -1,
                    text);
            readMsg.sendToTarget();
        } catch (Exception e) {
            Log.e("woodtimeDebug", "Bluetooth: Input stream was disconnected", e);
        }
    }

    public void cancel() {
        try {
            isCancel = true;
            socket.close();
        } catch (IOException e) {
            Log.e("woodtimeDebug", "Bluetooth: Could not close the connect socket", e);
        }
    }
}
