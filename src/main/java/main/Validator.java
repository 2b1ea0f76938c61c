package main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * Validator class. Validates the given data, using cross-validation.
 */
public class Validator {

	/**
	 * Validates the given, processed data.
	 * @param conf job configuration
	 */
	public static void validate(JobConfig conf){
		// Always runs cross-validation.
		crossVal(conf);
	}
	
	/**
	 * Cross-Validation over the transformed value files.
	 * @param conf job configuration
	 */
	private static void crossVal(JobConfig conf){		
	
		String outputfolder = conf.outputFolder.getAbsolutePath();
		
		File[] class1files = Utils.folderWalk(new File(outputfolder+"/transformedNii"), "values_"+conf.class1+".txt");
		File[] class2files = Utils.folderWalk(new File(outputfolder+"/transformedNii"), "values_"+conf.class2+".txt");
		
		/* merge class1 and class2 */
		File[] allFiles = Utils.arrayMerge(new File[][]{class1files, class2files});
		
		Msg.out("files: "+class1files.length+" "+conf.class1+", "+conf.class2+" "+class2files.length);

		/* calculate number of files per fold */
		int nFilesPerFold = (int)Math.ceil((double)allFiles.length/conf.cv_folds);
		Msg.out("Number of files in test-set:"+nFilesPerFold);
		
		// With more folds than files, some folds stay empty. Zero files give zero slots and no
		// assignments.
		if(conf.cv_folds>allFiles.length)
			Msg.err("Warning: More folds than files. That probably won't work.");
		
		/* initialize array cv_foldFiles[i][j] with test fold (i) and test file j */
		File[][] filesPerFold = new File[conf.cv_folds][nFilesPerFold];
		int[] curIndex = new int[filesPerFold.length];
		
		/* assign files to folds */
		int curFold = 0;
		// File k goes to fold k % cv_folds. Since class1 files come first, both classes spread
		// across folds. For 23 files, folds 0-2 get 3 files and folds 3-9 get 2 plus one null
		// slot.
		for(File f : allFiles){
			filesPerFold[curFold][curIndex[curFold]] = f;
			curIndex[curFold]++;
			curFold = (curFold+1)%(conf.cv_folds);
		}
		
		// Must be set before the loop below, because trainFiles and testFiles read it.
		conf.cv_foldFiles = filesPerFold;
				
		
		/*Split file-folds into test/train splits*/
		for(int i = 0; i<conf.cv_folds; i++){
			
			/* train on fold i... */
			ADRanking adr = new ADRanking(conf, conf.trainFiles(i),conf.testFiles(i), foldFolder(conf, i));
			
			/* run it */
			adr.run();
		}

		String[] suffixes = new String[]{ "_svm", "_nb", "_vfi" };
		
		for(String suffix : suffixes){
			System.out.println("Suffix: "+suffix);
			ADRankingResult[] results = new ADRankingResult[conf.cv_folds];
			for(int i = 0; i<conf.cv_folds; i++){
				File foldDir = foldFolder(conf, i);
								
				String resultXMLpath = foldDir.getAbsolutePath() + File.separator + "result"+suffix+".xml";
				
				File f = new File(resultXMLpath);
				results[i] = ADRankingResult.load(f);
			}
			
			int totalCorrect = 0;
			int totalInstances = 0;
			
			for(ADRankingResult result : results){
				System.out.println(result);
				
				int correct = (int) result.correct;
				int instances = (int) result.instances;
				
				totalCorrect += correct;
				totalInstances += instances;
			}
			
			// Pools all folds rather than averaging percentages, e.g. 45 correct of 50 gives 90.0.
			// Zero instances give NaN.
			double mean = (double)(totalCorrect)/(totalInstances)*100;
			System.out.println("Mean: "+mean+"%");
			System.out.println();

		}
			
	}

	/**
	 * The folder of fold i, which the cross-validation both writes and reads.
	 */
	private static File foldFolder(JobConfig conf, int i){
		return new File(conf.outputFolder.getAbsolutePath()+File.separator+"/fold_"+i);
	}

	private static void simpleValidation(JobConfig conf){
		// Results go to simple_validate instead of fold_i folders.
		String outputPath = conf.outputFolder.getAbsolutePath() + File.separator + "simple_validate";
		
		/* train on the train set, test on the test set */
		ADRanking adr = new ADRanking(conf, conf.tt_trainSet,conf.tt_testSet, new File(outputPath));
		
		/* run it */
		adr.run();
		
		
		String[] suffixes = new String[]{ "_svm", "_nb", "_vfi" };
		
		for(String suffix : suffixes){
			System.out.println("Suffix: "+suffix);
			String resultXMLpath = outputPath + File.separator + "result"+suffix+".xml";
			
			File f = new File(resultXMLpath);
			 ADRankingResult results = ADRankingResult.load(f);
			
			System.out.println(results);
		}
		
		
	}
	
	/**
	 * This method searches for 'classified' folders, reading in the 'percentage correctly/incorrectly'
	 * 
	 * @deprecated
	 * @param output folder containing the fold folders
	 */
	@Deprecated
	public static void computeMean(String output){
		try{
			File outputfolder = new File(output+"/mean");
		    outputfolder.mkdir();
		    File outputfile = new File(outputfolder.getAbsolutePath()+"/mean.txt");
		    
			File[] folds = Utils.folderWalk(new File(output), "fold");
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputfile));
			
			Vector<File> files = new Vector<File>();
			for(File f : folds){
				Msg.out(f.getAbsolutePath());
				File[] temp = Utils.folderWalk(new File(f.getAbsolutePath()+"/classified"), ".txt");
				for(File g : temp){
					files.add(g);
				}
			}
			File[]files1 = files.toArray(new File[0]);
			
			Msg.out("classified files: "+files1.length);
			int correct = 0;
			int incorrect = 0;
			for(File f : files1){
				BufferedReader br = new BufferedReader(new FileReader(f));
				String line = "";
				while((line = br.readLine())!=null){
					if(line.startsWith("Correctly")){
						// The count is the field after a run of three or more spaces, e.g.
						// "Correctly Classified     45     90 %" gives 45. Only IOException is
						// caught, so a NumberFormatException propagates.
						correct += Integer.parseInt(line.split("\\s{3,}")[1]);
						continue;
					}
					if(line.startsWith("Incorrectly")){
						incorrect += Integer.parseInt(line.split("\\s{3,}")[1]);
						continue;
					}
				}
				br.close();
			}
			// Gives NaN when no counts were found.
			double mean = correct*1.0/(correct+incorrect)*100;
			Msg.out("Correct/Incorrect: "+correct+" "+incorrect);
			Msg.out("Mean: "+mean+"%");
			bw.write("Performance of Classifier: "+mean+"%");
			bw.close();
		}catch(IOException e){e.printStackTrace();}
	}

}
