/*
 * Checks that NiftiPreprocessor, after prepare has seen both files, removes a constant intensity
 * offset between two volumes. A generated volume and a copy raised by 40 are written as NIfTI
 * files, read back through Nifti1Dataset and corrected.
 */
package preprocessor;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import generator.GeneratedImage;
import parser.Nifti1Dataset;
import testdata.NiftiVolumes;

public class NiftiPreprocessorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** two copies of one volume, one with a shift as GeneratedImage.setShift adds it, end up equal */
	@Test
	public void correctRemovesTheIntensityShiftBetweenVolumes() throws Exception {
		GeneratedImage image = new GeneratedImage(NiftiVolumes.SIZE);
		image.setNoisiness(5);
		int[][][] generated = image.getData();
		float[] plain = new float[(int) Math.pow(NiftiVolumes.SIZE, 3)];
		float[] shifted = new float[plain.length];
		for (int i = 0; i < plain.length; i++) {
			// Index i runs as z*64 + y*8 + x, the same layout that readDoubleVol returns as
			// [z][y][x]. An 8x8 window at offset 100 is taken from each slice of the generated
			// data.
			plain[i] = generated[i / 64][100 + i / 8 % 8][100 + i % 8] / 100000f;
			shifted[i] = plain[i] + 40;
		}
		File[] files = { tmp.newFile("ADNI_001_S_0001_MR.nii"), tmp.newFile("ADNI_002_S_0002_MR.nii") };
		NiftiVolumes.write(files[0], plain);
		NiftiVolumes.write(files[1], shifted);

		NiftiPreprocessor preprocessor = NiftiPreprocessor.getDefaultPreprocessor();
		preprocessor.prepare(files);
		double[][][][] corrected = new double[2][][][];
		for (int f = 0; f < 2; f++) {
			Nifti1Dataset nds = new Nifti1Dataset(files[f].getPath());
			nds.readHeader();
			corrected[f] = preprocessor.correct(nds.readDoubleVol((short) 0), files[f]);
		}
		for (int z = 0; z < NiftiVolumes.SIZE; z++)
			for (int y = 0; y < NiftiVolumes.SIZE; y++) {
				// Both volumes end up at the midpoint: a voxel v in the plain volume and v + 40 in
				// the shifted one both come out as v + 20, checked at x = 0 of each row.
				assertArrayEquals(corrected[0][z][y], corrected[1][z][y], 1e-3);
				assertArrayEquals(new double[] { plain[z * 64 + y * 8] + 20 }, new double[] { corrected[0][z][y][0] }, 1e-3);
			}
	}
}
