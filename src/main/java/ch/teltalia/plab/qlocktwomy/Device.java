/*
 * Turns each clock command into a text action and hands it to sendAction, which each subclass
 * implements for its own transport; cancel lets a subclass release its link. Colour, time and date
 * commands carry their values inside the action string.
 */
package ch.teltalia.plab.qlocktwomy;

import android.util.Log;

import java.time.LocalDateTime;
import java.util.Locale;

public abstract class Device
{
    public void checkConnection()
    {
        sendAction("check_connection");
    }

    public void showRainbow()
    {
        sendAction("show_rainbow");
    }

    public void showName()
    {
        sendAction("show_name");
    }

    public void showTemperatur()
    {
        sendAction("temperature");
    }

    public void setColor(int r, int g, int b)
    {
        try
        {
            // A component outside 0 to 255 is sent as 0, not clamped: setColor(300, 10, -5) sends
            // set_color=000;010;000.
            int red = r < 0 || r > 255 ? 0 : r;
            int green = g < 0 || g > 255 ? 0 : g;
            int blue = b < 0 || b > 255 ? 0 : b;

            sendAction(String.format(Locale.ROOT, "set_color=%03d;%03d;%03d", red, green, blue));
        }
        catch (Exception e)
        {
            Log.d("qlocktwo", e.getMessage());
        }
    }

    public void setCurrentTime()
    {
        LocalDateTime date = LocalDateTime.now();
        // Built from the phone's local clock and ended by a newline, so 9:05:07 becomes
        // set_time=09:05:07 followed by a newline.
        sendAction(String.format(Locale.ROOT, "set_time=%02d:%02d:%02d\n", date.getHour(), date.getMinute(), date.getSecond()));
    }

    public void setCurrentDate()
    {
        LocalDateTime date = LocalDateTime.now();
        // Day, month and year modulo 100 are written as two digits each and separated by dots, so
        // only the last two digits of the year are sent.
        sendAction(String.format(Locale.ROOT, "set_date=%02d.%02d.%02d\n", date.getDayOfMonth(), date.getMonthValue(), (date.getYear() % 100)));
    }

    public void toggleOnOff()
    {
        sendAction("toggle_on_off");
    }

    public void getColor()
    {
        sendAction("get_color");
    }

    public void getOnOff()
    {
        sendAction("get_on_off");
    }

    abstract public void sendAction(String message);

    abstract public void cancel();
}
