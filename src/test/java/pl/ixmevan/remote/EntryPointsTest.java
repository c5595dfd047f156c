package pl.ixmevan.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.ixmevan.remote.view.NodeView;
import standin.Base;

/** The home-screen shortcut and the test screen. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    @Test
    public void shortcutListsStoredBasesAndOpensThePicked() throws Exception {
        ViewGroup list = Robolectric.buildActivity(ShortcutCreatorActivity.class).setup().get().findViewById(R.id.list);
        // The list has three children whether or not a base is known. Only the third child
        // changes: a TextView when empty, a NodeView row once a base exists.
        assertEquals(3, list.getChildCount());
        assertTrue(list.getChildAt(2) instanceof TextView); // no bases yet

        Base base = new Base("127.0.0.1", 44544, "1234", new File("src/main/assets"));
        // The finally block closes the Base even when an assertion fails, so its port 44544 is
        // free for later tests.
        try {
            TestApp app = (TestApp) RuntimeEnvironment.getApplication();
            app.networkUp(true);
            TestApp.await("base stored", () -> !app.getRegistry().listNodes().isEmpty());
            // A fresh activity is built because the first one was created before the base was
            // stored.
            ShortcutCreatorActivity creator = Robolectric.buildActivity(ShortcutCreatorActivity.class).setup().get();
            list = creator.findViewById(R.id.list);
            assertEquals(3, list.getChildCount());
            NodeView row = (NodeView) list.getChildAt(2);
            assertEquals("Base 127.0.0.1", ((TextView) row.findViewById(R.id.label)).getText().toString());
            row.performClick();

            // Clicking the row sets the activity result rather than starting anything: RESULT_OK,
            // the launcher's INSTALL_SHORTCUT action, and the row's label as the shortcut name.
            Intent result = shadowOf(creator).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
            assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", result.getAction());
            assertEquals("Base 127.0.0.1", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // The shortcut's inner intent is enough by itself to open the page, whose connection
            // must end up with the base's id.
            PageFragmentActivity page = Robolectric.buildActivity(PageFragmentActivity.class, shortcut).setup().get();
            TestApp.await("page of the base", () -> base.id().equals(page.getConnection().getId()));
        } finally {
            base.close();
        }
    }

    @Test
    public void startsOnADeviceWithoutAnAndroidId() {
        App app = (App) RuntimeEnvironment.getApplication();
        // With ANDROID_ID removed, the registry must still produce a 16-character secret identity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(16, new AndroidRegistry(app).secret_identity().length());
    }

    @Test
    public void testActivityShowsTestMenu() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Both controls existing is the check that the test menu layout was inflated.
        assertNotNull(activity.findViewById(R.id.seekBar));
        assertNotNull(activity.findViewById(R.id.buttonUp));
    }
}
