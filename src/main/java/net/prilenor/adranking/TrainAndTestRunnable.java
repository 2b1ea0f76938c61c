/*
 * Runs one train-and-test fold, numbered foldNr, from start to finish. It first loads the
 * classifier parameters through the client's database handler. It then concatenates per-position
 * information-gain files into one table, clusters that table into regions, and keeps the voxels
 * whose clustered gain exceeds 0.2. From the transformed intensity file of each subject it builds
 * Weka train and test ARFF files, then trains and evaluates SVM, naive Bayes and VFI. The steps
 * pass data only through files under foldDir (merged, clustered, clusterarffs, classified), so
 * each step reads what the previous one wrote, and file work runs under the client's IO lock.
 */
package net.prilenor.adranking;

import clusterer.Regions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import main.JobConfig;
import main.Utils;

import net.peltevia.common.ClientsideRunnable;

import weka.classifiers.Evaluation;
import weka.classifiers.bayes.NaiveBayes;
import weka.classifiers.functions.SMO;
import weka.classifiers.misc.VFI;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SelectedTag;
import weka.core.converters.ArffLoader;
import weka.core.converters.ArffSaver;

public class TrainAndTestRunnable extends ClientsideRunnable {
	/**
	 * The constructor derives these paths. Every intermediate folder lies under foldDir except
	 * transformedNiftiPath, which lies under outputDir and is read by the fold's file matching and
	 * by mergeInfoGain.
	 */
	private String mergedIGPath;
	private String igPath;
	private String transformedNiftiPath;
	/**
	 * The product xSize * ySize * zSize is the voxel count, and both the attribute mask and each
	 * intensity vector have this length.
	 */
	private int xSize;
	private int ySize;
	private int zSize;
	private String clusteredIGPath;
	private String clusteredArffPath;
	private String foldDir;
	private int classifier;
	private String class2;
	private String class1;
	/**
	 * Subject file paths; only the file names are used, to find the matching transformed files.
	 */
	private String[] trainSet;
	private String[] testSet;
	private int foldNr;

	// machine learning parameters
	private double vfi_bias;
	/**
	 * Boxed because getObjectValues yields objects; it is unboxed when passed to
	 * setUseKernelEstimator, so a null stored value would throw there.
	 */
	private Boolean nb_kernel_estimator;
	private double smo_complexity;
	/**
	 * An integer ID that classify looks up in SMO.TAGS_FILTER.
	 */
	private int smo_filter;

	/**
	 * The dimensions array is ordered z, x, y: index 0 is zSize, not xSize.
	 */
	public TrainAndTestRunnable(String outputDir, int[] dimensions, String foldDir, String class1, String class2, String[] trainSet, String[] testSet, int foldNr) {
		super("Run " + foldNr + " Train&Test");
		this.mergedIGPath = foldDir + File.separator + "merged";
		this.clusteredIGPath = foldDir + File.separator + "clustered";
		this.clusteredArffPath = foldDir + File.separator + "clusterarffs";
		this.igPath = foldDir + File.separator + "ig";
		this.transformedNiftiPath = outputDir + File.separator + "transformedNii";

		this.zSize = dimensions[0];
		this.xSize = dimensions[1];
		this.ySize = dimensions[2];

		this.foldDir = foldDir;
		this.class1 = class1;
		this.class2 = class2;
		this.trainSet = trainSet;
		this.testSet = testSet;
		this.foldNr = foldNr;
	}

	@Override
	public void run() {
		// Each parameter is the first element of the array the handler returns; an SQLException
		// ends the JVM with status 1 before any file work.
		try {
			System.out.println(getClient());
			System.out.println(getClient().getDBHandler());
			System.out.println(getClient().getDBHandler().getDoubleValues("vfi_bias"));
			this.vfi_bias = getClient().getDBHandler().getDoubleValues("vfi_bias")[0];
			this.nb_kernel_estimator = (Boolean) getClient().getDBHandler().getObjectValues("nb_kernel_estimator")[0];
			this.smo_complexity = getClient().getDBHandler().getDoubleValues("smo_complexity")[0];
			this.smo_filter = getClient().getDBHandler().getIntValues("smo_filter")[0];
		} catch (SQLException e) {
			getClient().err(e);
			System.exit(1);
		}
		// The order is fixed: merge, cluster, match transformed files, build ARFFs, classify,
		// because each step consumes the previous step's output files.
		mergeInfoGain();
		getClient().log("size: x=" + xSize + ", y=" + ySize + ", z=" + zSize);
		// Clustering reads merged.tab and writes into the clustered folder, so it runs under the
		// IO lock.
		getClient().runWithIOLock(new Runnable() {
			@Override
			public void run() {
				cluster();
			}
		});

		File[] trainSetTransformed = new File[trainSet.length];
		for (int i = 0; i < trainSet.length; i++) {
			String nii = trainSet[i];
			// The file name needs at least four underscore-separated fields. Fields 1 to 3 form
			// the key that the transformed file name must start with, followed by "_values_".
			String[] filefields = new File(nii).getName().split("_");
			// For a name such as s_01_02_03_x.nii the key is 01_02_03, so a file named
			// 01_02_03_values_... is selected.
			final String identifier = filefields[1] + "_" + filefields[2] + "_" + filefields[3];
			// listFiles gives no guaranteed order, so if several files match, whichever is listed
			// first is used.
			File[] transformeds = new File(transformedNiftiPath).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(identifier + "_values_");
				}
			});
			// If no file matches, this index throws.
			trainSetTransformed[i] = transformeds[0];
		}
		// Same matching as for the training set, applied to the test subjects.
		File[] testSetTransformed = new File[testSet.length];
		for (int i = 0; i < testSet.length; i++) {
			String nii = testSet[i];
			String[] filefields = new File(nii).getName().split("_");
			final String identifier = filefields[1] + "_" + filefields[2] + "_" + filefields[3];
			File[] transformeds = new File(transformedNiftiPath).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith(identifier + "_values_");
				}
			});
			testSetTransformed[i] = transformeds[0];
		}
		// 0.2 is the information-gain threshold: only voxels with a clustered gain strictly above
		// 0.2 become attributes.
		createArffWithIntensity(.2, foldDir, class1, class2, trainSetTransformed, testSetTransformed);
		getClient().runWithIOLock(new Runnable() {
			@Override
			public void run() {
				classify(classifier);
			}
		});
	}

	/**
	 * Sorts the .ig files by their numeric name, then writes the gain value of every non-blank
	 * line, one per line, to merged/merged.tab, concatenated in that sorted order.
	 */
	private void mergeInfoGain() throws NumberFormatException {
		new File(mergedIGPath).mkdirs();
		getClient().out("======================================MERGE INFOGAIN FILES======================================");

		File indexfolder = new File(transformedNiftiPath);
		File[] filenames = Utils.folderWalk(new File(igPath), ".ig");
		Comparator<File> comp = new Comparator<File>() {
			public int compare(File f1, File f2) {
				// Comparing parsed integers gives numeric order, so 2.ig sorts before 10.ig, where
				// plain string order would put 10.ig first; a non-numeric name throws
				// NumberFormatException.
				Integer pos1 = Integer.parseInt(f1.getName().split(".ig")[0]);
				Integer pos2 = Integer.parseInt(f2.getName().split(".ig")[0]);

				return pos1.compareTo(pos2);
			}

		};
		Arrays.sort(filenames, comp);
		getClient().out("Reading indizes for merging IG");
		// Takes the first file that folderWalk returns for "_indizes"; if none is found, indexing
		// [0] throws.
		final File indizes = Utils.folderWalk(indexfolder, "_indizes")[0];
		final Vector<String> linevect = new Vector<String>();
		// linevect is final so the anonymous Runnable can fill it with every line of the indizes
		// file.
		getClient().runWithIOLock(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader br = new BufferedReader(new FileReader(indizes));
					String line = "";
					while ((line = br.readLine()) != null) {
						linevect.add(line);
					}
					br.close();
				} catch (IOException e) {
					getClient().err("Error reading indizes file. ");
					e.printStackTrace();
					System.exit(1);
				}
			}
		});

		getClient().out("Writing merged IG");
		getClient().runWithIOLock(new Runnable() {
			@Override
			public void run() {
				try {
					// Files are written in the sorted order, so line n of merged.tab follows the
					// numeric file order.
					BufferedWriter bw = new BufferedWriter(new FileWriter(mergedIGPath + "/merged.tab"));
					for (File f : filenames) {
						BufferedReader br2 = new BufferedReader(new FileReader(f));
						String line2 = "";
						while ((line2 = br2.readLine()) != null) {
							if (line2.startsWith("\n") || line2.equals("")) {
								continue;
							}
							// Each line must read key:value; for "17:0.35" the written line is
							// 0.35, and a line without a colon throws an unchecked index
							// exception.
							String[] fields = line2.split(":");
							double igain = Double.parseDouble(fields[1]);

							bw.write(igain + "\n");
						}
						br2.close();
					}
					bw.close();

				} catch (IOException e) {
					getClient().err("Error writing merged IG.");
					e.printStackTrace();
					System.exit(1);
				}
			}
		});
		getClient().out("Done writing merged IG");
	}

	/**
	 * Requires exactly one .tab file in the merged folder and exits with status 1 otherwise;
	 * createArffWithIntensity later reads clusteredInfoGain_merged.tab.txt from the clustered
	 * folder.
	 */
	private void cluster() {
		getClient().out("======================================CLUSTERING======================================");
		File[] files = Utils.folderWalk(new File(mergedIGPath), ".tab");
		if (files.length != 1) {
			getClient().out("There are too many merged infogain files: " + files.length);
			System.exit(1);
		}

		File clusteringOutputFolder = new File(clusteredIGPath);
		// mkdir creates only the last level; foldDir already exists because mergeInfoGain ran
		// mkdirs on foldDir/merged.
		clusteringOutputFolder.mkdir();
		getClient().log(xSize + "/" + ySize + "/" + zSize);
		Regions r = new Regions(xSize, ySize, zSize);
		r.regionSize(files[0], clusteringOutputFolder, true);
	}

	/**
	 * Builds one attribute per selected voxel, named by its voxel index plus "_numeric", with a
	 * nominal class of class1 and class2 as the last attribute. Each file adds one instance
	 * holding its selected voxel values, then both sets are saved as ARFF.
	 */
	private void createArffWithIntensity(double minIG, String foldDirPath, String class1, String class2, File[] trainSetFiles, File[] testSetFiles) {
		getClient().out("======================================MERGING CLUSTER======================================");
		File source = new File(clusteredIGPath + File.separator + "clusteredInfoGain_merged.tab.txt");
		File outdir = new File(clusteredArffPath);
		outdir.mkdir();

		// The Vector carries the mask out of the Runnable; get(0) below relies on the Runnable
		// having added it.
		final Vector<boolean[]> masks = new Vector<boolean[]>();
		getClient().runWithIOLock(new Runnable() {
			@Override
			public void run() {
				masks.add(computeAttributeMaskFromClustersFile(source, xSize * ySize * zSize, minIG));
			}
		});
		boolean[] mask = masks.get(0);
		int numAtt = 0;
		for (boolean b : mask) {
			if (b)
				numAtt++;
		}

		// index maps attribute position to voxel index; for a mask of [false, true, false, true],
		// numAtt is 2, index is {1, 3}, and the attributes are 1_numeric and 3_numeric.
		int counter = 0;
		int[] index = new int[numAtt];
		for (int i = 0; i < xSize * ySize * zSize; i++) {
			if (mask[i]) {
				index[counter] = i;
				counter++;
			}
		}

		FastVector fvClassVal = new FastVector(2);
		fvClassVal.addElement(class1);
		fvClassVal.addElement(class2);
		Attribute classAttribute = new Attribute("class", fvClassVal);

		FastVector fvWekaAttributes = new FastVector(numAtt);
		for (int i = 0; i < numAtt; i++) {
			fvWekaAttributes.addElement(new Attribute(index[i] + "_numeric"));
		}
		fvWekaAttributes.addElement(classAttribute);

		Instances dataTrain = new Instances("Train", fvWekaAttributes, trainSetFiles.length);
		// The class is the last attribute, matching the order in which fvWekaAttributes was
		// filled.
		dataTrain.setClassIndex(dataTrain.numAttributes() - 1);
		Instances dataTest = new Instances("Test", fvWekaAttributes, testSetFiles.length);
		dataTest.setClassIndex(dataTest.numAttributes() - 1);

		for (int i = 0; i < trainSetFiles.length; i++) {
			double[] values = readNiiFile(trainSetFiles[i].getAbsolutePath(), xSize * ySize * zSize);
			Instance inst = new Instance(dataTrain.numAttributes());
			int attrIndex = 0;

			// attrIndex advances only on selected voxels, so the k-th selected voxel fills
			// attribute k, in the same order as index.
			for (int j = 0; j < mask.length; j++) {
				if (mask[j]) {
					inst.setValue((Attribute) fvWekaAttributes.elementAt(attrIndex), values[j]);
					attrIndex++;
				}
			}
			System.out.println(trainSetFiles[i].getName().split("_")[4].split("\\.")[0]);
			// The label is the fifth underscore field of the name, up to its first dot; for
			// b_c_d_values_AD.txt that gives AD, which must be class1 or class2 for the nominal
			// setValue to accept it.
			inst.setValue((Attribute) fvWekaAttributes.elementAt(fvWekaAttributes.size() - 1), trainSetFiles[i].getName().split("_")[4].split("\\.")[0]);
			dataTrain.add(inst);
		}
		getClient().out("done trainset");

		for (int i = 0; i < testSetFiles.length; i++) {
			double[] values = readNiiFile(testSetFiles[i].getAbsolutePath(), xSize * ySize * zSize);
			// Sized from dataTrain; both sets share fvWekaAttributes, so the attribute counts are
			// equal.
			Instance instTest = new Instance(dataTrain.numAttributes());

			int attrIndex = 0;

			for (int j = 0; j < mask.length; j++) {
				if (mask[j]) {
					instTest.setValue((Attribute) fvWekaAttributes.elementAt(attrIndex), values[j]);
					attrIndex++;
				}
			}
			instTest.setValue((Attribute) fvWekaAttributes.elementAt(fvWekaAttributes.size() - 1), testSetFiles[i].getName().split("_")[4].split("\\.")[0]);
			dataTest.add(instTest);
		}
		getClient().out("done testset");
		// An explicit lock pair around the save; saveClusterArffFile handles IOException itself,
		// so an IO failure still reaches revokeIOLock.
		String ioLock = getClient().requestIOLock();
		saveClusterArffFile(dataTrain, dataTest, source.getName(), outdir.getAbsolutePath());
		getClient().revokeIOLock(ioLock);
		getClient().out("done createArffWithIntensity");
	}

	/**
	 * Reads comma-separated doubles across all lines into an array of length size, in file order.
	 * Fewer values leave trailing zeros and log the mismatch, while more values overflow the array
	 * and throw. A missing file exits with status 1; other IO errors are printed, and the values
	 * read so far are returned.
	 */
	private double[] readNiiFile(String filename, int size) {
		double[] result = new double[size];

		try {
			BufferedReader br = new BufferedReader(new FileReader(filename));
			int counter = 0;
			String line = "";
			while ((line = br.readLine()) != null) {
				String[] fields = line.split(",");
				for (String s : fields) {
					result[counter] = Double.parseDouble(s);
					counter++;
				}
			}
			br.close();

			if (size != counter) {
				getClient().out("wrong sizes counter:" + counter + " size: " + size);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Writes Train.arff and then Test.arff into outputfolder; an IOException is printed, not
	 * rethrown, and if it occurs on the train file, the test file is not written.
	 */
	public void saveClusterArffFile(Instances trainData, Instances testData, String filename, String outputfolder) {
		ArffSaver trainSaver = new ArffSaver();
		trainSaver.setInstances(trainData);

		ArffSaver testSaver = new ArffSaver();
		testSaver.setInstances(testData);
		try {
			trainSaver.setFile(new File(outputfolder + "/Train.arff"));
			trainSaver.writeBatch();

			testSaver.setFile(new File(outputfolder + "/Test.arff"));
			testSaver.writeBatch();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Marks voxel i true when the i-th numeric token in the file exceeds minIG, skipping
	 * non-numeric tokens. With minIG 0.2, a token of 0.2 gives false and 0.21 gives true.
	 * Positions past the last token stay false, and on an IOException the mask built so far is
	 * returned.
	 */
	public boolean[] computeAttributeMaskFromClustersFile(File source, int size, double minIG) {

		boolean[] d = new boolean[size];

		int read = 0;
		getClient().out("reading infoGain file " + source.getName());
		// parse clustered infogain file using StreamTokenizer
		try {
			BufferedReader br = new BufferedReader(new FileReader(source));
			StreamTokenizer st1 = new StreamTokenizer(br);
			st1.parseNumbers();
			st1.eolIsSignificant(false);

			// Before the first nextToken, ttype holds TT_NOTHING, so the loop runs at least once;
			// EOF ends it after the call that reached it.
			while (st1.ttype != StreamTokenizer.TT_EOF) {
				// just loop and ignore non-numeric tokens
				st1.nextToken();
				if (st1.ttype == StreamTokenizer.TT_NUMBER) {
					if (st1.nval > minIG) { // keep only voxels above the info gain threshold
						d[read] = true;
					} else {
						d[read] = false;
					}

					read++;
				}
			}
			br.close();
		} catch (IOException e) {
			getClient().err("Error: " + e);
		}
		return d;
	}

	/**
	 * Loads Test.arff and Train.arff with the class last, then trains SVM, naive Bayes and VFI on
	 * train and evaluates each on test. For each one, the summary, per-class details and confusion
	 * matrix are appended to classified/classified.txt, and the result is stored. An exception in
	 * one classifier skips those after it, is printed, and "Done classifying." is still logged.
	 */
	private void classify(int classifier) {
		getClient().out("======================================CLASSIFYING======================================");

		File outputfolder = new File(foldDir + "/classified");
		outputfolder.mkdir();

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputfolder + "/classified.txt"));
			File clusterArffsTest = new File(foldDir + "/clusterarffs/Test.arff");
			File clusterArffsTrain = new File(foldDir + "/clusterarffs/Train.arff");

			getClient().out(clusterArffsTest.getAbsolutePath());
			getClient().out(clusterArffsTrain.getAbsolutePath());

			// read test
			ArffLoader testLoader = new ArffLoader();
			testLoader.setFile(clusterArffsTest);
			Instances test = testLoader.getDataSet();
			test.setClassIndex(test.numAttributes() - 1);

			// read train
			ArffLoader trainLoader = new ArffLoader();
			trainLoader.setFile(clusterArffsTrain);
			Instances train = trainLoader.getDataSet();
			train.setClassIndex(train.numAttributes() - 1);

			// Build classifier
			Evaluation eval;
			ADRankingResult2 result;
			// 1. SVM
			getClient().out("SVM");
			// A new Evaluation per classifier keeps the statistics of the three models apart; each
			// is built from the training header.
			eval = new Evaluation(train);
			SMO smo = new SMO();
			smo.setC(smo_complexity);
			getClient().out("svm_complexity_c " + smo_complexity);
			// smo_filter must be one of the IDs in SMO.TAGS_FILTER for this tag to be valid.
			SelectedTag filter = new SelectedTag(smo_filter, SMO.TAGS_FILTER);
			smo.setFilterType(filter);
			getClient().out("svm_filter " + filter);

			smo.buildClassifier(train);
			eval.evaluateModel(smo, test);

			bw.write(eval.toSummaryString("\nResults SVM\n==========\n", false));
			bw.write(eval.toClassDetailsString());
			bw.write(eval.toMatrixString());

			// Each result is saved to XML and also inserted under "run_result".
			result = new ADRankingResult2(eval, JobConfig.CLASSIFIER_SVM, foldNr);
			result.save(foldDir + File.separator + "result_svm.xml");
			getClient().getDBHandler().insertObjectValue("run_result", result);

			// 2. naive bayes
			getClient().out("nb");
			eval = new Evaluation(train);
			NaiveBayes nb = new NaiveBayes();
			// A null nb_kernel_estimator throws on unboxing here; the generic catch then prints
			// the error and skips VFI.
			nb.setUseKernelEstimator(nb_kernel_estimator);
			getClient().out("vfi_use_kernel_estimator " + nb_kernel_estimator);

			nb.buildClassifier(train);
			eval.evaluateModel(nb, test);

			bw.write(eval.toSummaryString("\nResults NB\n=========\n", false));
			bw.write(eval.toClassDetailsString());
			bw.write(eval.toMatrixString());

			result = new ADRankingResult2(eval, JobConfig.CLASSIFIER_NB, foldNr);
			result.save(foldDir + File.separator + "result_nb.xml");
			getClient().getDBHandler().insertObjectValue("run_result", result);

			// 3. vfi
			getClient().out("vfi");
			eval = new Evaluation(train);
			VFI vfi = new VFI();
			// The VFI bias comes from the vfi_bias value loaded in run.
			vfi.setBias(vfi_bias);
			getClient().out("vfi_bias is " + vfi_bias);
			vfi.buildClassifier(train);
			eval.evaluateModel(vfi, test);

			bw.write(eval.toSummaryString("\nResults VFI\n==========\n", false));
			bw.write(eval.toClassDetailsString());
			bw.write(eval.toMatrixString());

			result = new ADRankingResult2(eval, JobConfig.CLASSIFIER_VFI, foldNr);
			result.save(foldDir + File.separator + "result_vfi.xml");
			getClient().getDBHandler().insertObjectValue("run_result", result);

			bw.close();
		} catch (IOException e) {
			getClient().err("file not found");
			e.printStackTrace();
		} catch (Exception e) {
			getClient().err("classifier does not work correctly");
			e.printStackTrace();
		}

		getClient().out("Done classifying.");
	}
}
