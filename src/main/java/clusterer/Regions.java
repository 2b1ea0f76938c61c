/*
 * Reads a text file of whitespace-separated voxel values into an array of MRIAttribute. Each value
 * gets a position in which the column varies fastest, then the row, then the slice. The array can
 * then be handed to RegionsDbscan, which clusters it and writes the results. readFiles does this,
 * with clustering, for each file in turn.
 */
package clusterer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;

public class Regions {
	private int numSlices = 0;
	private int numRows = 0;
	private int numCols = 0;
	private int size = 0;

	boolean[][][] r;

	public Regions(int x, int y, int z) {
		numRows = x;
		numCols = y;
		numSlices = z;
		// This is the length of the voxel array: more usable values than this overflow it, and
		// fewer leave null entries at its end.
		this.size = x * y * z;
	}

	public void readFiles(File[] files, File outputfolder) {
		for (File f : files) {
			System.out.println(f.getName());
			regionSize(f, outputfolder, true);
		}
	}

	public MRIAttribute[] regionSize(File f, File outputfolder, Boolean dbscan) {
		int counter = 0;
		int slice = 0;
		int row = 0;
		int col = 0;
		MRIAttribute[] a = new MRIAttribute[size];
		double maxIG = 0;

		try {
			String curDir = System.getProperty("user.dir");
			System.out.println(curDir);
			System.out.println("reading " + f + "...");
			StreamTokenizer st;
			BufferedReader br = new BufferedReader(new FileReader(f));
			st = new StreamTokenizer(br);
			// Every token is read as a word and parsed as a double, since parseNumbers would drop
			// the exponent of values such as 1.0E-4.
			st.resetSyntax();
			st.wordChars('!', '~');
			st.whitespaceChars(0, ' ');
			st.eolIsSignificant(false);
			while (st.ttype != StreamTokenizer.TT_EOF) {
				st.nextToken();
				if (st.ttype == StreamTokenizer.TT_WORD)
					st.nval = Double.parseDouble(st.sval);
				// A negative value is dropped without taking a position, and a value above 1 is
				// capped at 1. For example, with 2 columns the tokens 0.3 -1 2.5 give (row 0, col
				// 0) = 0.3 and (row 0, col 1) = 1.0.
				if (st.nval < 0.0) {
					continue;
				}
				if (st.nval > 1) {
					st.nval = 1;
				}
				if (st.ttype == StreamTokenizer.TT_WORD) {
					if (st.nval > maxIG) {
						maxIG = st.nval;
					}
					MRIAttribute m = new MRIAttribute(slice, row, col, st.nval);
					a[counter] = m;

					counter++;
					col++;
					if (col == numCols) {
						col = 0;
						row++;
					}
					if (row == numRows) {
						row = 0;
						slice++;
					}
				}
			}
			br.close();
			System.out.println("read: "+counter);
			System.out.println("maxIG: " + maxIG);
		} catch (IOException e) {
			System.err.println("Error: " + e);
		}

		if (dbscan) {
			RegionsDbscan rd = new RegionsDbscan(a, numRows, numCols, numSlices);
			rd.NormalDbscan(f.getName(), outputfolder.getAbsolutePath());
		}
		return a;
	}
}
