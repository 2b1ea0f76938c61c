/*
 * Checks how ADRankingPayload validates its settings and what processSettings stores in the DB
 * options that are read back here: the fold-wise test and train sets, all file paths, the class
 * per file and the bin size. The settings helper starts from the defaults of the payload's own
 * settings tabs and overrides only the keys under test, and ADRankingWorkflowTest reuses it. Each
 * test starts from an empty option store, so anything read back comes from that test's own
 * processSettings call.
 */
package net.prilenor.adranking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.peltevia.gui.SettingsTab;
import net.peltevia.gui.widgets.SettingsWidget;
import net.peltevia.server.DB;

public class ADRankingPayloadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects each error that processSettings reports through errors::add; JUnit makes a new
	 * instance per test, so each test starts with an empty list.
	 */
	private List<String> errors = new ArrayList<String>();

	@Before
	public void emptyDB() throws Exception {
		// The DB is started on a temp SQLite file only when it isn't ready yet. Deleting all
		// options clears whatever earlier tests stored, and the zero count of train_sets in the
		// last test relies on that.
		if (!DB.ready())
			DB.start(File.createTempFile("db_", ".sqlite").getPath());
		DB.deleteAllOptions();
	}

	/**
	 * The settings as the payload's window reads them, with its defaults, the given output folder
	 * and training files, lower-case labels and cross-validation.
	 */
	public static HashMap<String, Serializable> settings(File out, File[][] train, double folds) {
		HashMap<String, Serializable> s = new HashMap<String, Serializable>();
		// Every widget of every tab supplies its value first, so any key the test leaves alone
		// keeps the payload's default.
		for (SettingsTab tab : new ADRankingPayload().getSettingsGUI())
			for (Map.Entry<String, SettingsWidget> w : tab.getSettingsWidgets().entrySet())
				s.put(w.getKey(), w.getValue().getWidgetValue());
		s.put("output_path", out.getPath());
		s.put("class1", "ad");
		s.put("class2", "hc");
		// The bin size is given as a double, the way a widget returns it; the cross-validation
		// test reads it back from the DB as the int 4096.
		s.put("bin_size", 4096.0);
		s.put("trainfiles_class_1", train[0]);
		s.put("trainfiles_class_2", train[1]);
		s.put("num_folds", folds);
		return s;
	}

	private File[][] files(File root, int n) {
		// Only File objects are built, and no files are created. For i = 0 the pair is
		// AD/ADNI_000_S_0000_MR.nii and HC/ADNI_100_S_1000_MR.nii.
		File[][] f = new File[2][n];
		for (int i = 0; i < n; i++) {
			f[0][i] = new File(root, "AD/ADNI_00" + i + "_S_000" + i + "_MR.nii");
			f[1][i] = new File(root, "HC/ADNI_10" + i + "_S_100" + i + "_MR.nii");
		}
		return f;
	}

	/** stores the settings with the files below root moved to /mnt/nii on the clients */
	private void processMovedToMnt(File root, File[][] train, File[][] test, boolean simple) {
		// Uses two folds, and the server root is replaced by /mnt/nii/ for the clients; simple
		// chooses between the given test files and cross-validation.
		HashMap<String, Serializable> s = settings(tmp.getRoot(), train, 2.0);
		s.put("simple_validation_enabled", simple);
		s.put("testfiles_class_1", test[0]);
		s.put("testfiles_class_2", test[1]);
		s.put("nifti_root_server", root);
		s.put("nifti_root_clients", "/mnt/nii/");
		new ADRankingPayload().processSettings(s, errors::add);
	}

	@Test
	public void validateSettingsNamesTheFirstThingMissing() {
		ADRankingPayload payload = new ADRankingPayload();
		File[][] train = files(tmp.getRoot(), 2);
		assertNull(payload.validateSettings(settings(tmp.getRoot(), train, 4.0)));

		// Each case changes one key of a fresh copy. With 4 files in all, 4 folds pass the
		// baseline above while 5 fail, so the number of folds is checked against the total over
		// both classes.
		Object[][] cases = {
				{ "output_path", "", "Please specify working directory" },
				{ "class2", "", "Please specify class labels" },
				{ "class2", "ad", "Class labels may not be identical." },
				{ "trainfiles_class_1", new File[0], "No files given for train set for class 1" },
				{ "trainfiles_class_2", new File[0], "No files given for train set for class 2" },
				{ "num_folds", 5.0, "Less files than folds; this it not going to work." },
				{ "simple_validation_enabled", true, "No files given for test set for class 1" } };
		for (Object[] c : cases) {
			HashMap<String, Serializable> s = settings(tmp.getRoot(), train, 4.0);
			s.put((String) c[0], (Serializable) c[1]);
			assertEquals(c[2], payload.validateSettings(s));
		}
	}

	@Test
	public void crossValidationTestsEachFileInExactlyOneFoldAndTrainsOnTheRest() throws Exception {
		File[][] train = files(tmp.getRoot(), 5);
		new ADRankingPayload().processSettings(settings(tmp.getRoot(), train, 3.0), errors::add);

		Vector<String[]> testSets = (Vector<String[]>) DB.getObjectValues("test_sets")[0];
		Vector<String[]> trainSets = (Vector<String[]>) DB.getObjectValues("train_sets")[0];
		HashSet<String> all = new HashSet<String>(Arrays.asList((String[]) DB.getObjectValues("all_nifti_files")[0]));
		assertEquals(10, all.size());
		assertEquals(3, testSets.size());
		List<String> tested = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			tested.addAll(Arrays.asList(testSets.get(i)));
			HashSet<String> rest = new HashSet<String>(all);
			rest.removeAll(Arrays.asList(testSets.get(i)));
			assertEquals(rest, new HashSet<String>(Arrays.asList(trainSets.get(i))));
		}
		// Ten entries that form a set of all ten files mean every file is tested in exactly one
		// fold.
		assertEquals(10, tested.size());
		assertEquals(all, new HashSet<String>(tested));
		HashMap<String, String> classes = (HashMap<String, String>) DB.getObjectValues("classes_for_files")[0];
		// Labels are keyed by absolute path; train[1][3] is an HC file, so it gets class2's label.
		assertEquals("hc", classes.get(train[1][3].getAbsolutePath()));
		assertArrayEquals(new int[] { 4096 }, DB.getIntValues("bin_size"));
		assertEquals(List.of(), errors);
	}

	@Test
	public void simpleValidationStoresOneRunWithPathsMovedToTheClientsRoot() throws Exception {
		// Train files lie directly under root and test files under root/test, so the rewritten
		// test paths keep test/ below /mnt/nii/.
		File root = tmp.newFolder("data");
		File[][] train = files(root, 2);
		File[][] test = files(new File(root, "test"), 1);
		processMovedToMnt(root, train, test, true);

		Vector<String[]> testSets = (Vector<String[]>) DB.getObjectValues("test_sets")[0];
		Vector<String[]> trainSets = (Vector<String[]>) DB.getObjectValues("train_sets")[0];
		assertEquals(1, testSets.size());
		assertArrayEquals(new String[] { "/mnt/nii/test/AD/ADNI_000_S_0000_MR.nii", "/mnt/nii/test/HC/ADNI_100_S_1000_MR.nii" }, testSets.get(0));
		assertArrayEquals(new String[] { "/mnt/nii/AD/ADNI_000_S_0000_MR.nii", "/mnt/nii/AD/ADNI_001_S_0001_MR.nii",
				"/mnt/nii/HC/ADNI_100_S_1000_MR.nii", "/mnt/nii/HC/ADNI_101_S_1001_MR.nii" }, trainSets.get(0));
		assertEquals(6, ((String[]) DB.getObjectValues("all_nifti_files")[0]).length);
		assertEquals(List.of(), errors);
	}

	@Test
	public void aFileOutsideTheServersRootIsReportedInEitherMode() throws Exception {
		File root = tmp.newFolder("data");
		File[][] train = files(root, 2);
		// Only this HC file lies outside root. It fails once in simple mode and once in
		// cross-validation mode, and each failure reports the canonical paths of root and the
		// file.
		train[1][1] = new File(tmp.getRoot(), "elsewhere/HC/ADNI_101_S_1001_MR.nii");
		for (boolean simple : new boolean[] { true, false })
			processMovedToMnt(root, train, files(root, 1), simple);
		assertEquals(2, errors.size());
		for (String e : errors)
			assertEquals("Error translating path from client to server: java.io.IOException: Given root path is not a prefix of file path. ('"
					+ root.getCanonicalPath() + "', '" + train[1][1].getCanonicalPath() + "')", e);
		// Neither failing call left train sets in the emptied DB.
		assertEquals(0, DB.getObjectValues("train_sets").length);
	}
}
