/*
 * Provides a plugin that builds a four-tab settings GUI, checks and stores the chosen settings,
 * builds the job workflow and shows the finished results. The host is expected to call
 * getSettingsGUI, then validateSettings, then processSettings, which writes every value to DB
 * under fixed keys. getWorkflow reads those keys back, so processSettings must have succeeded
 * first. The workflow converts the Nifti files and then creates the runs from the stored train and
 * test sets. getResultsSummary later reads the "run_result" objects and shows one tab per run and
 * classifier.
 */
package net.prilenor.adranking;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import net.peltevia.common.Payload;
import net.peltevia.common.Workflow;
import net.peltevia.gui.MessageBoxer;
import net.peltevia.gui.SettingsTab;
import net.peltevia.gui.widgets.CheckBoxWidget;
import net.peltevia.gui.widgets.ComboBoxWidget;
import net.peltevia.gui.widgets.HiddenWidget;
import net.peltevia.gui.widgets.MultipleFilesSelector;
import net.peltevia.gui.widgets.RadioButtonWidget;
import net.peltevia.gui.widgets.SingleFileSelector;
import net.peltevia.gui.widgets.SpinnerWidget;
import net.peltevia.gui.widgets.TextFieldWidget;
import net.peltevia.server.DB;
import net.peltevia.server.GridSQLException;
import net.peltevia.server.GridServer;
import net.peltevia.server.Log;

/**
 * Payload implementation to run the AD ranking method on Nifti files
 */
public class ADRankingPayload implements Payload {
	
	/**
	 * Reads every object stored under "run_result" and casts each one to ADRankingResult2. Each
	 * result is saved as XML, logged and shown as a text tab; for run 3 with classifier "VFI" the
	 * file is results_run_3_classifier_VFI.xml and the tab is "Run #3 / VFI".
	 */
	@Override
	public Component getResultsSummary() {
		JTabbedPane resultsPane = new JTabbedPane();
		
		Object[] results = null;
		try {
			results = DB.getObjectValues("run_result");
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		for (Object o : results) {
			ADRankingResult2 result = (ADRankingResult2) o;
			result.save("results_run_"+result.runNumber+"_classifier_"+result.classifier+".xml");
			Log.out("RESULTS: RUN " + result.runNumber + ", CLASSIFIER " + result.classifier + "\n" + result.toString());
			JTextArea ta = new JTextArea();
			ta.setText("" + result);
			resultsPane.addTab("Run #" + result.runNumber + " / " + result.classifier, new JScrollPane(ta));
		}
		return resultsPane;
	}
	
	/**
	 * The second argument of each addSettingsWidget call is the key under which that widget's
	 * value appears in the settings map given to validateSettings and processSettings, so a
	 * renamed key must be changed in all three methods.
	 */
	@Override
	public SettingsTab[] getSettingsGUI() {
		SettingsTab[] tabs = new SettingsTab[4];
		tabs[0] = new SettingsTab("Parameters");
		tabs[1] = new SettingsTab("Training Data");
		tabs[2] = new SettingsTab("Test Data");
		tabs[3] = new SettingsTab("Classifier");
		
		tabs[0].addLongLabel("Please specify the working directory on the client nodes. "+
				"This directory must be located on a NFS or similar and accessible on all clients.");
		TextFieldWidget workingDirWidget = new TextFieldWidget("Working directory:");
		tabs[0].addSettingsWidget(workingDirWidget, "output_path");
		
		tabs[0].addHorizontalLine();

		tabs[0].addLongLabel("Please specify the class labels.");
		tabs[0].addSettingsWidget(new TextFieldWidget("Class 1 Label: "),"class1");
		tabs[0].addSettingsWidget(new TextFieldWidget("Class 2 Label: "),"class2");
		
		tabs[0].addHorizontalLine();

		tabs[0].addLongLabel("Nifti files may be located on a different path on client nodes than on the server. " +
				"You may specify the root of your nifty directory below, and another path string to replace it with. " +
				"Leave both empty to do no replacement.");
		SingleFileSelector niftiDirSelector = new SingleFileSelector("Nifti Files root directory:",true);
		niftiDirSelector.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		tabs[0].addSettingsWidget(niftiDirSelector,"nifti_root_server");
		tabs[0].addSettingsWidget(new TextFieldWidget("Nifti Files root on clients:"),"nifti_root_clients");
		
		// Registers a "classifier" key with no visible control; processSettings does not read this
		// key.
		tabs[0].addSettingsWidget(new HiddenWidget(), "classifier");
		
		tabs[0].addHorizontalLine();

		// Judged by the other spinners, the arguments are label, default, minimum, maximum and
		// step. The value arrives as a Double, which processSettings truncates to an int.
		SpinnerWidget s = new SpinnerWidget("Bin Size:", 1000000.0, 1.0d, Integer.MAX_VALUE, 1.0d);
		tabs[0].addSettingsWidget(s, "bin_size");
		

		// Panel for the train files
		tabs[1].addLongLabel("Please select training data.");

		MultipleFilesSelector mfs = new MultipleFilesSelector("Training files for class 1", true);
		tabs[1].addSettingsWidget(mfs, "trainfiles_class_1");
		
		mfs = new MultipleFilesSelector("Training files for class 2", true);
		tabs[1].addSettingsWidget(mfs, "trainfiles_class_2");

		
		// Panel for the test files
		tabs[2].addLongLabel("There are two testing modes: Using a given set of test files and n-fold crossvalidation; " +
				"the folds will be generated from the training data.");
		

		// Only "simple_validation_enabled" is read later to choose the mode, so the two linked
		// buttons must stay mutually exclusive for that choice to hold.
		RadioButtonWidget rbw = new RadioButtonWidget("Crossvalidation",true);
		tabs[2].addSettingsWidget(rbw, "crossvalidation_enabled");
		
		SpinnerWidget crossValFoldsSpinner = new SpinnerWidget("Number of folds:",10,1,100,1.0d);
		tabs[2].addSettingsWidget(crossValFoldsSpinner, "num_folds");
		
		rbw.addDependentComponents(crossValFoldsSpinner);

		RadioButtonWidget rbw2 = new RadioButtonWidget("Simple Validation",false);
		tabs[2].addSettingsWidget(rbw2, "simple_validation_enabled");

		MultipleFilesSelector testfiles1 = new MultipleFilesSelector("Test files for class 1", true);
		MultipleFilesSelector testfiles2 = new MultipleFilesSelector("Test files for class 2", true);
		
		rbw2.addDependentComponents(testfiles1,testfiles2);
		tabs[2].addSettingsWidget(testfiles1, "testfiles_class_1");
		tabs[2].addSettingsWidget(testfiles2, "testfiles_class_2");


		rbw.linkRadioButtonWidgets(rbw2);

		
		
		tabs[2].addHorizontalLine();

		tabs[2].addLongLabel("Please select a IG cutoff value for skyline cluster computation");
		SpinnerWidget igCutoffSpinner = new SpinnerWidget("Information Gain cutoff value:",0.2d,0.0d,1.0d,0.01d);
		tabs[2].addSettingsWidget(igCutoffSpinner, "ig_cutoff");		

		
		// Classifier settings tab
		tabs[3].addLongLabel("Options for the VFI classifier:");
		// Each classifier option is stored under its own key by processSettings for later steps to
		// read.
		tabs[3].addSettingsWidget(new SpinnerWidget("Bias:", 0.6, 0.0d, 1.0d, 0.01d), "vfi_bias");
		
		tabs[3].addHorizontalLine();
		
		tabs[3].addLongLabel("Options for the Naive Bayes classifier:");
		tabs[3].addSettingsWidget(new CheckBoxWidget("Use Kernel estimator:"), "nb_kernel_estimator");

		tabs[3].addHorizontalLine();
		
		tabs[3].addLongLabel("Options for the SVM classifier:");
		tabs[3].addSettingsWidget(new SpinnerWidget("Complexity parameter c:", 1.0d, 0.0d, 1.0d, 0.01d), "smo_complexity");
		// The combo box shows the label but delivers the matching Integer at the same index, e.g.
		// "No Filter" gives 2, which processSettings stores as "smo_filter".
		String[] filterTypes = new String[]{"Normalize Training Data","Standardize Training Data","No Filter"};
		Integer[] filterValues = new Integer[]{0,1,2};
		tabs[3].addSettingsWidget(new ComboBoxWidget("Filter Type:", filterTypes, filterValues), "smo_filter");

		return tabs;
	}

	/**
	 * Each DB getter returns an array and only its first element is used, so these keys must hold
	 * exactly the values written by processSettings. On an SQLException an error box is shown and
	 * the process exits with status 1.
	 */
	@Override
	public Workflow getWorkflow(MessageBoxer msgBox, GridServer server) {
		try {
			// create runnable for nifti file conversion
			String[] filenames = (String[]) DB.getObjectValues("all_nifti_files")[0];
			int binSize = DB.getIntValues("bin_size")[0];
			String class1 = DB.getStringValues("class1")[0];
			String class2 = DB.getStringValues("class2")[0];
			String outputfolder = DB.getStringValues("output_path")[0];
			// Maps each file path to its class label. processSettings builds this map, and the
			// converter needs it.
			HashMap<String, String> classForFiles = (HashMap<String, String>) DB.getObjectValues("classes_for_files")[0];
			// made once the settings are read, as it starts listening to the server at once
			ADRankingWorkflow wf = new ADRankingWorkflow(server);
			
			NiftiToArffRunnable nifti2Arff = new NiftiToArffRunnable(filenames, outputfolder, class1, class2, binSize, classForFiles);
			wf.addRunnable(nifti2Arff);

			// makeRuns receives the workflow itself and is registered as depending on nifti2Arff,
			// so run creation comes after the file conversion.
			MakeRunsRunnable makeRuns = new MakeRunsRunnable(wf);
			wf.addDependency(makeRuns, nifti2Arff);
			wf.addRunnable(makeRuns);
			
			return wf;
		} catch (SQLException e) {
			msgBox.errorBox("An error occurred setting up the workflow. "+e);
			e.printStackTrace();
			System.exit(1);
		}
		return null;
	}

	/**
	 * Writes the general settings and classifier options first, then the file sets for the chosen
	 * mode, then "ig_cutoff" last. "train_sets" and "test_sets" are parallel Vectors: index i
	 * holds the train and test files of run i. Simple validation gives one run, crossvalidation
	 * gives num_folds runs. A failed path translation shows an error and returns early, after the
	 * earlier keys are written and before "ig_cutoff". SQL errors are only printed.
	 */
	@Override
	public void processSettings(HashMap<String, Serializable> settings, MessageBoxer msgBox) {
		try {
			// general settings
			DB.insertStringValue("output_path", (String) settings.get("output_path"));
			// Paths are rewritten only when both roots are non-null. Otherwise the absolute server
			// paths are stored.
			File rootServer = (File) settings.get("nifti_root_server");
			String rootClients = (String) settings.get("nifti_root_clients");
			
			String class1 = (String) settings.get("class1");
			DB.insertStringValue("class1", class1);
			String class2 = (String) settings.get("class2");
			DB.insertStringValue("class2", class2);

			// The spinner delivers a Double. It is unboxed and truncated, so 1000000.0 becomes
			// 1000000.
			DB.insertIntValue("bin_size", (int) (double) ((Double) settings.get("bin_size")));
			
			// classifier
			DB.insertDoubleValue("vfi_bias", (Double) settings.get("vfi_bias"));
			Boolean nb_kernel_estimator = (Boolean) settings.get("nb_kernel_estimator");
			DB.insertObjectValue("nb_kernel_estimator",nb_kernel_estimator);
			DB.insertDoubleValue("smo_complexity", (Double) settings.get("smo_complexity"));
			DB.insertIntValue("smo_filter", (Integer) settings.get("smo_filter"));
			
			// validation
			boolean simpleValEnabled = (Boolean) settings.get("simple_validation_enabled");
			// Simple validation uses the given train and test lists directly. The else branch
			// builds crossvalidation folds from the training files only.
			if (simpleValEnabled) {
				
				// TODO change gui to deliver String[] arrays instead of File[]
				File[] trainC1 = (File[]) settings.get("trainfiles_class_1");
				File[] trainC2 = (File[]) settings.get("trainfiles_class_2");
				File[] testC1 = (File[]) settings.get("testfiles_class_1");
				File[] testC2 = (File[]) settings.get("testfiles_class_2");
								
				String[] trainFilesC1 = null;
				String[] trainFilesC2 = null;
				String[] testFilesC1 = null;
				String[] testFilesC2 = null;
				
				// Any file outside the server root throws IOException, which aborts the whole
				// method.
				if (rootServer != null && rootClients != null) {
					try {
						trainFilesC1 = translatePaths(rootServer, rootClients, trainC1);
						trainFilesC2 = translatePaths(rootServer, rootClients, trainC2);
						testFilesC1 = translatePaths(rootServer, rootClients, testC1);
						testFilesC2 = translatePaths(rootServer, rootClients, testC2);
					} catch (IOException e) {
						msgBox.errorBox("Error translating path from client to server: "+e);
						e.printStackTrace();
						return;
					}
				} else {
					trainFilesC1 = new String[trainC1.length];
					for (int i = 0; i < trainC1.length; i++)
						trainFilesC1[i] = trainC1[i].getAbsolutePath();
					trainFilesC2 = new String[trainC2.length];
					for (int i = 0; i < trainC2.length; i++)
						trainFilesC2[i] = trainC2[i].getAbsolutePath();
					testFilesC1 = new String[testC1.length];
					for (int i = 0; i < testC1.length; i++)
						testFilesC1[i] = testC1[i].getAbsolutePath();
					testFilesC2 = new String[testC2.length];
					for (int i = 0; i < testC2.length; i++)
						testFilesC2[i] = testC2[i].getAbsolutePath();
				}
				
				// create list of all used files and class-string mapping
				// classForFiles is needed by the nifti2arff-converter
				HashMap<String, String> classesForFiles = new HashMap<String, String>();
				// Paths are the map keys, so a path given twice keeps the label of the last put.
				// The order is train 1, train 2, test 1, test 2, so a file that is in train class
				// 1 and test class 2 ends up labelled class 2. "all_nifti_files" therefore has no
				// duplicates, and its order is the HashMap's unspecified order.
				for (String f : trainFilesC1) {
					classesForFiles.put(f, class1);
				}
				
				for (String f : trainFilesC2) {
					classesForFiles.put(f, class2);
				}

				for (String f : testFilesC1) {
					classesForFiles.put(f, class1);
				}
				
				for (String f : testFilesC2) {
					classesForFiles.put(f, class2);
				}
				String[] allNiftiFiles = classesForFiles.keySet().toArray(new String[0]);
				DB.insertObjectValue("all_nifti_files", allNiftiFiles);
				
				
				// group files into a single train set and a single test set
				LinkedList<String> allTrainFiles = new LinkedList<String>();
				// Builds one train set and one test set, class 1 files before class 2, stored as
				// the only entries (index 0) of the two Vectors.
				allTrainFiles.addAll(Arrays.asList(trainFilesC1));
				allTrainFiles.addAll(Arrays.asList(trainFilesC2));
				LinkedList<String> allTestFiles = new LinkedList<String>();
				allTestFiles.addAll(Arrays.asList(testFilesC1));
				allTestFiles.addAll(Arrays.asList(testFilesC2));
				
				Vector<String[]> testSets = new Vector<String[]>();
				testSets.add(allTestFiles.toArray(new String[0]));
				Vector<String[]> trainSets = new Vector<String[]>();
				trainSets.add(allTrainFiles.toArray(new String[0]));

				// add all sets to db
				DB.insertObjectValue("test_sets", testSets);
				DB.insertObjectValue("train_sets", trainSets);
				
				// store a string-class mapping
				DB.insertObjectValue("classes_for_files", classesForFiles);
				
			} else {
				// cross validation
				
				int numFolds = (int) (double) ((Double) settings.get("num_folds"));
				// The folds spinner also delivers a Double, which is truncated to an int.
				File[] trainC1 = (File[]) settings.get("trainfiles_class_1");
				File[] trainC2 = (File[]) settings.get("trainfiles_class_2");
				
				String[] trainFilesC1 = null;
				String[] trainFilesC2 = null;
				
				if (rootServer != null && rootClients != null) {
					try {
						trainFilesC1 = translatePaths(rootServer, rootClients, trainC1);
						trainFilesC2 = translatePaths(rootServer, rootClients, trainC2);
					} catch (IOException e) {
						msgBox.errorBox("Error translating path from client to server: "+e);
						e.printStackTrace();
						return;
					}
				} else {
					trainFilesC1 = new String[trainC1.length];
					for (int i = 0; i < trainC1.length; i++)
						trainFilesC1[i] = trainC1[i].getAbsolutePath();
					trainFilesC2 = new String[trainC2.length];
					for (int i = 0; i < trainC2.length; i++)
						trainFilesC2[i] = trainC2[i].getAbsolutePath();
				}
				
				// create list of all used files and class-string mapping
				// classForFiles is needed by the nifti2arff-converter
				HashMap<String, String> classesForFiles = new HashMap<String, String>();
				for (String f : trainFilesC1) {
					classesForFiles.put(f, class1);
				}
				
				for (String f : trainFilesC2) {
					classesForFiles.put(f, class2);
				}

				String[] allNiftiFiles = classesForFiles.keySet().toArray(new String[0]);
				DB.insertObjectValue("all_nifti_files", allNiftiFiles);
				
				
				// group files into sets for crossvalidation runs
				LinkedList<String> allFiles = new LinkedList<String>();
				allFiles.addAll(Arrays.asList(trainFilesC1));
				allFiles.addAll(Arrays.asList(trainFilesC2));
				// The shuffle is random, so folds differ each time the settings are processed.
				Collections.shuffle(allFiles);
				
				// The fold width is rounded up so every file fits. For example, 23 files and 5
				// folds give ceil(4.6) = 5, a 5x5 grid with 25 slots.
				int numFilesPerFold = (int) Math.ceil((double)allFiles.size()/numFolds);
				String[][] folds = new String[numFolds][numFilesPerFold];
				
				// group files into folds
				
				int[] lastInserted = new int[folds.length]; 
				// Round robin: file k goes to fold k % numFolds at that fold's next free slot.
				// With 23 files and 5 folds, folds 0-2 get 5 files and folds 3-4 get 4, each with
				// one trailing null. No fold exceeds the ceiling width, and nulls can only be at
				// the end of a row.
				int curFold = 0;
				for (String f : allFiles) {
					System.out.println(curFold+" / "+lastInserted[curFold]+" / "+folds.length+" / "+folds[0].length+" / "+numFolds+" / "+numFilesPerFold+" / "+allFiles.size()+" / "+((double)allFiles.size()/numFolds));
					folds[curFold][lastInserted[curFold]++] = f;
					curFold = ((curFold + 1) % numFolds);
				}
				
				// assemble test- and train-sets from folds
				Vector<String[]> testSets = new Vector<String[]>();
				Vector<String[]> trainSets = new Vector<String[]>();
				// For fold f, the test set is fold f and the train set is all other folds in fold
				// order. With the 23-file example, run 3 tests 4 files and trains on 19. Trailing
				// nulls are stripped from both.
				for (int f = 0; f < numFolds; f++) {
					testSets.add(stripTrailingNullElements(folds[f]));
					
					Vector<String> trainSet = new Vector<String>();
					for (int tf = 0; tf < numFolds; tf++) {
						if (tf != f) {
							trainSet.addAll(Arrays.asList(stripTrailingNullElements(folds[tf])));
						}
					}
					
					trainSets.add(trainSet.toArray(new String[0]));
				}
				
				// TODO debug stuff
				System.out.println("RUNS");
				// Prints each run's train and test files to standard output.
				for (int i = 0; i < testSets.size(); i++) {
					System.out.println(" * RUN #"+i);
					System.out.println("   TRAIN:");
					for (String file: trainSets.get(i))
						System.out.println("      "+file);
					System.out.println("   TEST:");
					for (String file: testSets.get(i))
						System.out.println("      "+file);
				}
				
				// add all sets to db
				DB.insertObjectValue("test_sets", testSets);
				DB.insertObjectValue("train_sets", trainSets);
				
				// store a string-class mapping
				DB.insertObjectValue("classes_for_files", classesForFiles);
				

			}
			
			DB.insertDoubleValue("ig_cutoff", (Double) settings.get("ig_cutoff"));
		} catch (GridSQLException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts nulls backwards from the end and copies only the prefix before them. For example, [a,
	 * b, null, null] gives [a, b], an all-null array gives an empty one, and nulls between
	 * non-null elements are kept.
	 */
	public static String[] stripTrailingNullElements(String[] array) {
		int strip = 0;
		
		for (int i = array.length-1; i >= 0 && array[i] == null; i--) 
			strip++;
		
		String[] newArr = new String[array.length-strip];
		for (int i = 0; i < newArr.length; i++)
			newArr[i] = array[i];
		
		return newArr;
	}
	

	/**
	 * Returns the first failing check's message in the order shown, or null when all checks pass.
	 * Labels are compared with equals, so "AD" and "ad" count as different.
	 */
	@Override
	public String validateSettings(HashMap<String, Serializable> settings) {
		if (settings.get("output_path").equals(""))
			return "Please specify working directory";

		if (settings.get("class1").equals(""))
			return "Please specify class labels";

		if (settings.get("class2").equals(""))
			return "Please specify class labels";
		
		if (settings.get("class1").equals(settings.get("class2")))
			return "Class labels may not be identical.";
		
		if (((File[])settings.get("trainfiles_class_1")).length == 0)
			return "No files given for train set for class 1";
		
		if (((File[])settings.get("trainfiles_class_2")).length == 0)
			return "No files given for train set for class 2";
		
		if ((Boolean) settings.get("simple_validation_enabled")) {
			if (((File[])settings.get("testfiles_class_1")).length == 0)
				return "No files given for test set for class 1";
			
			if (((File[])settings.get("testfiles_class_2")).length == 0)
				return "No files given for test set for class 2";
		} else {
			// cross validation
			int numFiles = ((File[])settings.get("trainfiles_class_1")).length + ((File[])settings.get("trainfiles_class_2")).length;
			// Compares the total training file count with the fold count. For example, 3 + 4 = 7
			// files with 10 folds is rejected, while 7 folds gives one file per fold.
			if (numFiles < (Double)settings.get("num_folds"))
				return "Less files than folds; this it not going to work.";
		}
		
		// TODO debug stuff: list all settings
		for (String s: settings.keySet()) {
			System.out.println(s+"\t=>\t"+settings.get(s));
		}

		return null;
	}

	/**
	 * Translates the paths of an array of files located below oldRoot to paths below newRoot.
	 */
	private String[] translatePaths(File oldRoot, String newRoot, File[] files) throws IOException {
		// Keeps the input order and stops at the first file that throws.
		String[] result = new String[files.length];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = translatePath(oldRoot, newRoot, files[i]);
		}
		
		return result;
	}
	
	/**
	 * Replaces the oldRoot prefix of the file's canonical path with newRoot.
	 * Example: oldRoot=/a/b, newRoot=/x, f=/a/b/c, returns /x/c.
	 * Throws an IOException if oldRoot is not a prefix of the file's path.
	 */
	private String translatePath(File oldRoot, String newRoot, File f) throws IOException {
		// Both paths are canonicalized and backslashes become forward slashes. The prefix test
		// compares whole path elements, so /a/bc does not lie below /a/b.
		String cPathOld = oldRoot.getCanonicalPath().replace('\\', '/');
		String cPathNew = newRoot.replace('\\', '/');		
		
		String cPathF = f.getCanonicalPath().replace('\\', '/');

		// The remainder after the old root's canonical string is joined to the new root. With
		// newRoot "/x/" and f "/a/b/c" under "/a/b", this gives "/x///c".
		if (f.getCanonicalFile().toPath().startsWith(oldRoot.getCanonicalFile().toPath())) {
			// Collapsing runs of slashes turns "/x///c" into "/x/c". A file equal to the root
			// itself gives newRoot followed by "/".
			String p = cPathNew + "/" + cPathF.substring(cPathOld.length());
			return p.replaceAll("[/]+", "/");
		} else
			throw new IOException("Given root path is not a prefix of file path. ('"+cPathOld+"', '"+cPathF+"')");
	}
}
