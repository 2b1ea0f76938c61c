package main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;

public class CheckCluster {

	public static void main(String[] args) {
		checkCluster(args[0]);
	}
	
	/**
	 * Counts the numbers greater than -1 in the given file and prints the result.
	 * 
	 * @param file file to read
	 */
	public static void checkCluster(String file){
		// The argument is treated as a single file, not a directory. Its name is printed before
		// the count.
		File[] clusters = new File[1];
		clusters[0] = new File(file);
		int counter = 0;
		try{
			for(File f : clusters){
				System.out.println(f.getName());
				BufferedReader br = new BufferedReader(new FileReader(f));
				StreamTokenizer st = new StreamTokenizer(br);
				st.parseNumbers();
		        st.eolIsSignificant(false);  		         
		        // ttype starts as TT_NOTHING, so the loop is always entered. The TT_EOF token is
		        // tested once more before the loop exits, but it is not a number, so it is never
		        // counted.
		        while (st.ttype != StreamTokenizer.TT_EOF) {
		        	st.nextToken();
			        if (st.ttype == StreamTokenizer.TT_NUMBER){
			        	// Only values strictly above -1 count, so -1 itself is excluded.
			        	if(st.nval>-1.0){
			        		counter++;
			        	}
			        }
		        }
		        br.close();
			}
			System.out.println(counter);
        }catch (FileNotFoundException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
	}
	
	/**
	 * Returns the Files in the given folder, containing the string 'del'.
	 * 
	 * @param folder folder where to search
	 * @param del string that files must contain
	 * @return array of files
	 */
	public static File[] folderWalk(File folder, String del){
		// The filter matches on the whole absolute path. If the folder path itself contains del,
		// every entry matches.
		FileFilter ff = new FileFilter(){
			@Override
			public boolean accept(File pathname) {
				return pathname.getAbsolutePath().contains(del); 
			}			
		};
		// listFiles returns null when folder is not a readable directory.
		return folder.listFiles(ff);
	}

}
