package net.prilenor.adranking;

import container.SelectedAttribute;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import net.peltevia.common.ClientsideRunnable;

import weka.attributeSelection.AttributeSelection;
import weka.attributeSelection.InfoGainAttributeEval;
import weka.attributeSelection.Ranker;
import weka.core.Instances;

/**
 * Ranks the attributes of one arff file by information gain. Only the rows that belong to the
 * training set of one random folder are used, and the ranking is written to a .ig file in
 * igFolder.
 */
public class InformationGainRunnable extends ClientsideRunnable {

	private String arffFileName; //input (random folder)
	private String[] fileorder; //input from file (random folder)
	private String[] trainset; //input from range probabilities (random folder)
	
	private File igFile; //output (ig folder)
	private String igFolder; //output folder
	private String arffFolder; //input folder
	
	/**
	 * @param arffFileName the name of the arff file
	 * @param runNr the number of the run
	 * @param igFolder the ig folder
	 * @param arffFolder the folder containing the arff files
	 * @param fileorder random folder fileorder
	 * @param trainset the training set of this random folder 
	 */
	public InformationGainRunnable(String arffFileName, int runNr, String igFolder, String arffFolder,
			String[] fileorder, String[] trainset) {
		super("Run #" + runNr + " IG " +  arffFileName);
		this.arffFileName = arffFileName;
		this.fileorder = fileorder;
		this.trainset = trainset;
		this.igFolder = igFolder;
		this.arffFolder = arffFolder;
	}
	
	@Override
	public void run() {
		// The name is cut at the first ".arff", for example "3.arff" gives "3".
		this.igFile = new File(igFolder  + "/" + arffFileName.split("\\.arff")[0] + ".ig");
		new File(igFolder).mkdirs();
		this.computeInfoGain();
	}
	
	private void computeInfoGain() {
		getClient().out("======================================COMPUTING INFOGAIN======================================");
		getClient().out("processing " + arffFileName);
		
		File arffFile = new File(arffFolder + File.separator + arffFileName);
		
		getClient().out("Reading arff file...");
		// The one-element array lets the anonymous Runnable hand back its result. It stays null if
		// reading fails.
		final Instances[] temp = new Instances[]{null}; 
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try (FileReader reader = new FileReader(arffFile)) {
					temp[0] = new Instances(reader);
				} catch (IOException e) {
					getClient().err(e);
				}
			}
		};
		getClient().runWithIOLock(r);
		Instances instances = temp[0];
		getClient().out("Finished reading arff file.");
		
		// remove all rows that belong to the test set of this randomfolder
		getClient().out("Removing test set files from data...");
		// Row i is taken to come from fileorder[i]. Walking backwards keeps the indices of rows
		// not yet visited unchanged after a delete. Every entry must contain "_values", otherwise
		// substring throws.
		for (int i = fileorder.length - 1; i >= 0; i--) {
			String curF = fileorder[i];
			String identifier = curF.substring(0, curF.indexOf("_values"));

			boolean isTraining = false;
			// A row is kept when fields 1 to 3 of a training file name, as NiftiToArffRunnable
			// builds the identifier, equal its identifier.
			for (String g : trainset) {
				String[] fields = new File(g).getName().split("_");
				if ((fields[1] + "_" + fields[2] + "_" + fields[3]).equals(identifier)) {
					isTraining = true;
					break;
				}
			}

			if (!isTraining) {
				instances.delete(i);
			}
		}
		
		getClient().out("instances remaining: " + instances.numInstances());
		
		// The last attribute is taken as the class.
		instances.setClassIndex(instances.numAttributes() - 1);

		getClient().out("Calculating IG...");
		double[][] infogain = leaveOneOutInfoGain(instances);

		getClient().out("Sort IG output...");
		final Vector<SelectedAttribute> sa = new Vector<>();
		// Each ranked row holds the attribute index and its merit. The sort order is whatever
		// SelectedAttribute defines.
		for (int x = 0; x < infogain.length; x++) {
			sa.add(new SelectedAttribute(infogain[x][0], infogain[x][1]));
		}
		Collections.sort(sa);
		
		getClient().out("Writing IG file...");
		r = new Runnable() {
			@Override
			public void run() {
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(igFile))) {
					for (SelectedAttribute s : sa)
						bw.write(s.toString() + "\n");
					bw.write("\n");
				} catch (IOException e) {
					getClient().err(e);
				}
			}
		};
		getClient().runWithIOLock(r);
		getClient().out("Finished writing IG file...");
	}

	/**
	 * Builds one info-gain evaluator with a Ranker over all given instances. Any failure ends the
	 * process with exit status 1.
	 */
	private double[][] leaveOneOutInfoGain(Instances inst) {

		double[][] r = null;

		// build evaluator with whole set (leaveoneout)
		AttributeSelection asAll = null;
		try {
			asAll = new AttributeSelection();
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
}
