/*
 * Sends each clock action as its own HTTP request through a new HttpAsyncTask, which posts the
 * reply to the given handler; cancel only logs, since no connection is kept open.
 */
package ch.teltalia.plab.qlocktwomy;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class WlanDevice extends Device
{
    private Context context;
    private Handler handler;

    public WlanDevice(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void sendAction(String message)
    {
        new HttpAsyncTask(context, handler).execute(message);
    }

    @Override
    public void cancel()
    {
        Log.d("woodtimeDebug", "Http: Cancel");
    }
}
