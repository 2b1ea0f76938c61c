package net.peltevia.server;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import net.peltevia.client.Logger;
import net.tcp.server.InterfaceToClient;

/**
 * the Log class provides a way to routinely print messages in a timestamped
 * format. Whenever you want to print a message, use one of the "out","log",
 * or "err" methods provided by this class. They will automatically be sent to
 * logListeners and processed normally (as in timestamped human readable messages with keys)
 */
public class Log {
	
	/**
	 * Replaces System.out with a stream that echoes each byte to the original stdout and collects
	 * bytes until a newline. Each completed line is then logged through silentLog.
	 */
	public static void captureSysOut() {
		OutputStream os = new OutputStream() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			@Override
			public synchronized void write(int b) {
				bos.write(b);
				out.write(b);
				if (((char)b)=='\n') {
					// silentLog does not print, because the bytes were already echoed above. trim
					// also removes a trailing '\r'.
					silentLog("(SYSOUT) " + bos.toString().trim());
					bos.reset();
				}
			}
		};
		System.setOut(new PrintStream(os));
	}
	
	public static void captureSysErr() {
		OutputStream os = new OutputStream() {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			@Override
			public synchronized void write(int b) {
				bos.write(b);
				err.write(b);
				if (((char)b)=='\n') {
					silentLog("(SYSERR) " + bos.toString().trim());
					bos.reset();
				}
			}
		};
		System.setErr(new PrintStream(os));
	}
	
	
	/**
	 * These keep the streams present when Log is initialised. After captureSysOut or
	 * captureSysErr, writing here reaches the console without passing through the capture again.
	 */
	private static PrintStream out = System.out;
	private static PrintStream err = System.err;
	private static BufferedWriter logfile;

	
	
	private static Vector<LogListener> listeners = new Vector<LogListener>();
	private static Vector<LogEvent> pastEvents = new Vector<LogEvent>();
	
	/**
	 * These values index the {"L", "E", "O"} array in LogEvent.toString, so a type outside 0..2
	 * throws there.
	 */
	public static final int TYPE_LOG = 0;
	public static final int TYPE_ERR = 1;
	public static final int TYPE_OUT = 2;
	
	
	public static class LogEvent {
		private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

		private String message;
		private long time;
		private int type;
		private InterfaceToClient client;

		public LogEvent(String message, int type, InterfaceToClient client) {
			this(message, System.currentTimeMillis(), type, client);
		}
		
		public LogEvent(String message, long time, int type, InterfaceToClient client) {
			this.message = message;
			this.type = type;
			this.client = client;
			this.time = time;
		}
		
		public LogEvent(String message, int type) {
			this(message, type, null);
		}

		public String getMessage() {
			return message;
		}

		public long getTime() {
			return time;
		}

		public int getType() {
			return type;
		}

		public InterfaceToClient getClient() {
			return client;
		}

		public boolean isServerLog() {
			return (client == null);
		}

		@Override
		public String toString() {
			String r = "";
			
			// format: "[" + "CL#<clientid>" or "SRV" + " " + type key + "] " + time + "\t" + message
			/*
			So:
			
			[CL#44 E] 11:55:55	My error message.
			[SRV O] 11:55:55	My customize message.
			[CL#44 O] 11:55:55	Hey user.
			[SRV L] 11:55:55	Something's up.
			 */
			if (client==null) {
				r += "[SRV ";
			} else {
				r += "[CL#" + client.getClientId() + " ";
			}
			r += new String[] {"L", "E", "O"}[type];


			// resolve date (Date object)
			Date resultdate = new Date(time);
			r += "] " + sdf.format(resultdate) + "\t" + message;
			return r;
		}

	}
	
	
	/**
	 * logs a message to stdout in a timestamped form and notifies
	 * all listeners.
	 * @param msg the message to log
	 */
	public static synchronized void log(String msg){
		LogEvent e = new LogEvent(msg, TYPE_LOG);
		out.println(e);
		for (LogListener l : listeners) {
			l.serverLog(e);
		}
		pastEvents.add(e);
		writeToLogFile(e);
	}
	
	/**
	 * this is a goofy method which is used when capturing
	 * system.out / system.err
	 * if you're using this somewhere you probably have an infinite loop
	 * but these methods are only used to capture and log System.out / System.err
	 * and SHOULD NOT be used explicitly
	 * @param msg
	 */
	private static synchronized void silentLog(String msg){
		LogEvent e = new LogEvent(msg, TYPE_LOG);
		for (LogListener l : listeners) {
			l.serverLog(e);
		}
		pastEvents.add(e);
		writeToLogFile(e);
	}
	
	/**
	 * prints an error message "msg" to stderr in a timestamped form.
	 * @param msg the message to print
	 */
	public static synchronized void err(String msg) {
		LogEvent e = new LogEvent(msg, TYPE_ERR);
		err.println(e);
		for (LogListener l : listeners) {
			l.serverErr(e);
		}
		pastEvents.add(e);
		writeToLogFile(e);
	}
	
	/**
	 * prints the stacktrace of an exception to stderr in a timestamped form
	 * @param e the exception to print the stacktrace of
	 */
	public static synchronized void err(Exception e) {
		err(stackTraceToString(e));
	}
	
	
	/**
	 * print a message to stdout in timestamped form
	 * @param msg the actual message to print
	 */
	public static synchronized void out(String msg) {
		LogEvent e = new LogEvent(msg, TYPE_OUT);
		out.println(e);
		for (LogListener l : listeners) {
			l.serverOut(e);
		}
		pastEvents.add(e);
		writeToLogFile(e);
	}
	
	/**
	 * prints a log event received from a client and notifies all listeners
	 * @param event the event sent by the client
	 * @param client the client that sent the event
	 */
	public static synchronized void processClientLogEvent(Logger.ClientLogEvent event, InterfaceToClient client){
		LogEvent e = new LogEvent(event.getMessage(), event.getTime(), event.getType(), client);
		
		// A client event with any other type is neither printed nor passed to listeners. It is
		// still stored below, and a replay hands it to clientOut.
		if (e.getType() == TYPE_LOG) {
			out.println(e);
			for (LogListener l : listeners) {
				l.clientLog(e);
			}
			writeToLogFile(e);
		} else if (e.getType() == TYPE_ERR) {
			err.println(e);
			for (LogListener l : listeners) {
				l.clientErr(e);
			}
			writeToLogFile(e);
		} else if (e.getType() == TYPE_OUT) {
			out.println(e);
			for (LogListener l : listeners) {
				l.clientOut(e);
			}
			writeToLogFile(e);
		}
		
		// keep a sorted log (earlier events first)
		boolean inserted = false;
		for (int i = 0; i < pastEvents.size(); i++) {
			if (pastEvents.get(i).getTime() > event.getTime()) {
				pastEvents.insertElementAt(e, i);
				inserted = true;
				break;
			}
		}
		if (!inserted) {
			pastEvents.add(e);
		}
	}
	
	private static String stackTraceToString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * adds a LogListener
	 * @param l the listener to add
	 */
	public static synchronized void addListener(LogListener l) {
		listeners.add(l);
		
		// Replay runs while still holding Log's lock, so no event is logged between registration
		// and replay. This means the listener neither misses an event nor sees one twice.
		if (l.pastLogEventsToo()) {
			replayHistoryTo(l);
		}
		
	}
	
	/**
	 * removes a LogListener previously added with addListener
	 * @param l the listener to remove
	 */
	public static synchronized void removeListener(LogListener l) {
		listeners.remove(l);
	}
	

	/**
	 * "replay" will feed all past logging events to a given listener
	 * @param l the listener which will receive past events
	 */
	private static synchronized void replayHistoryTo(LogListener l) {
		for (LogEvent e : pastEvents) {
			if (e.type == TYPE_LOG) {
				if (e.getClient()==null) {
					l.serverLog(e);
				} else {
					l.clientLog(e);
				}
			} else if (e.type == TYPE_ERR) {
				if (e.getClient()==null) {
					l.serverErr(e);
				} else {
					l.clientErr(e);
				}
			} else {
				if (e.getClient()==null) {
					l.serverOut(e);
				} else {
					l.clientOut(e);
				}
			}
		}
	}
	
	/**
	 * sets up a logfile into which the GridServer will write all messages printed
	 * @param f the file to which to write to
	 * @throws IOException if the given file cannot be opened for writing
	 */
	public static synchronized void setLogFile(File f) throws IOException {
		// FileWriter overwrites any existing content of f.
		logfile = new BufferedWriter(new FileWriter(f));
	}
	
	private static synchronized void writeToLogFile(LogEvent event){
		if (logfile!=null) {
			try {
				logfile.write(event + "\n");
				// Flushed per event, so the file is current even if the process stops abruptly.
				logfile.flush();
			} catch (IOException e) {
				// Cleared before calling err, whose own writeToLogFile call then skips the file
				// instead of failing again.
				logfile = null;
				err("A problem occurred trying to write to logfile.");
				err(e);
				// to the stream Log keeps, not to a captured System.err, whose lock would be
				// taken while Log's is held
				e.printStackTrace(err);
			}
		}
	}
	
	
	
}
