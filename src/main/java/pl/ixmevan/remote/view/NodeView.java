/*
 * A list row for one connection. It keeps the ConnectionManager inside a context-menu info object,
 * shows status and name text from node events, and sorts by node name. setConnectionManager must
 * be called first, because the getters and compareTo read through the object it creates.
 */
package pl.ixmevan.remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.dea.client.DEANodeStatusEvent;
import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.remote.R;

public class NodeView extends RelativeLayout implements Comparable<NodeView> {

    /**
     * Created by setConnectionManager. The same object is handed to the context menu, so a menu
     * handler can reach the connection from it.
     */
    private NodeViewMenuInfo menuInfo;
    // Actually NodeView contains the ConnectionManager for a given connection
    public NodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setConnectionManager(ConnectionManager connection) {
        menuInfo = new NodeViewMenuInfo(connection);
    }

    public ConnectionManager getConnectionManager() {
        return menuInfo.getConnectionManager();
    }

    public String getNodeId() {
        return menuInfo.getId();
    }

    /**
     * Writes the status event's text into the child with id status, which the layout must provide.
     */
    public void update(DEANodeStatusEvent status) {
        TextView statusView = (TextView) findViewById(R.id.status);
        statusView.setText(status.toString());
    }

    public void update(NodeDetails details) {
        TextView labelView = (TextView) findViewById(R.id.label);
        labelView.setText(details.name);
    }

    /**
     * Returned so that the menu info for a long press carries this row's connection.
     */
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }

    public String getLabel(){
        return menuInfo.getConnectionManager().getDetails().name;
    }
    @Override
    public int compareTo(NodeView another) {
        return this.getLabel().compareTo(another.getLabel());
    }

    public class NodeViewMenuInfo implements ContextMenu.ContextMenuInfo {
        private String id;
        private ConnectionManager connection;

        public NodeViewMenuInfo(ConnectionManager connection) {
            this.connection = connection;
        }

        /**
         * Read from the connection on each call, not stored in this object.
         */
        public String getId() {
            return connection.getId();
        }

        public ConnectionManager getConnectionManager() {
            return connection;
        }



    }
}
