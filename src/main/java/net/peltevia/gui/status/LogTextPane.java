/*
 * A read-only, wrapping monospaced text area in a scroll pane that registers itself with Log as a
 * listener. Its six callbacks do nothing here. Subclasses override the ones they need and pass the
 * messages to appendOut, appendErr or appendDebug, which add a timestamp and a tag and hand the
 * text to append.
 */
package net.peltevia.gui.status;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.peltevia.server.GridServer;
import net.peltevia.server.Log;
import net.peltevia.server.LogListener;

/**
 * Displays a LogEvent, via a callback method, somehow.
 * 
 */
public class LogTextPane extends JPanel implements LogListener {

    public static final int TYPE_CLIENT = 0;
    public static final int TYPE_ALL_ERRORS = 1;
    public static final int TYPE_SERVER = 2;

    protected GridServer server;
    
    protected JTextArea ta;

    public LogTextPane(GridServer server) {
        this.server = server;

        setPreferredSize(new Dimension(500, 100));
        ta = new JTextArea();
        ta.setFont(new Font("Monospaced", Font.PLAIN, 11));
        setLayout(new BorderLayout());
        ta.setEditable(false);
        ta.setLineWrap(true);
        add(new JScrollPane(ta));

        // Each instance, including every subclass instance, is registered as soon as this
        // constructor runs.
        Log.addListener(this);
    }

    public void clientErr(Log.LogEvent e) {
    }

    public void clientLog(Log.LogEvent e) {
    }

    public void clientOut(Log.LogEvent e) {
    }

    public void serverErr(Log.LogEvent e) {
    }

    public void serverLog(Log.LogEvent e) {
    }

    public void serverOut(Log.LogEvent e) {
    }
    
    public boolean pastLogEventsToo() {
        return false;
    }

    public synchronized void append(String string) {
    	// Both updates are queued on the event thread, which runs them in order, so the caret
    	// moves to the new end only after the text is in and the view stays on the latest line.
    	SwingUtilities.invokeLater(new Runnable() {
    		@Override
    		public void run() {
    			ta.append(string);
    		}
		});
    	
    	SwingUtilities.invokeLater(new Runnable() {
    		@Override
    		public void run() {
    			ta.setCaretPosition(ta.getDocument().getLength());
    		}
		});
    }

    public synchronized void appendOut(String msg) {
        // The newline comes first, so each entry starts a fresh line and the area begins with one
        // empty line, for example "\n[hh:mm:ss]  msg".
        String newline = "\n[" + date() + "]  " + msg;
        append(newline);
    }

    public synchronized void appendErr(String msg) {
        String newline = "\n[" + date() + " ERR]  " + msg;
        append(newline);
    }

    public synchronized void appendDebug(String msg) {
        String newline = "\n[" + date() + " LOG]  " + msg;
        append(newline);
    }

    /**
     * Builds a new formatter on every call and formats the current local time as hours, minutes
     * and seconds.
     */
    public String date() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(cal.getTime());
    }
}
