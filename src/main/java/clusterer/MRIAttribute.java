/*
 * Holds one voxel of the volume: its slice, row and column position, its IG value, and the cluster
 * the clustering pass assigns it to.
 */
package clusterer;

public class MRIAttribute {
	int slice;
	int row;
	int col;
	int clusterID;
	double IG;

	public MRIAttribute(int slice, int row, int col, double IG) {
		super();
		this.slice = slice;
		this.row = row;
		this.col = col;
		this.IG = IG;
		// -1 marks a voxel that belongs to no cluster.
		this.clusterID = -1;
	}

	public int getSlice() {
		return slice;
	}

	public void setSlice(int slice) {
		this.slice = slice;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getClusterID() {
		return clusterID;
	}

	public void setClusterID(int clusterID) {
		this.clusterID = clusterID;
	}

	public double getIG() {
		return IG;
	}

	public void setIG(double iG) {
		IG = iG;
	}
}
