// Stand-in for the NIfTI-1 reader that the AD ranking code reads its volumes through: written for
// this project from its callers. It reads single-file .nii volumes of the datatypes uint8, int16,
// int32, float32 and float64, in either byte order.
package parser;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Nifti1Dataset {

	private static final short DT_UINT8 = 2, DT_INT16 = 4, DT_INT32 = 8, DT_FLOAT32 = 16, DT_FLOAT64 = 64;

	private String file;
	private ByteOrder order;
	private short[] dim = new short[8];
	private short datatype;
	private float voxOffset;
	private float sclSlope;
	private float sclInter;

	public Nifti1Dataset(String file) {
		this.file = file;
	}

	/**
	 * Reads the 348-byte header; its first field, 348, tells the byte order.
	 */
	public void readHeader() throws IOException {
		byte[] header = new byte[348];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.readFully(header);
		}
		ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		if (b.getInt(0) != 348) {
			b.order(ByteOrder.BIG_ENDIAN);
			if (b.getInt(0) != 348)
				throw new IOException(file + " is not a NIfTI-1 file");
		}
		order = b.order();
		for (int i = 0; i < 8; i++)
			dim[i] = b.getShort(40 + 2 * i);
		datatype = b.getShort(70);
		voxOffset = b.getFloat(108);
		sclSlope = b.getFloat(112);
		sclInter = b.getFloat(116);
	}

	/**
	 * @param t the volume to read, from 0
	 * @return volume t as [dim3][dim2][dim1], scaled where scl_slope is not 0
	 */
	public double[][][] readDoubleVol(short t) throws IOException {
		int nx = dim[1], ny = Math.max(dim[2], (short) 1), nz = Math.max(dim[3], (short) 1);
		int bytes = bytesPerVoxel();
		byte[] raw = new byte[nx * ny * nz * bytes];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek((long) voxOffset + (long) t * raw.length);
			in.readFully(raw);
		}
		ByteBuffer b = ByteBuffer.wrap(raw).order(order);
		double[][][] vol = new double[nz][ny][nx];
		for (int z = 0; z < nz; z++)
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++) {
					double v;
					switch (datatype) {
					case DT_UINT8: v = b.get() & 0xff; break;
					case DT_INT16: v = b.getShort(); break;
					case DT_INT32: v = b.getInt(); break;
					case DT_FLOAT32: v = b.getFloat(); break;
					default: v = b.getDouble();
					}
					vol[z][y][x] = sclSlope != 0 ? v * sclSlope + sclInter : v;
				}
		return vol;
	}

	private int bytesPerVoxel() throws IOException {
		switch (datatype) {
		case DT_UINT8: return 1;
		case DT_INT16: return 2;
		case DT_INT32: return 4;
		case DT_FLOAT32: return 4;
		case DT_FLOAT64: return 8;
		default: throw new IOException("unsupported NIfTI datatype " + datatype);
		}
	}
}
