/*
 * Checks under Robolectric that the launcher intent names MainActivity and that an activity built
 * from it has an action bar, the loading view shown and the on/off switch.
 */
package ch.teltalia.plab.qlocktwomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    @Test
    public void launcherStartsMainActivityWithItsLayoutAndTheme()
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ch.teltalia.plab.qlocktwomy");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup() drives the activity through create, start and resume, so the checks below see it
        // as a user would after launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewLoading).getVisibility());
        assertNotNull(activity.findViewById(R.id.cbOnOff));
    }
}
