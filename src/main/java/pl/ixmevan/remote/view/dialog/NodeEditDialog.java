package pl.ixmevan.remote.view.dialog;

import android.app.Activity;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.remote.R;
import pl.ixmevan.service.DEAService;

/**
 * Adds a base by its IP address, or with a connection manager edits the direct host of that base.
 * An empty or malformed address keeps the dialog open and sends nothing.
 */
public class NodeEditDialog extends AbstractDialog {

	/**
	 * Bases answer on this port only.
	 */
	private static final String PORT = "44544";

	private final DEAService service;
	private final ConnectionManager node;
	private EditText hostView;

	public NodeEditDialog(Activity ctx, DEAService service, ConnectionManager node) {
		super(ctx);
		this.service = service;
		this.node = node;
		this.title = node != null ? node.getDetails().name : ctx.getString(R.string.node_address);
	}

	@Override
	protected View createView(Activity ctx) {
		hostView = new EditText(ctx);
		hostView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		hostView.setHint(R.string.node_address);
		if (node != null) {
			hostView.setText(node.getDetails().directHost);
		}
		return hostView;
	}

	@Override
	protected boolean onPositiveButton() {
		final String host = hostView.getText().toString().trim();
		if (!Patterns.IP_ADDRESS.matcher(host).matches()) {
			hostView.selectAll();
			Toast.makeText(activity, R.string.frm_invalid_value, Toast.LENGTH_SHORT).show();
			return false;
		}
		// An edited base drops its old direct address before the new one is searched.
		String oldHost = node != null ? node.getDetails().directHost : null;
		if (oldHost != null && !oldHost.equals(host)) {
			service.deleteDirectConnection(oldHost, PORT);
		}
		service.addDirectConnection(host, PORT);
		return true;
	}

}
