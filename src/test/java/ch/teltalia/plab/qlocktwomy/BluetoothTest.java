/*
 * Drives MainActivity against Robolectric's Bluetooth adapter and one shadow device. The test
 * reads the app's commands off that device's RFCOMM socket through written() and feeds it replies
 * with answer(), while eventually() idles the main looper until the screen catches up. Every test
 * starts the activity through start(), which keeps the controller so the test can pause and resume
 * it as a return from the settings would.
 */
package ch.teltalia.plab.qlocktwomy;

import static ch.teltalia.plab.qlocktwomy.Eventually.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import ch.teltalia.plab.qlocktwomy.bluetooth.BluetoothReceiver;
import ch.teltalia.plab.qlocktwomy.bluetooth.MyBluetoothDevice;
import clock.StandInClock;

/**
 * The main screen over Bluetooth, Robolectric's Bluetooth shadows standing in for the radio and the
 * test answering for the clock on the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadowed default adapter: radioOn switches it on before every test, and tests
     * turn it off or change its bonded set through shadowOf.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice clock = device("00:11:22:33:44:55", "qlocktwo-kitchen");
    private BluetoothSocket socket;
    /**
     * Holds everything read from the socket so far, because reading the shadow's output sink
     * consumes the bytes. Commands come without separators, so after the two start-up queries it
     * reads "get_colorget_on_off".
     */
    private final StringBuilder written = new StringBuilder();
    private ActivityController<MainActivity> controller;

    /** startDiscovery fails, as it does on a phone whose location is off. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowAdapterWithoutDiscovery extends ShadowBluetoothAdapter
    {
        /**
         * Returning false means discovery never begins, and noGpsToastWhenDiscoveryCannotStart
         * expects the app to answer that with its NoGPS toast.
         */
        @Implementation
        protected boolean startDiscovery()
        {
            return false;
        }
    }

    @Before
    public void radioOn() throws IOException
    {
        shadowOf(adapter).setEnabled(true);
        // Uses the well-known Serial Port Profile UUID. The app's commands are read from this
        // socket's shadow streams, and replies are fed into them.
        socket = clock.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private static BluetoothDevice device(String address, String name)
    {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private MainActivity start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private String written()
    {
        try
        {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            // available() sizes the buffer to what is waiting now; with nothing waiting, zero
            // bytes are read and nothing is appended.
            byte[] bytes = new byte[sink.available()];
            written.append(new String(bytes, 0, sink.read(bytes, 0, bytes.length), StandardCharsets.US_ASCII));
            return written.toString();
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    private void answer(String reply) throws IOException
    {
        // Bytes written to the input feeder are what the app reads from the socket; the flush
        // passes them on at once.
        shadowOf(socket).getInputStreamFeeder().write(reply.getBytes(StandardCharsets.US_ASCII));
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    private MainActivity connectToBondedClock() throws IOException
    {
        shadowOf(adapter).setBondedDevices(Set.of(clock));
        MainActivity activity = start();
        eventually(() -> written().equals("get_colorget_on_off"));
        // The second reply is fed only once the blue box shows 30, so the colour reply has been
        // handled before on_off=0 follows. The loading view hiding marks the end of the exchange.
        answer("color=10;20;30;");
        eventually(() -> ((EditText) activity.findViewById(R.id.tbB)).getText().toString().equals("30"));
        answer("on_off=0");
        eventually(() -> activity.findViewById(R.id.viewLoading).getVisibility() == View.INVISIBLE);
        return activity;
    }

    /** The menu as the action bar shows it. */
    private static void openSettings(MainActivity activity)
    {
        // The action bar is a Toolbar under appcompat's action_bar id; performIdentifierAction
        // runs the settings item as a tap on it would.
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.menuSettings, 0);
    }

    private void find(BluetoothDevice device)
    {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void connectsToBondedClockAndDrivesIt() throws IOException
    {
        MainActivity activity = connectToBondedClock();

        // After the exchange the socket is connected and the Connected toast is shown. The boxes
        // hold 10 and 20 from the colour reply, and on_off=0 leaves the switch off.
        assertTrue(socket.isConnected());
        assertEquals(activity.getString(R.string.QlocktwoConnected), ShadowToast.getTextOfLatestToast());
        assertEquals("10", ((EditText) activity.findViewById(R.id.tbR)).getText().toString());
        assertEquals("20", ((EditText) activity.findViewById(R.id.tbG)).getText().toString());
        assertFalse(((Switch) activity.findViewById(R.id.cbOnOff)).isChecked());

        activity.findViewById(R.id.ivRed).performClick();
        // Colour parts go out three digits wide, so red 255, 0, 0 is sent as 255;000;000. endsWith
        // allows for the queries already in the history.
        eventually(() -> written().endsWith("set_color=255;000;000"));
    }

    @Test
    public void missingOrSwitchedOffBluetooth() throws IOException
    {
        // With Bluetooth unsupported, start only toasts NoBluetoothAvailable, and a pause and
        // resume afterwards must still pass.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.NoBluetoothAvailable), ShadowToast.getTextOfLatestToast());
        controller.pause().resume(); // as on the way back from the settings
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        shadowOf(adapter).setEnabled(false);
        ShadowActivity shadow = shadowOf(start());
        // With the radio off, the activity asks for it to be switched on with
        // ACTION_REQUEST_ENABLE under REQUEST_ENABLE_BT; a refusal gets a long toast.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(MyBluetoothDevice.REQUEST_ENABLE_BT, request.requestCode);

        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // Once the radio is on and the clock bonded, accepting the request leads on to the clock
        // being queried.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(clock));
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        eventually(() -> written().equals("get_colorget_on_off"));
    }

    @Test
    public void searchesWhenNoClockIsBonded()
    {
        // The only bonded device is not taken for a clock, so the app turns to a search, which
        // first needs coarse location.
        shadowOf(adapter).setBondedDevices(Set.of(device("66:55:44:33:22:11", "phone")));

        ShadowActivity shadow = shadowOf(start());
        assertEquals(MyBluetoothDevice.REQUEST_ACCESS_COARSE_LOCATION, shadow.getLastRequestedPermission().requestCode);
        assertFalse(adapter.isDiscovering());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The granted permission takes effect on resume, as on the way back from the permission
        // dialog.
        controller.pause().resume();
        assertTrue(adapter.isDiscovering()); // the bonded phone was passed over
    }

    @Test
    @Config(shadows = ShadowAdapterWithoutDiscovery.class)
    public void noGpsToastWhenDiscoveryCannotStart()
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.NoGPS), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foundClockIsConnectedOncePerScan() throws InterruptedException
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothDevice found = device("00:11:22:33:44:66", "honea-hall");
        start();

        // Three finds in one scan, two of them the same device, are expected to produce a single
        // toast.
        find(found);
        find(found);
        find(device("66:55:44:33:22:77", "qlock-other"));
        eventually(() -> ShadowToast.shownToastCount() == 1); // one connection at a time
        // A new scan starts, so the same device found again is expected to be tried again, which
        // gives the second toast.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        find(found);

        eventually(() -> ShadowToast.shownToastCount() == 2);
        // The sleep and a final idle give any late duplicate time to appear; the count must stay
        // at two.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void settingsChooseTheTransport() throws IOException
    {
        // Port 0 lets the system pick a free port; address() then gives the ip string for the
        // settings.
        StandInClock wlanClock = new StandInClock(0);
        try
        {
            MainActivity activity = start();
            openSettings(activity);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(AppPreferenceActivity.class.getName(), intent.getComponent().getClassName());

            AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class, intent).setup().get();
            PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preferenceActivity);
            ((SwitchPreference) fragment.findPreference("bluetooth")).setChecked(false);
            ((EditTextPreference) fragment.findPreference("ip")).setText(wlanClock.address());
            // The switch writes straight through to the default shared preferences.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("bluetooth", true));

            // On return from the settings, the activity is expected to leave Bluetooth and run the
            // WLAN start-up commands against the new address.
            controller.pause().resume();
            eventually(() -> activity.findViewById(R.id.viewLoading).getVisibility() == View.INVISIBLE);
            assertEquals(List.of("check_connection", "get_color", "get_on_off"), wlanClock.received());
        }
        finally
        {
            wlanClock.stop();
        }
    }

    @Test
    public void connectionThatCompletesWhileTheSettingsAreOpenSendsNothing() throws InterruptedException
    {
        shadowOf(adapter).setBondedDevices(Set.of(clock));
        // Holding connect lets the settings open and the activity pause while the first connection
        // is still pending.
        shadowOf(socket).blockConnect();
        MainActivity activity = start();
        openSettings(activity);
        controller.pause();

        shadowOf(socket).unblockConnect();
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10); // until the old device's "connected" is queued
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle(); // the old device's reply meets the new device

        // The result that lands after resume must not start the query exchange, so nothing at all
        // is written to the socket.
        assertEquals("", written());
    }

    @Test
    public void comingBackFromTheSettingsCancelsTheDeviceOnce() throws IOException
    {
        MainActivity activity = connectToBondedClock();
        openSettings(activity);

        // After a pause and resume as on return from the settings, the old connection must be
        // closed and exactly one BluetoothReceiver must stay registered, not one per resume.
        controller.pause().resume();

        assertFalse(socket.isConnected());
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof BluetoothReceiver).count());
    }
}
