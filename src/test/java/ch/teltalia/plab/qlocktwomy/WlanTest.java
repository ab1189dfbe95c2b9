/*
 * Runs MainActivity over HTTP against a StandInClock on a free port; the preferences are set
 * before each activity is built, so it starts on WLAN. connect() builds the activity and waits for
 * the loading view to hide, and by then the clock has received its three start-up commands. Tests
 * then act through views, found by id or by label text, and compare the clock's commands and state
 * with what the boxes and the switch show.
 */
package ch.teltalia.plab.qlocktwomy;

import static ch.teltalia.plab.qlocktwomy.Eventually.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import clock.StandInClock;

/**
 * The main screen over WLAN ("bluetooth" off, "ip" at the stand-in clock).
 */
@RunWith(RobolectricTestRunner.class)
public class WlanTest
{
    private StandInClock clock;
    private MainActivity activity;

    @Before
    public void chooseWlan() throws IOException
    {
        clock = new StandInClock(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("bluetooth", false)
                .putString("ip", clock.address())
                .commit();
    }

    @After
    public void stopClock()
    {
        clock.stop();
    }

    private void connect()
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        eventually(() -> activity.findViewById(R.id.viewLoading).getVisibility() == View.INVISIBLE);
    }

    /**
     * Finds views by the text their string resource shows and clicks the first one; with no match,
     * get(0) throws.
     */
    private void click(int label)
    {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Joins the three boxes as R;G;B, the same form StandInClock.color() returns, so the two
     * compare directly.
     */
    private String boxes()
    {
        return text(R.id.tbR) + ";" + text(R.id.tbG) + ";" + text(R.id.tbB);
    }

    private String text(int id)
    {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsAndShowsTheClocksState()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        activity = controller.get();
        click(R.string.name); // not connected yet: nothing is sent
        controller.resume();
        eventually(() -> activity.findViewById(R.id.viewLoading).getVisibility() == View.INVISIBLE);

        assertEquals(activity.getString(R.string.QlocktwoConnected), ShadowToast.getTextOfLatestToast());
        // Only the three start-up commands arrive, so the click made before resume sent nothing.
        // The boxes show the clock's starting colour 255;160;40.
        assertEquals(List.of("check_connection", "get_color", "get_on_off"), clock.received());
        assertEquals("255;160;40", boxes());
        assertTrue(((Switch) activity.findViewById(R.id.cbOnOff)).isChecked());
    }

    @Test
    public void unreachableClockIsNotReportedConnected()
    {
        // With the clock stopped, nothing answers the connection check.
        clock.stop();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the check is done within setup

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ip", "127.0.0.1 ").commit();
        controller.pause().resume(); // back from the settings, a space typed after the address

        // No toast and a loading view still showing mean the failed check was not taken for a
        // connection.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewLoading).getVisibility());
    }

    @Test
    public void switchTogglesTheClockAndTellsTheWidget()
    {
        connect();
        Switch onOff = activity.findViewById(R.id.cbOnOff);

        onOff.performClick();

        eventually(() -> !clock.isOn());
        assertEquals(false, onOff.isChecked());
        // The switch also broadcasts WIDGET_UPDATE with the new state under "Value", here false
        // after the toggle.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals(QlockTwoWidget.WIDGET_UPDATE, update.getAction());
        assertEquals(false, update.getBooleanExtra("Value", true));
    }

    @Test
    public void typedColourIsSentWhenABoxIsLeft()
    {
        connect();
        EditText r = activity.findViewById(R.id.tbR);
        EditText g = activity.findViewById(R.id.tbG);
        EditText b = activity.findViewById(R.id.tbB);

        // Leaving the red box sends all three boxes: 300 is sent as 000, 40 as 040 and 5 as 005,
        // so the clock reads 0;40;5.
        r.requestFocus();
        r.setText("300");
        g.setText("40");
        b.setText("5");
        g.requestFocus();
        eventually(() -> clock.color().equals("0;40;5"));

        g.setText("");
        b.requestFocus(); // leaving an empty box sends nothing
        g.setText("7");
        // Leaving the blue box sends the 7 typed in the meantime along with the other boxes, so
        // exactly two set_color commands are seen.
        r.requestFocus();
        eventually(() -> clock.color().equals("0;7;5"));

        assertEquals(List.of("set_color=000;040;005", "set_color=000;007;005"),
                clock.received().stream().filter(c -> c.startsWith("set_color")).collect(Collectors.toList()));
    }

    @Test
    public void presetColoursSetTheClock()
    {
        connect();
        int[] views = {R.id.ivWhite, R.id.ivLightBlue, R.id.ivYellow, R.id.ivRed, R.id.ivGreen, R.id.ivBlue};
        // Each preset maps to the colour at the same index; the boxes show it without the zero
        // padding used in the command.
        String[] colours = {"255;255;255", "0;255;255", "255;255;0", "255;0;0", "0;255;0", "0;0;255"};

        for (int i = 0; i < views.length; i++)
        {
            activity.findViewById(views[i]).performClick();
            String colour = colours[i];
            eventually(() -> clock.color().equals(colour));
            assertEquals(colour, boxes());
        }
    }

    @Test
    public void rainbowNameAndTemperatureAreShown()
    {
        connect();

        click(R.string.rainbow);
        click(R.string.name);
        click(R.string.temperature);

        // Three start-up commands plus three clicks make six, in click order.
        eventually(() -> clock.received().size() == 6);
        assertEquals(List.of("show_rainbow", "show_name", "temperature"), clock.received().subList(3, 6));
    }

    @Test
    public void timeAndDateAreSetFromThePhone()
    {
        connect();

        click(R.string.time);
        click(R.string.date);

        eventually(() -> !clock.time().isEmpty() && !clock.date().isEmpty());
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yy")), clock.date());
        // Times within five seconds either way pass. Above 86395 seconds covers the turn of
        // midnight: clock 23:59:58 against now 00:00:01 gives 86397.
        long seconds = Duration.between(LocalTime.parse(clock.time()), LocalTime.now()).abs().getSeconds();
        assertTrue(clock.time(), seconds < 5 || seconds > 86395);
    }

    /**
     * Under the Persian locale, numbers in commands must still be written in Latin digits, as the
     * padded colour and the date show.
     */
    @Test
    @Config(qualifiers = "fa")
    public void commandsKeepLatinDigitsInAPersianLocale()
    {
        connect();

        activity.findViewById(R.id.ivRed).performClick();
        click(R.string.date);

        eventually(() -> clock.received().size() == 5);
        assertEquals("set_color=255;000;000", clock.received().get(3));
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yy")), clock.date());
    }
}
