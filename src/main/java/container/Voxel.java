package container;

/**
 * The position of one voxel in a volume. Its text form "z:x:y" is the format of the index files,
 * where each index becomes an ARFF attribute name.
 */
public class Voxel {
	private int z;
	private int x;
	private int y;

	public Voxel(int z, int x, int y) {
		this.z = z;
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return z + ":" + x + ":" + y;
	}
}
