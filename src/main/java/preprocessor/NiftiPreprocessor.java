package preprocessor;

import java.io.File;

import parser.Nifti1Dataset;

/**
 * Removes intensity shifts between volumes: prepare records the mean intensity of volume 0 over
 * all files, and correct shifts each volume so that its mean equals that common mean.
 */
public class NiftiPreprocessor {

	private double commonMean = 0;

	public static NiftiPreprocessor getDefaultPreprocessor() {
		return new NiftiPreprocessor();
	}

	/**
	 * Reads every file. A file that cannot be read is reported and left out of the mean.
	 */
	public void prepare(File[] files) {
		double[] total = { 0, 0 };
		for (File f : files) {
			try {
				Nifti1Dataset nds = new Nifti1Dataset(f.getAbsolutePath());
				nds.readHeader();
				double[] volume = sumAndCount(nds.readDoubleVol((short) 0));
				total[0] += volume[0];
				total[1] += volume[1];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		commonMean = mean(total);
	}

	/**
	 * @param data volume 0 of file f
	 * @return the volume shifted so that its mean equals the mean recorded by prepare
	 */
	public double[][][] correct(double[][][] data, File f) {
		double shift = commonMean - mean(sumAndCount(data));
		for (double[][] plane : data)
			for (double[] row : plane)
				for (int i = 0; i < row.length; i++)
					row[i] += shift;
		return data;
	}

	private static double[] sumAndCount(double[][][] data) {
		double[] r = { 0, 0 };
		for (double[][] plane : data)
			for (double[] row : plane)
				for (double v : row) {
					r[0] += v;
					r[1]++;
				}
		return r;
	}

	private static double mean(double[] sumAndCount) {
		return sumAndCount[1] == 0 ? 0 : sumAndCount[0] / sumAndCount[1];
	}
}
