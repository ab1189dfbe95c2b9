/*
 * Shows the clock's on/off state in home-screen widgets and toggles it from the widget button.
 * onUpdate queries get_on_off through WidgetHttpAsyncTask, and its reply sets state, redraws the
 * widgets and attaches the click intent. A click arrives as WIDGET_BUTTON, which reads the last
 * state from the "state" preference, sends toggle_on_off and redraws with the flipped state.
 * MainActivity sends WIDGET_UPDATE with its switch value to redraw without a request. A provider
 * instance lives for one broadcast, so updateWidgetControls saves state to preferences for the
 * next click.
 */
package ch.teltalia.plab.qlocktwomy;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implementation of App Widget functionality.
 */
public class QlockTwoWidget extends AppWidgetProvider
{
    public static String WIDGET_BUTTON = "ch.teltalia.plab.qlocktwomy.WIDGET_BUTTON";
    public static String WIDGET_UPDATE = "ch.teltalia.plab.qlocktwomy.WIDGET_UPDATE";
    /**
     * Boxed, and unboxed in updateWidgetControls and setOnOff; each path sets it before those
     * calls.
     */
    private Boolean state;

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        getOnOff(context, appWidgetIds);
    }

    private void updateWidgetControls(Context context, int[] appWidgetIds)
    {
        // Saved first, so a later WIDGET_BUTTON broadcast, handled by a fresh instance, can read
        // the last state shown.
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pref.putBoolean("state", state);
        pref.apply();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.qlock_two_widget);

        // On is drawn in green, off in red.
        if (state)
        {
            views.setTextViewText(R.id.widgetTextView, "On");
            views.setTextColor(R.id.widgetTextView, Color.rgb(0, 200, 0));
            Log.d("woodtimeDebug", "Clock - on");
        }
        else
        {
            views.setTextViewText(R.id.widgetTextView, "Off");
            views.setTextColor(R.id.widgetTextView, Color.rgb(255, 0, 0));
            Log.d("woodtimeDebug", "Clock - off");
        }

        // Instruct the widget manager to update the widget
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, views);
    }

    private void getOnOff(Context context, int[] appWidgetIds)
    {
        WidgetHttpAsyncTask task = new WidgetHttpAsyncTask(context, appWidgetIds);
        task.execute("get_on_off");
    }

    /**
     * The click intent carries the widget ids, so the WIDGET_BUTTON broadcast knows which widgets
     * to redraw. Each set of ids has its own request code, so a widget added later does not get
     * the intent, and the ids, of an earlier one.
     */
    private void setPendingIntent(Context context, int[] appWidgetIds)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.qlock_two_widget);

        Intent intent = new Intent(context, QlockTwoWidget.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.setAction(WIDGET_BUTTON);

        // Arrays.hashCode gives the request code: ids {3} give 31+3 = 34, and {3, 7} give 34*31+7
        // = 1061. FLAG_UPDATE_CURRENT refreshes the extras when the same set is registered again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Arrays.hashCode(appWidgetIds), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widgetButton, pendingIntent);

        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetIds, views);
    }

    private void setOnOff(Context context, int[] appWidgetIds)
    {
        // Context and ids stay null; onPostExecute uses them only for get_on_off replies, so this
        // toggle task only logs its URL.
        WidgetHttpAsyncTask task = new WidgetHttpAsyncTask();
        task.execute("toggle_on_off");

        // The flip is drawn at once, without waiting for the toggle's reply.
        state = !state;

        updateWidgetControls(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context)
    {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // There may be multiple widgets active, so update all of them
        updateAppWidget(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context)
    {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("woodtimeDebug", "Widget - onReceive: " + intent.getAction());

        if (WIDGET_BUTTON.equals(intent.getAction()))
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to false when nothing is stored yet, so the first click shows "On".
            state = pref.getBoolean("state", false);

            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            setOnOff(context, appWidgetIds);
        }
        else if (WIDGET_UPDATE.equals(intent.getAction()))
        {
            // Value is the main screen's switch state, drawn without any request.
            state = intent.getBooleanExtra("Value", false);
            int[] appWidgetIds = intent.getIntArrayExtra("AppWidgetIds");
            updateWidgetControls(context, appWidgetIds);
        }
        else
        {
            // Other actions go to AppWidgetProvider, which dispatches update broadcasts to
            // onUpdate.
            super.onReceive(context, intent);
        }
    }

    private class WidgetHttpAsyncTask extends AsyncTask<String, Void, byte[]>
    {
        private Context context;
        private OkHttpClient client = new OkHttpClient();
        private int[] appWidgetIds;
        private String current_url;

        public WidgetHttpAsyncTask()
        {
        }

        public WidgetHttpAsyncTask(Context context, int[] appWidgetIds)
        {
            this.appWidgetIds = appWidgetIds;
            this.context = context;
        }

        @Override
        protected byte[] doInBackground(String... value)
        {
            try
            {
                // Builds the URL from ADDRESS, not from the "ip" preference that HttpAsyncTask
                // reads.
                current_url = "http://" + HttpAsyncTask.ADDRESS + "/" + value[0];
                Uri builtUri = Uri.parse(current_url);
                Request request = new Request.Builder().url(builtUri.toString()).build();
                Response response = client.newCall(request).execute();

                if (response.isSuccessful())
                {
                    return response.body().bytes();
                }
                else
                {
                    Log.d("qlocktwoDebug", String.format("ERROR: Request failed with %s %s", response.code(), response.message()));
                    response.close();
                    // Failures return an empty array rather than null, so new String(result) gets
                    // bytes. For get_on_off the empty text then fails at indexOf and is only
                    // logged.
                    return new byte[0];
                }
            }
            catch (IOException ignored)
            {
            }

            return new byte[0];
        }

        @Override
        protected void onPostExecute(byte[] result)
        {
            try
            {
                String response = new String(result);
                if (current_url.contains("/get_on_off"))
                {
                    // Read as HttpAsyncTask reads it: the text up to the first carriage return must
                    // parse as an integer. Otherwise the exception is logged and the widget is
                    // left unchanged.
                    int onoff = Integer.parseInt(response.substring(0, response.indexOf("\r")));

                    if (onoff == 0)
                        state = false;
                    else
                        state = true;

                    updateWidgetControls(context, appWidgetIds);
                    // The button gets its click intent only here, after a parsed on/off reply.
                    setPendingIntent(context, appWidgetIds);
                }
                Log.d("qlocktwoDebug", current_url);
            }
            catch (Exception ex)
            {
                Log.d("qlocktwoDebug", ex.getMessage());
            }
        }
    }
}
