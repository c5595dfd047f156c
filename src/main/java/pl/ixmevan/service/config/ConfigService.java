/*
 * Android service that only logs its creation, binding and destruction, and returns the same
 * LocalBinder to every binding client so callers in the same process reach this instance directly.
 */
package pl.ixmevan.service.config;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class ConfigService extends Service {
    private static final String tag = "ConfigService";
    private final IBinder mBinder = new LocalBinder();


    @Override
    public void onCreate() {
        Log.i(tag,"Created");
    }

    @Override
    public void onDestroy () {
        Log.i(tag,"Destroy");
        return;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(tag, "Bind");
        return mBinder;
    }


    public class LocalBinder extends Binder {
        /**
         * Package access, so only classes in this package can get the service from the binder.
         */
        ConfigService getService() {
            return ConfigService.this;
        }
    }

}
