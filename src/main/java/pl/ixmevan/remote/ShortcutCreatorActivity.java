/*
 * Shows a picker of the nodes listed by the registry and returns a home-screen shortcut for the
 * chosen one. onCreate fills the list with one clickable row per node, and each row carries its
 * node as a tag. onClick reads that tag back, builds the shortcut intent, sets it as this
 * activity's result and finishes.
 */
package pl.ixmevan.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.ixmevan.dea.client.NodeDetails;

public class ShortcutCreatorActivity extends Activity implements View.OnClickListener {

    private App app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = App.getApp(this);
        AndroidRegistry reg = new AndroidRegistry(app);

        setTitle(R.string.shortcutCreator_pageTitle);

        setContentView(R.layout.shortcut_creator_list);
        LinearLayout lst = (LinearLayout) findViewById(R.id.list);

        ArrayList<NodeDetails> nodes = reg.listNodes();
        // The third child of the inflated layout is removed only when at least one node exists, so
        // it shows only for an empty list.
        if (nodes.size() > 0) {
            lst.removeViewAt(2);
        }
        for (NodeDetails node : nodes) {
            lst.addView(getView(lst, node));
        }
    }

    private View getView(ViewGroup view, NodeDetails details) {
        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.baselist_item, view, false);
        ((TextView) v.findViewById(R.id.label)).setText(details.name);
        v.setOnClickListener(this);
        // The tag is the only link from a row back to its node; onClick casts it back to
        // NodeDetails.
        v.setTag(details);
        return v;
    }

    @Override
    public void onClick(View v) {
        NodeDetails nodeDetails = (NodeDetails) v.getTag();

        Intent shortcutIntent = PageFragmentActivity.getIntent(nodeDetails.id);
        shortcutIntent.setClass(app, PageFragmentActivity.class);
        // NEW_TASK with CLEAR_TOP lets the shortcut launch from the home screen and reuse an
        // existing PageFragmentActivity instead of stacking another.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, nodeDetails.name);
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        // The shortcut data reaches the caller only as this result, so it must be set before
        // finish().
        setResult(Activity.RESULT_OK, intent);
        Toast.makeText(this, "Shortcut created", Toast.LENGTH_SHORT).show();
        finish();
    }
}
