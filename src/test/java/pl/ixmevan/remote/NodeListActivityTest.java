package pl.ixmevan.remote;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NodeListActivityTest {

    @Test
    public void headerShowsVersionYearAndDeviceName() {
        NodeListActivity activity = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        String version = ((TextView) activity.findViewById(R.id.version)).getText().toString();
        String year = ((TextView) activity.findViewById(R.id.copyright)).getText().toString();
        String device = ((TextView) activity.findViewById(R.id.deviceName)).getText().toString();
        assertTrue(version, version.contains(BuildConfig.VERSION_NAME));
        assertTrue(year, year.contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));
        assertTrue(device, device.contains(App.getApp(activity).getDeviceName()));
    }
}
