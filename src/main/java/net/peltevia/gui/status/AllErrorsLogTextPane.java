package net.peltevia.gui.status;

import java.awt.Color;

import net.peltevia.server.GridServer;
import net.peltevia.server.Log;

/**
 * Displays all errors from the server and all clients, regardless of which
 * client generated them.
 * 
 */
public class AllErrorsLogTextPane extends LogTextPane {

    /**
     * Every line is red, since this tab shows errors only.
     */
    public AllErrorsLogTextPane(GridServer server) {
        super(server);
        ta.setForeground(Color.red);
    }

    @Override
    public void clientErr(Log.LogEvent e) {
        // Each client error is prefixed with its client id. It then brings this tab to the front
        // whenever the pane sits inside a LogPane.
        appendErr("[Client " + e.getClient().getClientId() + "]  "
                + e.getMessage());
        // make me active
        if (getParent() != null && getParent() instanceof LogPane) {
            ((LogPane) getParent()).setSelectedComponent(this);
        }
    }

    @Override
    public void serverErr(Log.LogEvent e) {
        appendErr("[Server]  " + e.getMessage());
        // make me active
        if (getParent() != null && getParent() instanceof LogPane) {
            ((LogPane) getParent()).setSelectedComponent(this);
        }
    }

}
