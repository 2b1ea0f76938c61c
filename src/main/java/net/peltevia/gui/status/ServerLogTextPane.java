/*
 * Shows only the server's own messages: log, output and error events go to appendDebug, appendOut
 * and appendErr with the tags LOG, none and ERR, and client events are ignored.
 */
package net.peltevia.gui.status;

import net.peltevia.server.GridServer;
import net.peltevia.server.Log;

/**
 * A panel for logging stuff sent by server. 
 *
 */
public class ServerLogTextPane extends LogTextPane {
    
    public ServerLogTextPane(GridServer server) {
        super(server);
    }
    
    @Override
    public void serverLog(Log.LogEvent e) {
        appendDebug(e.getMessage());
    }

    @Override
    public void serverOut(Log.LogEvent e) {
        appendOut(e.getMessage());
    }

    @Override
    public void serverErr(Log.LogEvent e) {
        appendErr(e.getMessage());
    }
    
   
    
}
