/*
 * Writes every log line locally and forwards it to the server as a ClientLogEvent tagged LOG, ERR
 * or OUT. The client is static and set by setClient; before that, or when sending fails, the event
 * is only printed and the failure reported on the original error stream. captureSysOut and
 * captureSysErr redirect the standard streams so each completed line also becomes a log event.
 */
package net.peltevia.client;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.peltevia.server.Log;
import net.tcp.client.InterfaceToServer;

public class Logger {


    private static InterfaceToServer client;
    /**
     * The original streams, kept at class load, so output written after capture still reaches the
     * console and Logger's own printing does not loop back into the capture.
     */
    private static PrintStream out = System.out;
    private static PrintStream err = System.err;


    /**
     * This method enables stream capturing on System.out and diverts any call to
     * System.out.println() to the log method of the default client.
     */
    public static void captureSysOut() {
        OutputStream os = new OutputStream() {

            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                bos.write(b);
                out.write(b);
                // Bytes are echoed at once but buffered until a newline, so one event is sent per
                // line; trim drops the newline and any trailing carriage return.
                if ((char) b == '\n') {
                    Logger.log("(SYSOUT) " + bos.toString().trim());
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
                if ((char) b == '\n') {
                    Logger.err("(SYSERR) " + bos.toString().trim());
                    bos.reset();
                }
            }

        };
        System.setErr(new PrintStream(os));
    }

    public static class ClientLogEvent implements Serializable {
        private static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        private String message;
        private long time;
        private int type;

        public ClientLogEvent(String message, int type) {
            this.message = message;
            this.type = type;
            this.time = System.currentTimeMillis();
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

        public String toString() {
            // type indexes this array, so it must be 0, 1 or 2; an event of type 0 logged at half
            // past two in the afternoon prints as "[LOG] 14:30:00", a tab, then the message.
            String[] typeString = {"LOG", "ERR", "OUT"};
            Date resultdate = new Date(time);
            // the one formatter is shared by every thread that logs
            synchronized (sdf) {
                return "[" + typeString[type] + "] " + sdf.format(resultdate) + "\t" + message;
            }
        }
    }

    public static void setClient(InterfaceToServer client) {
        Logger.client = client;
    }

    public static void log(String s) {
        ClientLogEvent e = new ClientLogEvent(s, Log.TYPE_LOG);
        out.println(e);
        try {
            // With no client set, send throws NullPointerException, which is caught here, so
            // logging works before a connection exists.
            client.send(e);
        } catch (Exception e1) {
            err.println("Couldn't forward log message to server: " + e1);
        }
    }

    public static void err(String s) {
        ClientLogEvent e = new ClientLogEvent(s, Log.TYPE_ERR);
        out.println(e);
        try {
            client.send(e);
        } catch (Exception e1) {
            err.println("Couldn't forward log message to server: " + e1);
        }
    }

    public static void err(Exception e) {
        // The full stack trace, line breaks included, is sent as one ERR message.
        err(stackTraceToString(e));
    }

    public static void out(String s) {
        ClientLogEvent e = new ClientLogEvent(s, Log.TYPE_OUT);
        out.println(e);
        try {
            client.send(e);
        } catch (Exception e1) {
            err.println("Couldn't forward log message to server: " + e1);
        }
    }

    private static String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
