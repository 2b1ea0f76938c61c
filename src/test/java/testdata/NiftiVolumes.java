package testdata;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * Writes small NIfTI-1 volumes for the tests: inputfolder/AD and inputfolder/HC hold n 8x8x8
 * volumes each, named ADNI_002_S_k_MR.nii with k counting from 0 over both classes, so that
 * subject 1 shares a prefix with subjects 10 and up. The AD volumes are brighter in the cube
 * [2..5]^3, and every volume carries noise and an intensity shift of shiftStep times its number:
 * with 30, only the preprocessor makes the classes separable.
 */
public class NiftiVolumes {

	public static final int SIZE = 8;

	public static File[][] write(File inputFolder, int n, int shiftStep) throws IOException {
		Random random = new Random(7);
		File[][] files = new File[2][n];
		for (int c = 0; c < 2; c++) {
			File folder = new File(inputFolder, c == 0 ? "AD" : "HC");
			folder.mkdirs();
			for (int i = 0; i < n; i++) {
				float[] volume = new float[SIZE * SIZE * SIZE];
				for (int v = 0; v < volume.length; v++) {
					int x = v % SIZE, y = v / SIZE % SIZE, z = v / SIZE / SIZE;
					boolean cube = x >= 2 && x <= 5 && y >= 2 && y <= 5 && z >= 2 && z <= 5;
					volume[v] = (float) (100 + 5 * random.nextGaussian() + (c == 0 && cube ? 60 : 0) + shiftStep * i);
				}
				files[c][i] = new File(folder, "ADNI_002_S_" + (c * n + i) + "_MR.nii");
				write(files[c][i], volume);
			}
		}
		return files;
	}

	/** a float32 little-endian single-file volume of SIZE^3 voxels */
	public static void write(File file, float[] volume) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(352 + 4 * volume.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, 348);
		short[] dim = { 3, SIZE, SIZE, SIZE, 1, 1, 1, 1 };
		for (int i = 0; i < 8; i++)
			b.putShort(40 + 2 * i, dim[i]);
		b.putShort(70, (short) 16);
		b.putShort(72, (short) 32);
		b.putFloat(108, 352);
		b.put(344, (byte) 'n').put(345, (byte) '+').put(346, (byte) '1');
		b.position(352);
		for (float v : volume)
			b.putFloat(v);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.write(b.array());
		}
	}
}
