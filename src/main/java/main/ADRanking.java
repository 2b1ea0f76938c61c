/*
 * Runs a voxel-classification pipeline over one train/test split of subject files. Information
 * gain is ranked per ARFF block using training subjects only, the gains are concatenated in block
 * order and handed to Regions, voxels whose clustered gain exceeds 0.2 become features, and
 * Train/Test ARFF files built from each subject's voxel values are scored with SMO, NaiveBayes and
 * VFI. Stages share nothing in memory; each reads files the previous one wrote, so run() fixes
 * their order. main either builds, saves and converts a new JobConfig or loads a saved one, then
 * hands it to Validator.
 */
package main;

import clusterer.Regions;

import container.SelectedAttribute;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import weka.attributeSelection.AttributeSelection;
import weka.attributeSelection.InfoGainAttributeEval;
import weka.attributeSelection.Ranker;
import weka.classifiers.Evaluation;
import weka.classifiers.bayes.NaiveBayes;
import weka.classifiers.functions.SMO;
import weka.classifiers.misc.VFI;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.converters.ArffLoader;
import weka.core.converters.ArffSaver;

public class ADRanking {

	private File outputfolder;
	private File[] trainset;
	private File[] testset;
	private String[] fileorder;
	private int zSize;
	private int xSize;
	private int ySize;
	private int size;
	private String class1;
	private String class2;
	private int classifier;
	private File arffFolder;

	/**
	 * With -full, args 1 to 7 must all be present or parsing fails; -skipARFF uses only args[2],
	 * where config.xml must already exist.
	 */
	public static void main(String[] args) throws NumberFormatException, IOException {
		if (args.length < 1) {
			Msg.out("USAGE: java -jar <jarname>.jar -full|-skipARFF <inputfolder> <outputfolder> <binsize> <cross validation> <class1> <class2> <classifier>");
			Msg.out("-full | -skipARFF :\t Specify -skipARFF if you want to skip the ARFF generation and use previously generated ARFF files, -full otherwise.");
			Msg.out("<inputfolder> :\tFolder with nifti-files");
			Msg.out("<outputfolder> :\tFolder for output");
			Msg.out("<binsize> :\tSize of Packages for information gain computation to prevent heap space errors");
			Msg.out("<cross validation> :\tFolds for Train-Test sets. 10 recommended");
			Msg.out("<class1> :\thd,mci,ad(lower case)");
			Msg.out("<class2> :\thd,mci,ad(lower case)");
			Msg.out("<classifier> :\t1: SVM, 2: NaiveBayes, 3: VFI");
			System.exit(1);
		}

		JobConfig conf = null;

		if (args[0].equals("-full")) {
			conf = new JobConfig();
			conf.inputFolder = new File(args[1]);
			conf.outputFolder = new File(args[2]);
			conf.binSize = Integer.parseInt(args[3]);
			conf.cv_folds = Integer.parseInt(args[4]);
			conf.class1 = args[5];
			conf.class2 = args[6];
			conf.classifier = Integer.parseInt(args[7]);
			conf.save();
			long t = System.currentTimeMillis();
			NiftiTransformer.transform(conf);
			System.out.println("TIME NIFTI transform:\t" + (System.currentTimeMillis() - t));
		} else if (args[0].equals("-skipARFF")) {
			conf = JobConfig.load(new File(args[2] + File.separator + "config.xml"));

		} else {
			Msg.out("???");
			System.exit(1);
		}

		System.out.println("TIME VALIDATOR transform:\t" + System.currentTimeMillis());
		Validator.validate(conf);
		System.out.println("TIME VALIDATOR transform:\t" + System.currentTimeMillis());
	}

	public ADRanking(JobConfig conf, File[] train, File[] test, File outputFolder) {
		// ARFF blocks come from the job-wide output folder, while every stage writes below the
		// fold-specific outputFolder passed in.
		arffFolder = new File(conf.outputFolder.getAbsolutePath() + File.separator + "arff");
		outputfolder = outputFolder;
		fileorder = conf.fileOrder;
		// conf.dimensions is ordered z, x, y; size is the voxel count that each feature array and
		// subject file is checked against.
		zSize = conf.dimensions[0];
		xSize = conf.dimensions[1];
		ySize = conf.dimensions[2];
		size = xSize * ySize * zSize;
		trainset = train;
		testset = test;
		class1 = conf.class1;
		class2 = conf.class2;
		classifier = conf.classifier;
	}

	/**
	 * Stages run in this order because each reads the files the previous one wrote under
	 * outputfolder.
	 */
	public void run() {
		String time = "";

		long t = System.currentTimeMillis();
		outputfolder.mkdir();

		computeInfoGain();
		time += "Compute IG:\t" + (System.currentTimeMillis() - t) + "\n";
		t = System.currentTimeMillis();

		// A failed merge is only printed and the pipeline still goes on to cluster().
		try {
			mergeInfoGain();
		} catch (IOException e) {
			e.printStackTrace();
		}
		time += "Merge IG:\t" + (System.currentTimeMillis() - t) + "\n";
		t = System.currentTimeMillis();

		cluster();
		time += "Cluster:\t" + (System.currentTimeMillis() - t) + "\n";
		t = System.currentTimeMillis();

		// Only voxels whose clustered value is strictly above 0.2 become features.
		createArffWithIntensity(0.2);
		time += "ARFF w/ Int:\t" + (System.currentTimeMillis() - t) + "\n";
		t = System.currentTimeMillis();

		classify(classifier);
		time += "Classifier:\t" + (System.currentTimeMillis() - t) + "\n";
		t = System.currentTimeMillis();

		System.out.println(time);
	}

	private void computeInfoGain() {
		Msg.out("======================================COMPUTING INFOGAIN======================================");
		try {
			File[] arffs = Utils.folderWalk(arffFolder, ".arff");

			String temp = "Files: ";
			for (File f : arffs)
				temp += f.getName() + ", ";
			Msg.out(temp);

			// One .ig file per ARFF block is written here and read back by mergeInfoGain.
			File igFolder = new File(outputfolder.getAbsolutePath() + "/ig/");
			igFolder.mkdir();

			// Run information gain per arff file
			for (File f : arffs) {
				Msg.out("processing " + f.getName());

				// read given .arff into weka Instances data structure
				FileReader reader = new FileReader(f);
				// The .ig file keeps the ARFF base name, which mergeInfoGain parses as an integer,
				// so ARFF files must be named like "3.arff".
				BufferedWriter bw = new BufferedWriter(new FileWriter(igFolder.getAbsolutePath() + "/" + f.getName().split("\\.arff")[0] + ".ig"));

				// Assumes the ARFF rows follow conf.fileOrder, one row per subject, since rows are
				// deleted by fileOrder position.
				Instances instances = new Instances(reader);

				// drop every instance that is not part of the training set
				for (int i = fileorder.length - 1; i >= 0; i--) {
					String curF = fileorder[i];
					boolean isTraining = false;
					for (File g : trainset) {
						if (g.getName().equals(curF)) {
							isTraining = true;
							break;
						}
					}
					System.out.println("instances size: " + instances.numInstances() + " / i: " + i);
					if (!isTraining)
						instances.delete(i);
				}

				// tell Weka which attribute to classify, which is the class label here
				instances.setClassIndex(instances.numAttributes() - 1);

				// Rows of [attribute index, gain] come back ranked by gain; sorting
				// SelectedAttribute by index restores attribute order, so each .ig file lists
				// gains in voxel order as lines of the form "index : gain".
				double[][] infogain = leaveOneOutInfoGain(instances);

				Vector<SelectedAttribute> sa = new Vector<SelectedAttribute>();
				for (int x = 0; x < infogain.length; x++) {
					sa.add(new SelectedAttribute(infogain[x][0], infogain[x][1]));
				}
				Collections.sort(sa);

				for (SelectedAttribute s : sa) {
					bw.write(s.toString() + "\n");
				}
				// Blank terminator line, skipped again by mergeInfoGain.
				bw.write("\n");
				bw.close();
				reader.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ranks each non-class attribute by information gain against the class over the given
	 * instances; any Weka failure ends the process, so the caller never receives the initial null.
	 */
	private double[][] leaveOneOutInfoGain(Instances inst) {
		double[][] r = null;
		try {
			AttributeSelection asAll = new AttributeSelection();
			Ranker rAll = new Ranker();
			InfoGainAttributeEval infoAll = new InfoGainAttributeEval();
			infoAll.buildEvaluator(inst);
			asAll.setEvaluator(infoAll);
			asAll.setSearch(rAll);

			asAll.SelectAttributes(inst);

			r = asAll.rankedAttributes();

		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		return r;
	}

	/**
	 * Writes one gain per line to merged/merged.tab; line order follows block number and, within a
	 * block, attribute index, so a line's position is its global voxel position.
	 */
	private void mergeInfoGain() throws NumberFormatException, IOException {
		Msg.out("======================================MERGE INFOGAIN FILES======================================");
		File igfolder = new File(outputfolder.getAbsolutePath() + "/ig");

		File indexfolder = new File(outputfolder.getAbsolutePath() + "/../transformedNii");
		File[] filenames = Utils.folderWalk(igfolder, ".ig");

		// Numeric order puts 2.ig before 10.ig, which a plain name sort would reverse; a name that
		// is not a number throws NumberFormatException.
		Comparator<File> comp = new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				Integer pos1 = Integer.parseInt(f1.getName().split(".ig")[0]);
				Integer pos2 = Integer.parseInt(f2.getName().split(".ig")[0]);
				return pos1.compareTo(pos2);
			}

		};
		Arrays.sort(filenames, comp);

		File indizes = Utils.folderWalk(indexfolder, "_indizes")[0];

		BufferedReader br = new BufferedReader(new FileReader(indizes));

		Vector<String> linevect = new Vector<String>();
		String line = "";
		while ((line = br.readLine()) != null) {
			linevect.add(line);
		}
		br.close();

		// This local outputfolder shadows the field; this.outputfolder still names the fold
		// folder.
		File outputfolder = new File(this.outputfolder.getAbsolutePath() + "/merged");
		outputfolder.mkdir();
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputfolder.getAbsoluteFile() + "/merged.tab"));

		for (File f : filenames) {
			BufferedReader br2 = new BufferedReader(new FileReader(f));
			String line2 = "";
			while ((line2 = br2.readLine()) != null) {

				// Skips the blank line computeInfoGain appends to each .ig file.
				if (line2.startsWith("\n") || line2.equals(""))
					continue;
				// parseDouble ignores the spaces around the gain after the colon.
				String[] fields = line2.split(":");
				double igain = Double.parseDouble(fields[1]);
				bw.write(igain + "\n");
			}
			br2.close();
		}

		bw.close();
	}

	private void cluster() {
		Msg.out("======================================CLUSTERING======================================");
		File[] files = Utils.folderWalk(new File(outputfolder.getAbsolutePath() + "/merged"), ".tab");

		// Exactly one .tab file is accepted; zero or several end the process.
		if (files.length != 1) {
			Msg.out("There are too many merged infogain files: " + files.length);
			System.exit(1);
		}
		Msg.out(files.length);

		File outputfolder = new File(this.outputfolder.getAbsolutePath() + "/clustered/");
		outputfolder.mkdir();

		Regions r = new Regions(xSize, ySize, zSize);
		r.regionSize(files[0], outputfolder, true);
	}

	private void createArffWithIntensity(double minIG) {
		Msg.out("======================================MERGING CLUSTER======================================");
		File[] clusterfiles = Utils.folderWalk(new File(outputfolder.getAbsolutePath() + "/clustered"), "clusteredInfoGain");

		if (clusterfiles.length != 1) {
			Msg.out("There are too many merged infogain files: " + clusterfiles.length);
			System.exit(1);
		}

		Msg.out(clusterfiles.length);

		File outputfolder = new File(this.outputfolder.getAbsolutePath() + "/clusterarffs/");
		outputfolder.mkdir();

		File source = clusterfiles[0];

		// Marks, per voxel position, whether that voxel becomes a feature.
		boolean[] d = new boolean[size];

		// start reading
		int read = 0;
		int numAtt = 0;
		Msg.out("reading infoGain file " + source.getName());
		try {
			BufferedReader br = new BufferedReader(new FileReader(source));
			StreamTokenizer st1 = new StreamTokenizer(br);
			st1.parseNumbers();
			st1.eolIsSignificant(false);
			// Each numeric token counts as one voxel in file order; with minIG 0.2, tokens 0.1,
			// 0.35, 0.2 give d = false, true, false and numAtt = 1, since the test is strictly
			// greater. More numbers than size overflow d.
			while (st1.ttype != StreamTokenizer.TT_EOF) {
				st1.nextToken();
				if (st1.ttype == StreamTokenizer.TT_NUMBER) {
					if (st1.nval > minIG){
						d[read] = true;
						numAtt++;
					}else
						d[read] = false;
					read++;
				}
			}
			br.close();
			Msg.out("read: " + read + " numAtt: " + numAtt);
			// end reading

		} catch (IOException e) {
			Msg.err("Error: " + e);
		}

		int counter = 0;
		// index lists selected voxel positions in ascending order, so attribute w matches the w-th
		// true entry of d in the loops below.
		int[] index = new int[numAtt];
		for (int i = 0; i < size; i++) {
			if (d[i]) {
				index[counter] = i;
				counter++;
			}
		}

		FastVector fvClassVal = new FastVector(2);
		fvClassVal.addElement(class1);
		fvClassVal.addElement(class2);
		Attribute classAttribute = new Attribute("class", fvClassVal);

		FastVector fvWekaAttributes = new FastVector(numAtt);
		for (int i = 0; i < numAtt; i++) 
			fvWekaAttributes.addElement(new Attribute(index[i] + "_numeric"));
		
		fvWekaAttributes.addElement(classAttribute);

		Instances dataTrain = new Instances("Train", fvWekaAttributes, trainset.length);
		// The class attribute was appended last, so its index is the final one.
		dataTrain.setClassIndex(dataTrain.numAttributes() - 1);

		Instances dataTest = new Instances("Test", fvWekaAttributes, testset.length);
		dataTest.setClassIndex(dataTest.numAttributes() - 1);

		// Each subject file supplies a full voxel vector; only positions marked in d are copied,
		// in ascending order, so attribute w receives the w-th selected voxel.
		for (int i = 0; i < trainset.length; i++) {
			double[] self = readNiiFile(trainset[i].getAbsolutePath());
			Instance inst = new Instance(dataTrain.numAttributes());
			for (int w = 0, j = 0; j < d.length; j++) {
				if (d[j]) {
					inst.setValue((Attribute) fvWekaAttributes.elementAt(w), self[j]);
					w++;
				}
			}
			// The label is the fifth underscore-separated part of the file name minus its
			// extension, e.g. a_b_c_d_ad.txt gives ad; it must equal class1 or class2 for Weka to
			// accept it.
			inst.setValue((Attribute) fvWekaAttributes.elementAt(fvWekaAttributes.size() - 1), trainset[i].getName().split("_")[4].split("\\.")[0]);

			dataTrain.add(inst);

		}
		Msg.out("done testset");

		for (int i = 0; i < testset.length; i++) {
			double[] self = readNiiFile(testset[i].getAbsolutePath());
			// Test instances share the training attribute list, so both ARFF files get one header
			// and a model built on Train can evaluate Test.
			Instance instTest = new Instance(dataTrain.numAttributes());
			for (int w = 0, j = 0; j < d.length; j++) {
				if (d[j]) {
					instTest.setValue((Attribute) fvWekaAttributes.elementAt(w), self[j]);
					w++;
				}
			}

			instTest.setValue((Attribute) fvWekaAttributes.elementAt(fvWekaAttributes.size() - 1), testset[i].getName().split("_")[4].split("\\.")[0]);

			dataTest.add(instTest);
		}

		saveClusterArffFile(dataTrain, dataTest, source.getName(), outputfolder.getAbsolutePath());
	}

	/**
	 * classify reads these two files back by the names Train.arff and Test.arff.
	 */
	public void saveClusterArffFile(Instances i, Instances i2, String filename, String outputfolder) {
		ArffSaver saver = new ArffSaver();
		saver.setInstances(i);
		ArffSaver saver2 = new ArffSaver();
		saver2.setInstances(i2);
		try {
			saver.setFile(new File(outputfolder + "/Train.arff"));
			saver.writeBatch();
			saver2.setFile(new File(outputfolder + "/Test.arff"));
			saver2.writeBatch();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Trains SMO, NaiveBayes and VFI in turn on Train.arff and evaluates each on Test.arff,
	 * appending summary, per-class details and confusion matrix to classified.txt and saving one
	 * ADRankingResult XML per classifier in the fold folder.
	 */
	private void classify(int classifier) {
		Msg.out("======================================CLASSIFYING======================================");

		File outputfolder = new File(this.outputfolder.getAbsolutePath() + "/classified");
		outputfolder.mkdir();

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputfolder + "/classified.txt"));
			File clusterArffsTest = new File(this.outputfolder.getAbsolutePath() + "/clusterarffs/Test.arff");
			File clusterArffsTrain = new File(this.outputfolder.getAbsolutePath() + "/clusterarffs/Train.arff");
			Msg.out(clusterArffsTest.getAbsolutePath());
			Msg.out(clusterArffsTrain.getAbsolutePath());

			ArffLoader testLoader = new ArffLoader();
			testLoader.setFile(clusterArffsTest);
			Instances test = testLoader.getDataSet();
			// The class is the last attribute, matching where createArffWithIntensity appended it.
			test.setClassIndex(test.numAttributes() - 1);

			ArffLoader trainLoader = new ArffLoader();
			trainLoader.setFile(clusterArffsTrain);
			Instances train = trainLoader.getDataSet();
			train.setClassIndex(train.numAttributes() - 1);

			Evaluation eval;
			ADRankingResult result;

			// SVM
			Msg.out("SVM");
			// A new Evaluation per classifier keeps one model's counts from adding to the next.
			eval = new Evaluation(train);
			SMO smo = new SMO();
			smo.buildClassifier(train);
			// evaluate classifier and print some statistics
			eval.evaluateModel(smo, test);
			bw.write(eval.toSummaryString("\nResults SVM\n==========\n", false));
			bw.write(eval.toClassDetailsString());
			bw.write(eval.toMatrixString());

			result = new ADRankingResult(eval);
			result.save(this.outputfolder + File.separator + "result_svm.xml");

			// NB
			Msg.out("nb");
			eval = new Evaluation(train);
			NaiveBayes nb = new NaiveBayes();
			nb.buildClassifier(train);
			// evaluate classifier and print some statistics
			eval.evaluateModel(nb, test);
			bw.write(eval.toSummaryString("\nResults NB\n=========\n", false));
			bw.write(eval.toClassDetailsString());
			bw.write(eval.toMatrixString());

			result = new ADRankingResult(eval);
			result.save(this.outputfolder + File.separator + "result_nb.xml");

			// VFI
			Msg.out("vfi");
			eval = new Evaluation(train);
			VFI vfi = new VFI();
			vfi.buildClassifier(train);
			// evaluate classifier and print some statistics
			eval.evaluateModel(vfi, test);
			bw.write(eval.toSummaryString("\nResults VFI\n==========\n", false));
			bw.write(eval.toClassDetailsString());
			bw.write(eval.toMatrixString());

			result = new ADRankingResult(eval);
			result.save(this.outputfolder + File.separator + "result_vfi.xml");

			bw.close();

		} catch (IOException e) {
			Msg.err("file not found");
			e.printStackTrace();
		} catch (Exception e) {
			Msg.err("classifier does not work correctly");
			e.printStackTrace();
		}
	}

	/**
	 * Reads comma-separated numbers line after line into one flat array of length size; a count
	 * mismatch is only logged, unfilled positions stay 0, and more values than size throw
	 * ArrayIndexOutOfBoundsException. A missing file ends the process.
	 */
	private double[] readNiiFile(String filename) {
		double[] result = new double[size];
		
		try {
			Msg.out(filename);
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
			
			if(size != counter)
				Msg.out("wrong sizes counter:"+counter+" size: "+size);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}
