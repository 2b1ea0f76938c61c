/*
 * Writes 50 pairs of random values and index files into a fixed transformedNii folder, using the
 * same "_values_" / "_indizes_" naming that the ARFF step reads. Odd-numbered files are labelled
 * ad and even-numbered files hc.
 */
package main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

public class RandomGenerator {
	
	public static void main(String[] args) {		
		try{
			File outputfolder = new File("/home/sample/ADRrandom/transformedNii");
		    outputfolder.mkdir();
		    
			int counter = 0;
			
			int fileamount = 50;
			
			for(int i = 1; i<=fileamount; i++){
				String disease = "";
				if(i%2==0)disease="hc";
				else disease="ad";
				// The class label is the last '_' field before ".txt", as the ARFF step expects.
				File valuesout = new File(outputfolder.getAbsolutePath()+"/random"+i+"_values_"+disease+".txt");
				File indizesout = new File(outputfolder.getAbsolutePath()+"/random"+i+"_indizes_"+disease+".txt");
				
				BufferedWriter bwval = new BufferedWriter(new FileWriter(valuesout));
				BufferedWriter bwind = new BufferedWriter(new FileWriter(indizesout));
				
				
				int X = 50;
				int Y = 30;
				int Z = 20;
				
				// A line break is written when counter reaches limit, so lines hold 49999 values;
				// the 20*50*30 = 30000 voxels never reach that, so each file has one line.
				int limit = 50000;
				
				counter = 1;
				
				Random rand = new Random();
				for(int z = 0; z<Z; z++){
					for(int x = 0; x<X; x++){
						for(int y = 0; y<Y; y++){
							if(counter==limit){
								bwval.newLine();
								bwind.newLine();
								counter = 1;
							}
							bwval.write(rand.nextDouble()+",");
							bwind.write(z+":"+x+":"+y+",");
							counter++;
						}
					}
				}
				bwval.close();
				bwind.close();
			}
		}catch(IOException e){e.printStackTrace();}
	}
}
