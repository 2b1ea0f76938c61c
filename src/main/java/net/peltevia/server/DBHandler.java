/*
 * Answers client requests for the option store kept by DB. A String[] command of the form
 * GET_<type>_VALUES, with the key as its second element, is answered with the typed values wrapped
 * in a DataResponseContainer. A SetValueContainer inserts or updates one value and is answered
 * with the bare text SET_VALUE_OK. In both paths a failed database call, type-policy violations
 * included, is logged and the exception itself is sent back as the response.
 */
package net.peltevia.server;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;

import net.tcp.server.ServerMessageEvent;
import net.tcp.server.ServerMessageListener;

public class DBHandler implements ServerMessageListener {

	
	

	public void messageReceived(ServerMessageEvent e) {
		if (e.getMessage() instanceof String[]) {
			String cmd = ((String[])e.getMessage())[0];
			// The pattern accepts any word characters, so a command such as GET_FOO_VALUES matches
			// none of the branches below and a null response is sent inside the container.
			if (cmd.matches("GET_\\w+_VALUES")) {
				e.consumed();
				String key = ((String[])e.getMessage())[1];
				Serializable response = null;
				try {
					if (cmd.equals("GET_STRING_VALUES")) {
						response = DB.getStringValues(key);
					} else if (cmd.equals("GET_INT_VALUES")) {
						response = DB.getIntValues(key);
					} else if (cmd.equals("GET_DOUBLE_VALUES")) {
						response = DB.getDoubleValues(key);
					} else if (cmd.equals("GET_OBJECT_VALUES")) {
						response = DB.getObjectValues(key);
					}
				} catch (SQLException e1) {
					Log.err(e1);
					response = e1;
				}
				// Value arrays, nulls and exceptions all travel as the container's payload, unlike
				// the set path, which sends its response unwrapped.
				try {
					DataResponseContainer r = new DataResponseContainer(response);
					e.getClient().send(r);
				} catch (IOException e2) {
					Log.err("Error sending data request response '"+response+"'");
					Log.err(e2);
				}
			}
		}
		if (e.getMessage() instanceof SetValueContainer) {
			SetValueContainer c = (SetValueContainer) e.getMessage();
			Serializable response = "SET_VALUE_OK";
			
			try {
				// String, Integer and Double are tested before the catch-all Object branch so they
				// go to the text, integer and real types rather than being serialized as a blob.
				if (c.value instanceof String) {
					if (c.insert) {
						DB.insertStringValue(c.key, (String) c.value);
					} else {
						DB.updateStringValue(c.key, (String) c.value);
					}
				} else if (c.value instanceof Integer) {
					if (c.insert) {
						DB.insertIntValue(c.key, (Integer) c.value);
					} else {
						DB.updateIntValue(c.key, (Integer) c.value);
					}
				} else if (c.value instanceof Double) {
					if (c.insert) {
						DB.insertDoubleValue(c.key, (Double) c.value);
					} else {
						DB.updateDoubleValue(c.key, (Double) c.value);
					}
				} else if (c.value instanceof Object) {
					if (c.insert) {
						DB.insertObjectValue(c.key, c.value);
					} else {
						DB.updateObjectValue(c.key, c.value);
					}
				}
			} catch (SQLException e1) {
				System.err.println(e1);
				Log.err(e1);
				response = e1;
			}
			
			try {
				
				e.getClient().send(response);
			} catch (IOException e1) {
				Log.err("Error sending response '"+response+"'");
				Log.err(e1);
			}
			
		}
	}

	
	/**
	 * With insert true, another row is added for the key; with false, the single existing row is
	 * replaced, and DB rejects the update if the key has zero or several rows.
	 */
	public static class SetValueContainer implements Serializable {
		public String key;
		public Serializable value;
		public boolean insert;
		public SetValueContainer(String key, Serializable value, boolean insert) {
			this.key = key;
			this.value = value;
			this.insert = insert;
		}
	}
	/**
	 * The envelope for every GET_ reply: the payload holds the value array, null or the
	 * SQLException raised.
	 */
	public static class DataResponseContainer implements Serializable {
		public Serializable payload;
		public DataResponseContainer(Serializable response) {
			payload = response;
		}
	}
}
