/*
 * Dialog-style screen for a cloud message. On each onResume it shows the intent's "alert" text
 * and, when that is non-empty, its "label"; the positive button closes the dialog. The static
 * shown flag is true between onResume and onPause, so other code can ask isShown whether such a
 * dialog is in front; because it is static, all instances share it.
 */
package pl.ixmevan.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CloudMessageDialogActivity extends Activity {
    private static boolean isShown;

    public static boolean isShown() {
    	return isShown;
    }

    public static void setShown(boolean shown) {
    	isShown = shown;
    }

    private TextView labelTextView;
    private TextView messageTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_message_dialog);

        labelTextView = (TextView) findViewById(R.id.label);
        messageTextView = (TextView) findViewById(R.id.message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setShown(true);

        Intent i = getIntent();
        String message = i.getStringExtra("alert");
        String label = i.getStringExtra("label");

        if(label != null && !label.isEmpty()) {
            labelTextView.setText(label);
        }

        messageTextView.setText(message);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setShown(false);
    }

    public void positiveButtonOnClick(View view) {
        finish();
    }
}
