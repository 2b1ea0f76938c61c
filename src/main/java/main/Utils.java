package main;

import java.io.File;
import java.util.Vector;

/**
 * File helpers of the AD ranking pipeline.
 */
public class Utils {

	/**
	 * @see CheckCluster#folderWalk(File, String)
	 */
	public static File[] folderWalk(File folder, String del) {
		return CheckCluster.folderWalk(folder, del);
	}

	/**
	 * @return the files of all arrays, one array after another, in order
	 */
	public static File[] arrayMerge(File[][] arrays) {
		Vector<File> merged = new Vector<File>();
		for (File[] array : arrays)
			for (File f : array)
				merged.add(f);
		return merged.toArray(new File[0]);
	}
}
