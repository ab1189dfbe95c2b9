/*
 * Binds QlockTwoWidget under a fixed id and points HttpAsyncTask's static ADDRESS at a
 * StandInClock on a free port. The widget is driven by update broadcasts, button clicks and the
 * app's on/off switch, and results are read back from the rendered widget view, the "state"
 * preference and the commands the clock received. The address is swapped in before each test and
 * restored after it, so other test classes keep the original.
 */
package ch.teltalia.plab.qlocktwomy;

import static ch.teltalia.plab.qlocktwomy.Eventually.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import clock.StandInClock;

/**
 * The home-screen widget, bound once, talking to the stand-in clock at HttpAsyncTask.ADDRESS.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    /**
     * Any id works once it is bound; the second-widget test uses WIDGET + 1.
     */
    private static final int WIDGET = 7;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final String address = HttpAsyncTask.ADDRESS;
    private StandInClock clock;

    @Before
    public void bindWidget() throws IOException
    {
        clock = new StandInClock(0);
        // ADDRESS is static, so every HttpAsyncTask in the test talks to this clock; stopClock
        // puts the saved value back.
        HttpAsyncTask.ADDRESS = clock.address();
        shadowOf(manager).bindAppWidgetId(WIDGET, new ComponentName(app, QlockTwoWidget.class));
    }

    @After
    public void stopClock()
    {
        HttpAsyncTask.ADDRESS = address;
        clock.stop();
    }

    private View widget()
    {
        return widget(WIDGET);
    }

    private View widget(int id)
    {
        return shadowOf(manager).getViewFor(id);
    }

    private TextView state()
    {
        return widget().findViewById(R.id.widgetTextView);
    }

    private boolean saved()
    {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("state", false);
    }

    private void update()
    {
        update(WIDGET);
    }

    private void update(int id)
    {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, QlockTwoWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The update finishes asynchronously, so the test waits until the widget view exists and
        // its button has its click listener.
        eventually(() -> widget(id) != null && widget(id).findViewById(R.id.widgetButton).hasOnClickListeners());
    }

    @Test
    public void updateShowsTheClocksState()
    {
        update();

        // An update sends only get_on_off. The clock starts on, so the widget shows On in green
        // and saves true under "state".
        assertEquals(List.of("get_on_off"), clock.received());
        assertEquals("On", state().getText().toString());
        assertEquals(Color.rgb(0, 200, 0), state().getCurrentTextColor());
        assertTrue(saved());
    }

    @Test
    public void clickTogglesTheClock()
    {
        update();

        widget().findViewById(R.id.widgetButton).performClick();

        // The click toggles the clock off, and the widget turns to Off in red and saves false.
        eventually(() -> !clock.isOn());
        assertEquals("Off", state().getText().toString());
        assertEquals(Color.rgb(255, 0, 0), state().getCurrentTextColor());
        assertFalse(saved());
    }

    @Test
    public void clickOnAWidgetAddedLaterRedrawsIt()
    {
        int second = WIDGET + 1;
        shadowOf(manager).bindAppWidgetId(second, new ComponentName(app, QlockTwoWidget.class));
        update();
        update(second);

        // The click must redraw the widget it came from, not only the first one bound.
        widget(second).findViewById(R.id.widgetButton).performClick();
        eventually(() -> ((TextView) widget(second).findViewById(R.id.widgetTextView)).getText().toString()
                .equals("Off"));
    }

    @Test
    public void followsTheAppsSwitch()
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bluetooth", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        eventually(() -> activity.findViewById(R.id.viewLoading).getVisibility() == View.INVISIBLE);

        activity.findViewById(R.id.cbOnOff).performClick();
        // No update is sent here, so the widget view first appears from what the switch tells it.
        eventually(() -> widget() != null && state().getText().toString().equals("Off"));
        activity.findViewById(R.id.cbOnOff).performClick();
        eventually(() -> state().getText().toString().equals("On") && clock.received().size() == 5);

        // The first three commands are the activity's start-up queries; the two toggles follow in
        // order.
        assertEquals(List.of("toggle_on_off", "toggle_on_off"), clock.received().subList(3, 5));
    }
}
