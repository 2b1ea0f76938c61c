/*
 * Checks the option database's typing rules: a key keeps the type of its first value until
 * deleted, an update needs exactly one entry, and reads of missing or deleted keys return empty
 * arrays.
 */
package net.peltevia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class DBTest {

	@Before
	public void emptyDB() throws Exception {
		// DB is shared by every test in this JVM, so a temporary database is started only when
		// none is running, and then emptied.
		if (!DB.ready())
			DB.start(File.createTempFile("db_", ".sqlite").getPath());
		DB.deleteAllOptions();
	}

	@Test
	public void eachKeyKeepsOneTypeAndUpdatesOnlyASingleEntry() throws Exception {
		DB.insertStringValue("dbtest_text", "a");
		DB.updateStringValue("dbtest_text", "b");
		assertArrayEquals(new String[] { "b" }, DB.getStringValues("dbtest_text"));
		// dbtest_text holds text, so an integer insert and a real read are both refused.
		refused(() -> { DB.insertIntValue("dbtest_text", 1); return null; }, "GridFramework: Same key => same type (need integer, found text)");
		refused(() -> DB.getDoubleValues("dbtest_text"), "Wrong type (expected real, found text)");

		DB.insertStringValue("dbtest_text", "c");
		// A second insert makes two entries, and update refuses to pick one; both values stay.
		refused(() -> { DB.updateStringValue("dbtest_text", "d"); return null; }, "GridFramework: Invalid number of entries: 2; can't update.");
		assertArrayEquals(new String[] { "b", "c" }, DB.getStringValues("dbtest_text"));

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("file.nii", "ad");
		DB.insertObjectValue("dbtest_object", map);
		assertArrayEquals(new Serializable[] { map }, DB.getObjectValues("dbtest_object"));
		assertArrayEquals(new int[0], DB.getIntValues("dbtest_missing"));

		// a deleted key reads as empty and may come back with another type
		DB.deleteOptionByName("dbtest_text");
		DB.deleteOptionByName("dbtest_object");
		assertArrayEquals(new String[0], DB.getStringValues("dbtest_text"));
		assertArrayEquals(new Serializable[0], DB.getObjectValues("dbtest_object"));
		DB.insertIntValue("dbtest_text", 1);
		assertArrayEquals(new int[] { 1 }, DB.getIntValues("dbtest_text"));
	}

	/**
	 * Passes only when the call throws GridSQLException with exactly this message.
	 */
	private static void refused(Callable<?> call, String message) throws Exception {
		try {
			call.call();
			fail("accepted: " + message);
		} catch (GridSQLException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
