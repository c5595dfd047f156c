/*
 * Binds ConfigService inside the process and checks that its LocalBinder's getService returns the
 * very instance that was created, then destroys it.
 */
package pl.ixmevan.service.config;

import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ConfigService as a client in the app's process binds it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {

    @Test
    public void bindHandsBackTheService() {
        ConfigService service = Robolectric.buildService(ConfigService.class).create().get();
        // The cast fails the test if onBind returns any other binder type.
        ConfigService.LocalBinder binder = (ConfigService.LocalBinder) service.onBind(new Intent());
        assertSame(service, binder.getService());
        service.onDestroy();
    }
}
