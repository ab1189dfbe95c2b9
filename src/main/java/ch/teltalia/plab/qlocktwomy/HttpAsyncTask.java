package ch.teltalia.plab.qlocktwomy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import ch.teltalia.plab.qlocktwomy.MainActivity.MessageConstants;
import ch.teltalia.plab.qlocktwomy.MainActivity.ResponseType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends one command to the clock as an HTTP GET. Parsed replies go to the handler as
 * MESSAGE_READ.
 */
public class HttpAsyncTask extends AsyncTask<String, Void, byte[]>
{
    private Context context;
    private Handler handler;
    private OkHttpClient client = new OkHttpClient();
    private String current_url;

    /**
     * Host and port used when no "ip" preference is stored; QlockTwoWidget reads it directly.
     */
    protected static String ADDRESS = "clock.example:2897";

    protected HttpAsyncTask(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected byte[] doInBackground(String... value)
    {
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String ip = prefs.getString("ip", ADDRESS);

            current_url = "http://" + ip + "/" + value[0];
            Uri builtUri = Uri.parse(current_url);
            Request request = new Request.Builder().url(builtUri.toString()).build();

            Log.d("woodtimeDebug", "send request: " + current_url);
            // execute blocks until the reply arrives, which is allowed because doInBackground runs
            // off the UI thread.
            Response response = client.newCall(request).execute();

            if (response.isSuccessful())
            {
                // The body is read before close so the bytes stay available after the response is
                // released.
                byte[] result = response.body().bytes();
                response.close();
                return result;
            }
            else
            {
                Log.e("woodtimeDebug", String.format("ERROR: Request failed with %s %s", response.code(), response.message()));
                response.close();
                // An HTTP error status, an IOException and an address that is no URL return null,
                // and onPostExecute posts nothing, so a failed check is not reported as connected.
                return null;
            }
        }
        catch (IOException | IllegalArgumentException ignored)
        {
        }

        return null;
    }

    @Override
    protected void onPostExecute(byte[] result)
    {
        if (result == null)
            return;

        try
        {
            String response = new String(result);
            Log.d("woodtimeDebug", "Response: " + response);

            int type = ResponseType.UNKNOWN;
            String value = "";

            // The type is chosen by the URL, not by the content; a body of "1\r\n" for get_on_off
            // yields the value "1".
            if (current_url.contains("/get_on_off"))
            {
                // Keeps the text up to the first carriage return; a reply without "\r" makes
                // indexOf return -1, substring throws, and the catch below only logs it.
                value = response.substring(0, response.indexOf("\r"));
                type = ResponseType.GET_ON_OFF;
            }
            else if (current_url.contains("/get_color"))
            {
                // The trailing ";" ends the last field, so "255;0;0\r\n" becomes "255;0;0;" and
                // MainActivity can cut three ';'-ended fields.
                value = response.substring(0, response.indexOf("\r")) + ";";
                type = ResponseType.GET_COLOR;
            }
            else if (current_url.contains("/check_connection"))
            {
                // The body is ignored, and the message carries the empty value.
                type = ResponseType.CONNECTED;
            }
            else
            {
                value = "Unknown response";
            }

            // arg1 tells the receiver how many bytes of obj to decode.
            handler.obtainMessage(MessageConstants.MESSAGE_READ, value.length(), type, value.getBytes()).sendToTarget();

        }
        catch (Exception ex)
        {
            Log.e("woodtimeDebug", ex.getMessage());
        }
    }
}
