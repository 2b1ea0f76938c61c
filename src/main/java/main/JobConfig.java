package main;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.core.Persister;

@Root
public class JobConfig implements Serializable{

	
	/* Parameter */
    
	/**
	 * input folder i.e. root folder containing ad and hc folders
	 */
	@Element
	public File inputFolder 		= null;
	
	/**
	 * output folder in which all generated files are stored
	 */
	@Element
	public File outputFolder 		= null;
	
	/**
	 * number of values per line, divided among all input files
	 */
	@Element
	public int binSize		= 1000000;
	
	/**
	 * first class (default: 'ad')
	 */
	@Element
	public String class1 = "ad";
	
	/**
	 * second class (default: 'hc')
	 */
	@Element
	public String class2 = "hc";
	
	/**
	 * dimensions of the data. Length=3. Specify sizes for each dimension
	 */
	@Element
	public int[] dimensions = new int[3];
	
	/** 
	 * classifier to be used for application
	 * CLASSIFIER_SVM for SVM, CLASSIFIER_NB for Naive Bayes, CLASSIFIER_VFI for VFI
	 */
	@Element
	public int classifier = CLASSIFIER_SVM;
	
	/**
	 * Order of the files as they have been fed into the arff files.
	 */
	@Element(required = false)
	public String[] fileOrder = null;
	
	/**
	 * Validation mode:
	 * 0: cross-validation
	 * 1: test-train split
	 */
	@Element
	public int validationMode = VALIDATE_CROSS;
	
	/* Cross-Validation Settings */
	/**
	 * amount of folds to be used (default: 10)
	 */
	@Element
	public int cv_folds = 10;
	
	/**
	 * List of files contained in each fold. cv_folds x files
	 */
	@Element(required = false)
	public File[][] cv_foldFiles = null;
	
	/* Train-Test Settings */
	
	@Element(required = false)
	public File[] tt_trainSet = null;
	
	/**
	 * Read together with tt_trainSet by Validator.simpleValidation.
	 */
	@Element(required = false)
	public File[] tt_testSet = null;
	
	
	/*
	 * 
	 * 
	 * CONSTANTS
	 * 
	 * 
	 */
	
	@Transient
	public static final int CLASSIFIER_SVM = 1;
	
	@Transient
	public static final int CLASSIFIER_NB = 2;
	
	@Transient
	public static final int CLASSIFIER_VFI = 3;
	
	/**
	 * These are the accepted values of validationMode.
	 */
	@Transient
	public static final int VALIDATE_CROSS = 0;
	
	@Transient
	public static final int VALIDATE_TRAIN_TEST = 1;

	

	/**
	 * Returns a list of all files for training during the i-th TestFold
	 * @param i the i-th test fold (0..(cv_folds-1))
	 * @return files for training in the i-th test fold
	 */
	public File[] trainFiles(int i){
		// Null entries are skipped because folds are padded to equal length with nulls. Every fold
		// other than i goes to training, so an i outside 0..cv_folds-1 yields all files.
		// cv_foldFiles must already be set.
		Vector<File> trainFiles = new Vector<File>();
		for(int a = 0; a<cv_folds; a++){
			if(a!=i){
				for(int j = 0; j<cv_foldFiles[a].length; j++)
					if(cv_foldFiles[a][j]!=null)
						trainFiles.add(cv_foldFiles[a][j]);
			}
		}
		return trainFiles.toArray(new File[0]);
	}
	
	/**
	 * Returns a list of all files for testing during the i-th TestFold
	 * @param i the i-th test fold (0..(cv_folds-1))
	 * @return files for testing in the i-th test fold
	 */
	public File[] testFiles(int i){
		// Unlike trainFiles, an i outside 0..cv_folds-1 throws ArrayIndexOutOfBoundsException.
		Vector<File> testFiles = new Vector<File>();
		for(File f : cv_foldFiles[i])
			if(f!=null)
				testFiles.add(f);
		return testFiles.toArray(new File[0]);
	}
	
	public void save(){
    	Serializer serializer = new Persister();
    	// Always writes to config.xml in outputFolder, overwriting any earlier file.
    	File result = new File(outputFolder+File.separator+"config.xml");

    	try {
			// Failures are printed and not rethrown, so callers cannot tell whether the save
			// succeeded.
			serializer.write(this, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Returns null if reading or parsing fails, so callers must check the result.
     */
    public static JobConfig load(File file){

    	Serializer serializer = new Persister();
    	
    	JobConfig conf = null;
    	
    	try {
    		conf = serializer.read(JobConfig.class, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return conf;
    }
    
    
}
