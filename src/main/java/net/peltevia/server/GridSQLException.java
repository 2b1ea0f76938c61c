/*
 * Extends SQLException so that DB's type-policy errors, such as reusing a key with another type,
 * pass through throws clauses and catch blocks written for SQLException, which is why DBHandler
 * logs and returns them like any database failure. Each constructor only forwards its arguments to
 * the matching superclass constructor.
 */
package net.peltevia.server;

import java.sql.SQLException;

public class GridSQLException extends SQLException {

	public GridSQLException() {
		super();
	}

	public GridSQLException(String reason, String sqlState, int vendorCode,
			Throwable cause) {
		super(reason, sqlState, vendorCode, cause);
	}

	public GridSQLException(String reason, String SQLState, int vendorCode) {
		super(reason, SQLState, vendorCode);
	}

	public GridSQLException(String reason, String sqlState, Throwable cause) {
		super(reason, sqlState, cause);
	}

	public GridSQLException(String reason, String SQLState) {
		super(reason, SQLState);
	}

	public GridSQLException(String reason, Throwable cause) {
		super(reason, cause);
	}

	public GridSQLException(String reason) {
		super(reason);
	}

	public GridSQLException(Throwable cause) {
		super(cause);
	}

}
