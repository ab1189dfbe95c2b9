/*
 * Main screen for controlling the clock. onResume builds a Device, Bluetooth or WLAN by
 * preference, and asks it to check the connection. Replies arrive as MESSAGE_READ on the shared
 * handler: a CONNECTED reply triggers the color and on/off queries, and the on/off reply marks the
 * screen connected and hides the loading view. Each user action (buttons, color text boxes,
 * switch) is guarded by isConnected, so nothing is sent before that on/off reply. Switch toggles
 * are also broadcast to the home-screen widgets so they show the same state.
 */
package ch.teltalia.plab.qlocktwomy;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import ch.teltalia.plab.qlocktwomy.bluetooth.MyBluetoothDevice;

public class MainActivity extends AppCompatActivity
{
    public interface MessageConstants
    {
        int MESSAGE_READ = 0;
        int MESSAGE_TOAST = 2;
    }

    public interface ResponseType
    {
        int CONNECTED = 0;
        int GET_COLOR = 1;
        int GET_ON_OFF = 2;
        int VERSION = 3;
        int OK = 4;
        int UNKNOWN = 99;
    }

    /**
     * Created in onCreate and passed to each Device built in onResume; onCreate runs first, so it
     * is set by then.
     */
    private static Handler handler;
    private Switch cbOnOff;
    private EditText tbR;
    private EditText tbG;
    private EditText tbB;
    /**
     * Set to true only by a GET_ON_OFF reply, and back to false on each onResume.
     */
    private boolean isConnected;
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // These run before the handler exists, so the text boxes and the switch are already bound
        // when the first reply is handled.
        addOnEditTextLeaveAction();
        addSwitchOnChangeAction();

        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case MessageConstants.MESSAGE_READ:
                        // Decodes only arg1 bytes of obj, the length that HttpAsyncTask put there.
                        String response = new String((byte[]) msg.obj, 0, msg.arg1);
                        if (msg.arg2 == ResponseType.GET_COLOR)
                        {
                            SetColorToTextBoxes(response);
                        }
                        else if (msg.arg2 == ResponseType.GET_ON_OFF)
                        {
                            SetOnOffToSwitch(response);
                            // Only the on/off reply ends loading and enables commands; the color
                            // reply just fills the boxes.
                            findViewById(R.id.viewLoading).setVisibility(View.INVISIBLE);
                            isConnected = true;
                        }
                        else if (msg.arg2 == ResponseType.CONNECTED)
                        {
                            Toast.makeText(getApplicationContext(), R.string.QlocktwoConnected, Toast.LENGTH_SHORT).show();
                            // Follows a successful connection check with the two queries whose
                            // replies fill the boxes and the switch.
                            device.getColor();
                            device.getOnOff();
                        }
                        else
                        {
                            Log.d("woodtimeDebug", "unknown response: " + response);
                        }
                        break;
                    case MessageConstants.MESSAGE_TOAST:
                        Log.d("woodtimeDebug", msg.getData().getString("toast"));
                        break;
                }
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d("woodtimeDebug", "onResume");

        // Commands stay blocked until the new device answers the on/off query again.
        isConnected = false;
        findViewById(R.id.viewLoading).setVisibility(View.VISIBLE);

        if (device != null)
        {
            // The previous device is cancelled before a new one is made, so returning from the
            // preferences screen reconnects with the current settings.
            device.cancel();
        }
        
        // The "bluetooth" preference defaults to true, so Bluetooth is used until it is turned
        // off.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("bluetooth", true))
        {
            device = new MyBluetoothDevice(this, handler);
        }
        else
        {
            device = new WlanDevice(this, handler);
        }

        device.checkConnection();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("woodtimeDebug", "onActivityResult: " + resultCode);

        // The request codes come from MyBluetoothDevice; when the user enables Bluetooth, the
        // connection check is repeated on the same device.
        if (requestCode == MyBluetoothDevice.REQUEST_ENABLE_BT)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                device.checkConnection();
            }
            else
            {
                // Without Bluetooth no reply arrives, so the loading view stays up and commands
                // stay blocked.
                Toast.makeText(this, "Bluetooth muss aktiviert werden, damit die Applikation korrekt funktioniert!", Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == MyBluetoothDevice.REQUEST_ACCESS_COARSE_LOCATION)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Granting the location request starts discovery on the default adapter.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // cancel runs only if a connected state was reached.
        if (isConnected)
            device.cancel();
    }

    public void setRainbow(View view)
    {
        if (isConnected)
            device.showRainbow();
    }

    public void setName(View view)
    {
        if (isConnected)
            device.showName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    public void openAppPreferenceActivity(MenuItem item)
    {
        // The connection stays open while the preferences screen is shown. On return, onResume
        // cancels it once and creates a new Device.
        startActivity(new Intent(this, AppPreferenceActivity.class));
    }

    public void setCurrentTime(View view)
    {
        if (isConnected)
            device.setCurrentTime();
    }

    public void setCurrentDate(View view)
    {
        if (isConnected)
            device.setCurrentDate();
    }

    public void showTemperatur(View view)
    {
        if (isConnected)
            device.showTemperatur();
    }

    public void onColorClick(View view)
    {
        if (isConnected)
        {
            // Maps the view's resource entry name, e.g. "ivYellow", to a color index. An unmatched
            // id leaves -1, so no box changes and setColor resends the current box values.
            String buttonId = view.getResources().getResourceEntryName(view.getId());

            int colorIndex = -1;

            switch (buttonId)
            {
                case "ivWhite":
                    colorIndex = 0;
                    break;
                case "ivLightBlue":
                    colorIndex = 1;
                    break;
                case "ivYellow":
                    colorIndex = 2;
                    break;
                case "ivRed":
                    colorIndex = 3;
                    break;
                case "ivGreen":
                    colorIndex = 4;
                    break;
                case "ivBlue":
                    colorIndex = 5;
                    break;
            }

            switch (colorIndex)
            {
                // Each preset writes 255 or "0" into the boxes, e.g. yellow gives 255, 255, 0, and
                // setColor below then sends them.
                case 0: //white
                {
                    tbR.setText(R.string._255);
                    tbG.setText(R.string._255);
                    tbB.setText(R.string._255);
                    break;
                }
                case 1: //light blue
                {
                    tbR.setText("0");
                    tbG.setText(R.string._255);
                    tbB.setText(R.string._255);
                    break;
                }
                case 2: //yellow
                {
                    tbR.setText(R.string._255);
                    tbG.setText(R.string._255);
                    tbB.setText("0");
                    break;
                }
                case 3: //red
                {
                    tbR.setText(R.string._255);
                    tbG.setText("0");
                    tbB.setText("0");
                    break;
                }
                case 4: //green
                {
                    tbR.setText("0");
                    tbG.setText(R.string._255);
                    tbB.setText("0");
                    break;
                }
                case 5: //blue
                {
                    tbR.setText("0");
                    tbG.setText("0");
                    tbB.setText(R.string._255);
                    break;
                }
            }

            setColor();
        }
    }

    /**
     * Expects at least three ';'-ended fields, the last ';' being the one HttpAsyncTask appends.
     * For example "12;34;56;" gives r "12", g "34" and b "56". With fewer separators indexOf
     * returns -1 and substring throws.
     */
    private void SetColorToTextBoxes(String response)
    {
        String r = response.substring(0, response.indexOf(";"));
        response = response.substring(response.indexOf(";") + 1);

        String g = response.substring(0, response.indexOf(";"));
        response = response.substring(response.indexOf(";") + 1);

        String b = response.substring(0, response.indexOf(";"));

        tbR.setText(r);
        tbG.setText(g);
        tbB.setText(b);
    }

    private void SetOnOffToSwitch(String response)
    {
        // Only the first character is read: "0" unchecks, any other digit checks, and a non-digit
        // throws NumberFormatException.
        int onoff = Integer.parseInt(response.substring(0, 1));
        if (onoff == 0)
            cbOnOff.setChecked(false);
        else
            cbOnOff.setChecked(true);
    }

    private void addSwitchOnChangeAction()
    {
        cbOnOff = findViewById(R.id.cbOnOff);
        // A click listener, not a checked-change listener, so setChecked in SetOnOffToSwitch does
        // not send a toggle back to the clock.
        cbOnOff.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setOnOff();
            }
        });
    }

    private void addOnEditTextLeaveAction()
    {
        tbR = findViewById(R.id.tbR);
        tbG = findViewById(R.id.tbG);
        tbB = findViewById(R.id.tbB);

        tbR.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Leaving any box sends all three values, so an edit reaches the clock once focus
                // moves.
                if (!hasFocus)
                    setColor();
            }
        });

        tbG.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                    setColor();
            }
        });

        tbB.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (!hasFocus)
                    setColor();
            }
        });
    }

    private void setOnOff()
    {
        if (isConnected)
        {
            device.toggleOnOff();
            // The switch has already flipped when its click listener runs, so isChecked in the
            // broadcast is the new state.
            sendBroadcastToWidget();
        }
    }

    private void setColor()
    {
        if (isConnected)
        {
            try
            {
                // Empty or non-numeric text throws NumberFormatException; the catch logs it and
                // nothing is sent.
                int r = Integer.parseInt(tbR.getText().toString());
                int g = Integer.parseInt(tbG.getText().toString());
                int b = Integer.parseInt(tbB.getText().toString());

                device.setColor(r, g, b);
            }
            catch (Exception e)
            {
                Log.d("qlocktwo", e.getMessage());
            }
        }
    }

    private void sendBroadcastToWidget()
    {
        ComponentName componentName = new ComponentName(this, QlockTwoWidget.class);

        // Collects the ids of all placed widgets so the receiver redraws each one.
        int[] appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(componentName);

        Intent intent = new Intent(this, QlockTwoWidget.class);
        // The action and the extra keys "Value" and "AppWidgetIds" match what
        // QlockTwoWidget.onReceive reads for WIDGET_UPDATE.
        intent.setAction(QlockTwoWidget.WIDGET_UPDATE);
        intent.putExtra("Value", cbOnOff.isChecked());
        intent.putExtra("AppWidgetIds", appWidgetIds);
        sendBroadcast(intent);
    }
}
