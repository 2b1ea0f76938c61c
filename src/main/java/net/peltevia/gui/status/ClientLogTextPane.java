/*
 * Shows the log, output and error messages of one client connection and drops every event whose
 * client is not the object given at construction.
 */
package net.peltevia.gui.status;

import net.peltevia.server.GridServer;
import net.peltevia.server.Log;
import net.tcp.server.TCPServer;

/**
 * A panel for logging stuff sent by the client. 
 *
 */
public class ClientLogTextPane extends LogTextPane {
    
    private TCPServer.ClientThread client;

    public ClientLogTextPane(GridServer server, TCPServer.ClientThread client) {
        super(server);
        this.client = client;
    }
    
    @Override
    public void clientErr(Log.LogEvent e) {
        // Reference comparison, so only that exact connection object matches.
        if (e.getClient() == client)
        appendErr(e.getMessage());
    }

    @Override
    public void clientOut(Log.LogEvent e) {
        if (e.getClient() == client)
        appendOut(e.getMessage());
    }

    @Override
    public void clientLog(Log.LogEvent e) {
        if (e.getClient() == client)
        appendDebug(e.getMessage());
    }
    
    
    
}
