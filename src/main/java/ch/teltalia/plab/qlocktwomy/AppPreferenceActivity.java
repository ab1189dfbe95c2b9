/*
 * Shows the app's settings screen: the activity sets its layout, then puts a fragment into the
 * R.id.preferenceActivity container, and the fragment builds its preference list from
 * R.xml.preferences.
 */
package ch.teltalia.plab.qlocktwomy;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class AppPreferenceActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_preference);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.preferenceActivity, new AppPreferenceInitializer())
                .commit();
    }

    /**
     * Static and nested, because the framework re-creates fragments through a public no-argument
     * constructor.
     */
    public static final class AppPreferenceInitializer extends PreferenceFragment
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
