package net.peltevia.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DB {

	private static Connection conn;
	private static PreparedStatement update, insert, select, 
	                                  delete, selectType, insertType, deleteType;

	
	/**
	 * when the DB is started, raw SQL strings are loaded once into memory and compiled once accordingly. When queries need to be issued, they only need to fill the gaps in the raw SQL strings.
	 * This is considered safe because SQLite (and SQL in general) is dynamic typed, so different types can be put into the same column of the DB!
	 * (though that can wreak havoc if you SELECT without being aware of this or naively assume you'll be getting Strings all the time and call getString(atColumn), only to receive an int or double from the DB and crash with an ""Error converting result from..."-exception ... ).
	 * this does NOT mean that such errors don't occur, just that they're more predictable this way.
	 */
	private static final String 
		// table options
		rawStringSelect = "select * from options where key=?", // getXYZValues
		rawStringDelete = "delete from options where key=?", // deleteOptionByName
		rawStringInsert = "insert into options (key, value) values (?, ?);", // insertXYZValue
		rawStringUpdate = "update options set key=?, value=? where key=?", // updateXYZValue
		// table types ... used to get/insert resp. the type for a specifc key/option
		rawTypeSelect = "select type from types where key=?",
		rawTypeInsert = "insert into types values (?, ?)",
		rawTypeDelete = "delete from types where key=?"; // deleteOptionByName
	
	
	/**
	 * connects to the DB, creates the tables if necessary and prepares the statements
	 * @param dbFile - the file to use (e.g. options.db)
	 * @throws SQLException
	 */
	public static void start(String dbFile) throws SQLException {
		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e1) {
			System.err.println("SQLite Driver is missing");
		}
		conn = DriverManager.getConnection("jdbc:sqlite:"+dbFile); // database is created if necessary
		final Statement stat = conn.createStatement();
		
		// table setup
		stat.executeUpdate("create table if not exists options (id integer primary key autoincrement, key text, value);"); 
		stat.executeUpdate("create table if not exists types (key text primary key, type varchar(100));");// the type is "text", "integer", "real" or "blob"
		stat.close();
		select = conn.prepareStatement(rawStringSelect);
		delete = conn.prepareStatement(rawStringDelete);
		insert = conn.prepareStatement(rawStringInsert);
		update = conn.prepareStatement(rawStringUpdate);
		selectType = conn.prepareStatement(rawTypeSelect);
		insertType = conn.prepareStatement(rawTypeInsert);
		deleteType = conn.prepareStatement(rawTypeDelete);
		
		
	}
	
	
	public synchronized static String getType(String key) throws SQLException {
		selectType.setString(1, key);
		ResultSet rs = selectType.executeQuery();
		if (rs.next()) { // if there is any ...
			return rs.getString(1);
		} else return null;
	}
	
	private synchronized static void setType(String key, String type) throws SQLException {
		insertType.setString(1, key);
		insertType.setString(2, type);
		insertType.executeUpdate();
	}
	public synchronized static int getCount(String key) throws SQLException {
		try (PreparedStatement stat = conn.prepareStatement("select count(*) from options where key=?")) {
			stat.setString(1, key);
			ResultSet rs = stat.executeQuery();
			rs.next();

			return rs.getInt(1);
		}
	}
	
	
	private synchronized static void genericInsert(String key, Serializable value) throws GridSQLException, SQLException {
	
		String needType = null;
		insert.setString(1, key);
		if (value instanceof String) {
			needType = "text";
			insert.setString(2, value.toString());
		} else if (value instanceof Integer) {
			needType = "integer";
			insert.setInt(2, (Integer)value);
		} else if (value instanceof Double) {
			needType = "real";
			insert.setDouble(2, (Double)value);
		} else if (value instanceof Object) {
			needType = "blob";
			try {
				insert.setString(2, DB.serialize(value));
			} catch (IOException e) {
				throw new GridSQLException(e.toString()+" - "+e.getMessage()); 
			}
		}
		if (needType == null) {
			throw new GridSQLException("Invalid type.");
		}
		
		String gotType = getType(key);
		if (gotType == null) {
			setType(key, needType);
		} else {
			if (!gotType.equals(needType)) {
				throw new GridSQLException("GridFramework: Same key => same type (need "+needType+", found "+gotType+")");
			}
		}
			
		insert.executeUpdate();
	}
	public static String getHex(byte [] raw) {
	    String HEXES = "0123456789ABCDEF";
		if ( raw == null ) {
	       return null;
	    }
	    final StringBuilder hex = new StringBuilder( 2 * raw.length );
	    for ( final byte b : raw ) {
	      hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
	    }
	    return hex.toString();
	  }
	private static byte[] hexStringToByteArray(String s) {
	    byte[] b = new byte[s.length() / 2];
	    for (int i = 0; i < b.length; i++) {
	      int index = i * 2;
	      int v = Integer.parseInt(s.substring(index, index + 2), 16);
	      b[i] = (byte) v;
	    }
	    return b;
	  }
	private static String serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(bos);
	    oos.writeObject(obj);
	    return getHex(bos.toByteArray());

	}
	private static Serializable deserialize(String s) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(hexStringToByteArray(s));
	    ObjectInputStream ois = new ObjectInputStream(bis);
	    return (Serializable)ois.readObject();

	}
	private synchronized static void genericUpdate(String key, Serializable value) throws GridSQLException, SQLException {
		
			// set the key in raw SQL (postion 1 & 3; 1st & 3rd '?' in out parameterized SQL)
			update.setString(1, key);
			update.setString(3, key);
			
			String needType = null;
			if (value instanceof String) {
				needType = "text";
				update.setString(2, value.toString());
			} else if (value instanceof Integer) {
				needType = "integer";
				update.setInt(2, (Integer)value);
			} else if (value instanceof Double) {
				needType = "real";
				update.setDouble(2, (Double)value);
			} else if (value instanceof Object) {
				needType = "blob";
				try {
					update.setString(2, DB.serialize(value));
				} catch (IOException e) {
					throw new GridSQLException(e.toString()+" - "+e.getMessage());
				}
			}
			if (needType == null) {
				throw new GridSQLException("Invalid type.");
			}
			String gotType = getType(key);
			
			if (getCount(key) != 1) {
				throw new GridSQLException("GridFramework: Invalid number of entries: "+getCount(key)+"; can't update.");
			}
			if (!gotType.equals(needType)) {
				throw new GridSQLException("GridFramework: Updating must preserve type (need "+needType+", found "+gotType+")");
			}
			
			update.executeUpdate();

	}
	
	/**
	 * insert a String into the DB
	 * @param key
	 * @param value
	 * @throws GridSQLException - if the update would corrupt the options type-policy
	 * @throws SQLException
	 */
	public synchronized static void insertStringValue(String key, String value) throws GridSQLException, SQLException {
		genericInsert(key, value);
	}
	
	/**
	 * update a String in the DB
	 * @param key
	 * @param value
	 * @throws GridSQLException - if the update would corrupt the options type-policy
	 * @throws SQLException
	 */
	
	public synchronized static void updateStringValue(String key, String value) throws GridSQLException, SQLException {
			genericUpdate(key, value);
	}
	
	public synchronized static String[] getStringValues(String key) throws GridSQLException, SQLException {
		String type = getType(key);
		if (type == null) {
			return new String[0];
		} else {
			if (!type.equals("text")) {
				throw new GridSQLException("Wrong type (expected text, found "+type+")");
			}
		}
		ArrayList<String> values = new ArrayList<String>();
		
		select.setString(1, key);
		ResultSet rs = select.executeQuery();
		
	
		while (rs.next()) {
			values.add(rs.getString(3));
		}
		rs.close();
		
		return values.toArray(new String[0]);
	}

	/**
	 * insert an int into the DB
	 * @param key
	 * @param value
	 * @throws GridSQLException - if the update would corrupt the options type-policy
	 * @throws SQLException
	 */
	public synchronized static void insertIntValue(String key, int value) throws GridSQLException, SQLException {
		genericInsert(key, value);
	}
	/**
	 * update an int-value in the DB
	 * @param key
	 * @param value
	 * @throws GridSQLException - if the update would corrupt the options type-policy
	 * @throws SQLException
	 */
	
	public synchronized static void updateIntValue(String key, int value) throws GridSQLException, SQLException {
			genericUpdate(key, value);
	}
	
	public synchronized static int[] getIntValues(String key) throws GridSQLException, SQLException {
		String type = getType(key);
		if (type == null) {
			return new int[0];
		} else {
			if (!type.equals("integer")) {
				throw new GridSQLException("Wrong type (expected integer, found "+type+")");
			}
		}
		ArrayList<Integer> values = new ArrayList<Integer>();
		
		select.setString(1, key);
		ResultSet rs = select.executeQuery();
		
	
		while (rs.next()) {
			values.add(rs.getInt(3));
		}
		rs.close();
		
		int[] ret = new int[values.size()];
		for (int i=0; i< values.size(); i++) {
			ret[i] = values.get(i);
		}
		return ret;
	}

	/**
	 * insert a double into the DB
	 * @param key
	 * @param value
	 * @throws GridSQLException - if the update would corrupt the options type-policy
	 * @throws SQLException
	 */
	public synchronized static void insertDoubleValue(String key, double value) throws GridSQLException, SQLException {
		genericInsert(key, value);
	}
	/**
	 * update a double in the DB
	 * @param key
	 * @param value
	 * @throws GridSQLException - if the update would corrupt the options type-policy
	 * @throws SQLException
	 */
	
	public synchronized static void updateDoubleValue(String key, double value) throws GridSQLException, SQLException {
			genericUpdate(key, value);
	}
	public synchronized static double[] getDoubleValues(String key) throws GridSQLException, SQLException {
		String type = getType(key);
		if (type == null) {
			return new double[0];
		} else {
			if (!type.equals("real")) {
				throw new GridSQLException("Wrong type (expected real, found "+type+")");
			}
		}
		ArrayList<Double> values = new ArrayList<Double>();
		
		select.setString(1, key);
		ResultSet rs = select.executeQuery();
		
	
		while (rs.next()) {
			values.add(rs.getDouble(3));
		}
		rs.close();
		
		double[] ret = new double[values.size()];
		for (int i=0; i< values.size(); i++) {
			ret[i] = values.get(i);
		}
		return ret;
	}

	public synchronized static void insertObjectValue(String key, Serializable value) throws GridSQLException, SQLException {
		genericInsert(key, value);
	}
	
	
	public synchronized static void updateObjectValue(String key, Serializable value) throws GridSQLException, SQLException {
			genericUpdate(key, value);
	}
	
	public synchronized static Serializable[] getObjectValues(String key) throws GridSQLException, SQLException {
		String type = getType(key);
		if (type == null) {
			return new Serializable[0];
		} else {
			if (!type.equals("blob")) {
				throw new GridSQLException("Wrong type (expected blob, found "+type+")");
			}
		}
		ArrayList<Serializable> values = new ArrayList<Serializable>();
		
		select.setString(1, key);
		ResultSet rs = select.executeQuery();
		
	
		while (rs.next()) {
			try {
				values.add(deserialize(rs.getString(3)));
			} catch (Exception e) {
				rs.close();
				throw new GridSQLException(e.toString()+" - "+e.getMessage());
			}
		}
		rs.close();
		
		return values.toArray(new Serializable[0]);
	}
	public synchronized static void deleteOptionByName(String key) throws SQLException {
		delete.setString(1, key);
		delete.executeUpdate();
		// the key may come back with another type
		deleteType.setString(1, key);
		deleteType.executeUpdate();
	}
	

	public synchronized static String[] query(String q) throws SQLException {
		
		
		ArrayList<String> values = new ArrayList<String>();
		
		try (Statement stat = conn.createStatement(); ResultSet rs = stat.executeQuery(q)) {
			while (rs.next()) {
				String row = "";
				// read columns until the index runs past the last one
				for (int column=1; column<100; column++) {
					try {
						row += rs.getString(column)+"; ";
					} catch (Exception e) {
						break;
					}
				}
				values.add(row);
			}
		}
		
		return values.toArray(new String[1]);
	}
	public static boolean ready() {
		try {
			return conn != null && !conn.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}
	public static void deleteAllOptions() throws SQLException {
		try (Statement stat = conn.createStatement()) {
			stat.executeUpdate("delete from options;");
			stat.executeUpdate("delete from types;");
		}
	}
}
