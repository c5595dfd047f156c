/*
 * Plain activity that only inflates and shows the test menu layout.
 */
package pl.ixmevan.remote;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.test_menu, null));
    }
}
