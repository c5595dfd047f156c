package pl.ixmevan.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shares the app's log, as kept by App, through a share intent and closes.
 */
public class SendLogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App app = App.getApp(this);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + app.getVersionName() + " log");
        send.putExtra(Intent.EXTRA_TEXT, App.getLog());
        startActivity(Intent.createChooser(send, null));
        finish();
    }
}
