/*
 * Reads the .nii volumes of the two configured classes and writes them out as text, then builds
 * WEKA ARFF files from that text. readNii corrects each volume with the default preprocessor and
 * writes two text files per input volume into outputFolder/transformedNii: one of six-digit values
 * and one of voxel indices. Each line of these files holds one bin of up to ceil(binSize / number
 * of files) voxels. writeArff then turns line i of every values file into one row of i.arff, with
 * attributes taken from line i of an indices file. Both steps store results (dimensions,
 * fileOrder) in the shared JobConfig and save it as config.xml.
 */
package main;

import container.Voxel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

import parser.Nifti1Dataset;

import preprocessor.NiftiPreprocessor;

/**
 * Transforms data from nii files into arff files, readable by WEKA.
 */
public class NiftiTransformer {
	
	/**
	 * Processes the data
	 * @param conf job configuration with input/output folders and classes
	 */
	public static void transform(JobConfig conf){
		// writeArff reads the transformedNii files that readNii writes, so the two calls must stay
		// in this order.
		readNii(conf);
		writeArff(conf);
	}

	/**
	 * Read data from nii-files
	 * @param conf job configuration with input/output folders and classes
	 */
	private static void readNii(JobConfig conf){		
		File inputfolder = conf.inputFolder;
		File outputfolder = conf.outputFolder;
		int groupsize = conf.binSize;
		String class1 = conf.class1;
		String class2 = conf.class2;
		
		// The preprocessor is prepared once with the whole file list before the loop, and then
		// corrects each volume on its own.
		NiftiPreprocessor preprocessor = NiftiPreprocessor.getDefaultPreprocessor();
		
		// The English locale gives a '.' decimal point, and the fixed six fraction digits keep
		// every value at the same precision.
		NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
		format.setMaximumFractionDigits(6);
		format.setMinimumFractionDigits(6);
		
		Msg.out("======================================READING NIFTI FILES======================================");
		
		// This one array is overwritten for every file, so the saved configuration holds the
		// dimensions of the last volume that got that far.
		int[] dimensions = new int[3];
		
		outputfolder = new File(outputfolder.getAbsolutePath()+"/transformedNii");
	    outputfolder.mkdir();

	    //merge both diseasefiles
	    File[] filenames1 = Utils.folderWalk(new File(inputfolder.getAbsolutePath()+File.separator+class1.toUpperCase()), ".nii");
	    File[] filenames2 = Utils.folderWalk(new File(inputfolder.getAbsolutePath()+File.separator+class2.toUpperCase()), ".nii");
	    // The class1 files come first, then the class2 files; the files are processed in this
	    // order.
	    File[] filenames = Utils.arrayMerge(new File[][]{filenames1,filenames2});
	    
	    Msg.out("#files: "+filenames.length);
	    
	    preprocessor.prepare(filenames);
	        
	    int c = 1;
	    for(File f : filenames){
	    	Msg.out("["+(c++)+"/"+filenames.length+"]"+" processing "+f.getAbsolutePath());
	        String suffix = "";

	        // A failure is caught per file, so a bad volume is reported and skipped while the
	        // remaining files are still processed.
	        try{		        
		        
		        //check for diseasetype
		        if(f.getAbsolutePath().contains(File.separator+class1.toUpperCase()+File.separator)){
		            suffix = class1.toLowerCase();
		        }else{
		            if(f.getAbsolutePath().contains(File.separator+class2.toUpperCase()+File.separator)){
		                suffix=class2.toLowerCase();
		            }
		        }
		        
		        //split the filename to compute output filename
		        //the identifier is built from the second to fourth '_'-separated fields
		        String[] filefields = f.getName().split("_");
		        // A name with fewer than four '_'-separated fields throws here, before any output
		        // file is opened, so that file is skipped.
		        String filename = filefields[1]+"_"+filefields[2]+"_"+filefields[3];
		        Msg.out("extracted identifier (center_S_patientID): '"+ filename + "'");
		        
		        // Two inputs with the same identifier and class write to the same pair of files,
		        // and the later one replaces the earlier.
		        FileWriter fstream = new FileWriter(outputfolder.getAbsolutePath() + "/" + filename+"_values_"+ suffix + ".txt");
		        BufferedWriter valuesout = new BufferedWriter(fstream);
		        
		        FileWriter fstream2 = new FileWriter(outputfolder.getAbsolutePath() + "/" + filename+"_indizes_"+ suffix + ".txt");
		        BufferedWriter indizesout = new BufferedWriter(fstream2);
		        
		        Nifti1Dataset nds = new Nifti1Dataset(f.getAbsolutePath());
		        nds.readHeader();
		        // Reads volume 0 as a [z][x][y] array of doubles, whose sizes are taken below as
		        // zSize, xSize and ySize.
		        double[][][] data = nds.readDoubleVol((short) 0);
		        
		        /**
		         * Preprocessing
		         */
		        data = preprocessor.correct(data, f);
		        
		        //values and indizes of the current group
		        Vector<Double> values = new Vector<Double>();
		        Vector<Voxel> indizes = new Vector<Voxel>();

		        //counter to get group/file size
		        int counter = 1;
		        // Both counters start at 1 and are raised after each voxel is buffered. The
		        // threshold below is ceil(binSize / file count); for example, 1000000 over 50
		        // files gives 20000.
		        int fullcounter = 1;
		        
		        //computing statistics
		        int threshold = (int) Math.ceil(groupsize/(filenames.length*1.0));
		        int zSize = data.length;
		        int xSize = data[0].length;
		        int ySize = data[0][0].length;
		        int rest = zSize*xSize*ySize;
		        
		        // These dimensions are shared across files and later stored in conf.dimensions.
		        dimensions[0] = zSize;
		        dimensions[1] = xSize;
		        dimensions[2] = ySize;
		        
		        /**
		         * OUTPUT for monitoring reasons
		         */
		        Msg.out(zSize+":"+xSize+":"+ySize+":"+rest);
		        
		        for(int z=0; z<data.length; z++){
		            for(int x=0; x<data[z].length; x++){
		                for(int y=0; y<data[z][x].length; y++){                        
		                    values.add(data[z][x][y]);
		                    indizes.add(new Voxel(z, x, y));
		                    
		                    // A bin is flushed once counter exceeds threshold, that is, after
		                    // threshold voxels. It is also flushed once fullcounter passes the
		                    // voxel count, which writes the last partial bin. For example, 1000
		                    // voxels with threshold 300 give lines of 300, 300, 300 and 100.
		                    counter++;
		                    fullcounter++;
		                    
		                    //if group/file size/amount of data is reached
		                    if(fullcounter > zSize*xSize*ySize || counter > threshold){
		                    	System.out.println("Threshold: "+threshold+"; counter: "+counter);
		                        for(Double value : values){
		                            // Every value is followed by a comma, including the last one;
		                            // writeArff relies on this when it appends the class label to
		                            // the line.
		                            valuesout.write(format.format(value) + ",");
		                        }
		                        valuesout.newLine();
		                        for(Voxel index : indizes){
		                            indizesout.write(index + ",");
		                        }
		                        indizesout.newLine();
		                        values = new Vector<Double>();
		                        indizes = new Vector<Voxel>();
		                        
		                        counter = 1;
		                        rest = rest-groupsize;
		                    }
		                }
		            }
		        }
		        indizesout.close();
		        valuesout.close();
			}catch(Exception e){e.printStackTrace();}
	     }
	    
	    // Records the volume dimensions and saves config.xml in the output folder.
	    conf.dimensions = dimensions;
	    conf.save();
	}


	/**
	 * Generates ARFF files from generated data
	 * @param conf job configuration whose output folder contains the generated data
	 */
	private static void writeArff(JobConfig conf){
		String outputpath = conf.outputFolder.getAbsolutePath(); 
		
		Msg.out("======================================WRITING ARFF FILES======================================");
		
		File outputfolder = new File(outputpath+"/arff");
	    outputfolder.mkdir();
	    Vector<String> fileorder = new Vector<String>();
	    try{
	        // Lists, one per line, the values files in the order their rows appear in each ARFF
	        // file.
	        BufferedWriter nameout = new BufferedWriter(new FileWriter(outputfolder.getAbsolutePath()+"/filepositions.txt"));
	        
	        boolean nameswritten = false;
	        File[] filenames = Utils.folderWalk(new File(outputpath+"/transformedNii"), "_values");
	        
	        int arffamount = 0;
	        
	        //one arff file per line of the first values file
	        System.out.println(filenames[0].getName());
	        // The number of ARFF files equals the number of lines (bins) in the first values file,
	        // so all values files are expected to have that many lines.
	        BufferedReader br = new BufferedReader(new FileReader(filenames[0]));
	        while(br.readLine()!=null)arffamount++;
	        br.close();
	        
	        //create arff-files
	        for(int i = 0; i<arffamount; i++){
	        	Msg.out("writing "+i+"...");
	            BufferedWriter arffout = new BufferedWriter(new FileWriter(outputfolder.getAbsolutePath()+"/"+i+".arff"));
	            
	            //write header
	            arffout.write("@RELATION "+i+"\n\n");
	            
	            // Attribute names come from line i of the first indices file found. The trailing
	            // comma adds no empty attribute, because String.split drops trailing empty
	            // strings.
	            File indexfile1 = Utils.folderWalk(new File(outputfolder.getAbsolutePath()+"/../transformedNii"), "_indizes")[0];
	            
	            BufferedReader indexfile = new BufferedReader(new FileReader(indexfile1));
	            String line = null;
	            int counter = 0;
	            
	            //write attributes(indizes)
	            while((line = indexfile.readLine())!=null){
	            	if(counter!=i){
	            		counter++;
	            		continue;
	            	}
	                
	                String[] fields = line.split(",");
	                for(String s : fields){                
	                    arffout.write("@ATTRIBUTE "+s+" NUMERIC\n");
	                }
	                // Closes the header with a nominal class attribute of the two configured
	                // classes, followed by the data section.
	                arffout.write("@ATTRIBUTE class {"+conf.class1+","+conf.class2+"}\n\n");
	                arffout.write("@DATA\n\n");
	                break;
	            }
	            indexfile.close();
	            
	            counter = 0;
	            // write values
	            for(File f : filenames){
	                String[] fields = f.getName().split("_");
	                // The class label is the last '_' field with its ".txt" ending cut off; for
	                // example, "x_values_ad.txt" gives "ad".
	                String disease = fields[fields.length-1].split(".txt")[0].toLowerCase();	                
	      
	                BufferedReader valuefile = new BufferedReader(new FileReader(f));        
	                while((line = valuefile.readLine())!=null){                    
	                    // Skips lines until line i of this file; counter is set back to 0 after
	                    // the row is written, so the next file starts counting from its first
	                    // line.
	                    if(counter!=i){
	                        counter++;
	                        continue;
	                    }	  	                    
	                    // File names are recorded only while the first ARFF file is written, which
	                    // gives the row order once for all ARFF files.
	                    if(!nameswritten){
	                        nameout.write(f.getName()+"\n");
	                        fileorder.add(f.getName());
	                    }	                    
	                    // The trimmed line already ends with a comma, so appending the label
	                    // yields a complete ARFF data row.
	                    arffout.write(line.trim()+disease+"\n");
	                    counter = 0;
	                    break;
	                }
	                valuefile.close();
	            }	            
	            arffout.flush();
	            arffout.close();
	            
	            // The positions file is closed after the first ARFF file, once the name order is
	            // complete.
	            if(!nameswritten){
	                nameout.flush();
	                nameout.close();
	                nameswritten = true;
	            }
	        }

	    }catch(Exception e){e.printStackTrace();}
	    
	    Msg.out(1);
	    // Stores the row order in the configuration and saves it again.
	    conf.fileOrder = fileorder.toArray(new String[0]);
	    conf.save();
	}
	
}
