/*
 * Holds the summary of one finished cluster: its ID, how many voxels and core voxels it has, the
 * bounding box of its slice, row and column indices, and the largest and mean IG of its members.
 * RegionsDbscan builds one instance per cluster once the cluster stops growing, and later reads it
 * back through the getters to write the statistics file.
 */
package clusterer;

public class MRICluster {
	
	private int id;
	
	/**
	 * Counts every voxel in the cluster, core and border together; numCoreObj counts only the core
	 * voxels.
	 */
	private int numObj;
	private int numCoreObj;
	/**
	 * Each min and max pair is an inclusive index range over all member voxels.
	 */
	private int minSliceIndex;
	private int maxSliceIndex;
	private int minRowIndex;
	private int maxRowIndex;
	private int minColIndex;
	private int maxColIndex;
	/**
	 * meanIG is the sum of the members' IG divided by numObj.
	 */
	private double maxIG;
	private double meanIG;
	
	
	public MRICluster(int id, int numObj, int numCoreObj, int minSliceIndex,
			int maxSliceIndex, int minRowIndex, int maxRowIndex,
			int minColIndex, int maxColIndex, double maxIG, double meanIG) {
		super();
		this.id = id;
		this.numObj = numObj;
		this.numCoreObj = numCoreObj;
		this.minSliceIndex = minSliceIndex;
		this.maxSliceIndex = maxSliceIndex;
		this.minRowIndex = minRowIndex;
		this.maxRowIndex = maxRowIndex;
		this.minColIndex = minColIndex;
		this.maxColIndex = maxColIndex;
		this.maxIG = maxIG;
		this.meanIG = meanIG;
	}
	
	/**
	 * Copies every field of c, so a later setter on either object leaves the other unchanged.
	 */
	public MRICluster(MRICluster c) {
		super();
		
		this.id = c.id;
		this.numObj = c.numObj;
		this.numCoreObj = c.numCoreObj;
		this.minSliceIndex = c.minSliceIndex;
		this.maxSliceIndex = c.maxSliceIndex;
		this.minRowIndex = c.minRowIndex;
		this.maxRowIndex = c.maxRowIndex;
		this.minColIndex = c.minColIndex;
		this.maxColIndex = c.maxColIndex;
		this.maxIG = c.maxIG;
		this.meanIG = c.meanIG;
	}
	
	/**
	 * Joins the fields with tabs in declaration order, which puts maxIG and meanIG last, while the
	 * rows of the statistics file place them right after the core count.
	 */
	@Override
	public String toString(){
		return this.id+"\t"+this.numObj+"\t"+this.numCoreObj+"\t"+this.minSliceIndex+"\t"+this.maxSliceIndex+"\t"
				+this.minRowIndex+"\t"+this.maxRowIndex+"\t"+this.minColIndex+"\t"+this.maxColIndex+"\t"
				+this.maxIG+"\t"+this.meanIG;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNumObj() {
		return numObj;
	}

	public void setNumObj(int numObj) {
		this.numObj = numObj;
	}

	public int getNumCoreObj() {
		return numCoreObj;
	}

	public void setNumCoreObj(int numCoreObj) {
		this.numCoreObj = numCoreObj;
	}

	public int getMinSliceIndex() {
		return minSliceIndex;
	}

	public void setMinSliceIndex(int minSliceIndex) {
		this.minSliceIndex = minSliceIndex;
	}

	public int getMaxSliceIndex() {
		return maxSliceIndex;
	}

	public void setMaxSliceIndex(int maxSliceIndex) {
		this.maxSliceIndex = maxSliceIndex;
	}

	public int getMinRowIndex() {
		return minRowIndex;
	}

	public void setMinRowIndex(int minRowIndex) {
		this.minRowIndex = minRowIndex;
	}

	public int getMaxRowIndex() {
		return maxRowIndex;
	}

	public void setMaxRowIndex(int maxRowIndex) {
		this.maxRowIndex = maxRowIndex;
	}

	public int getMinColIndex() {
		return minColIndex;
	}

	public void setMinColIndex(int minColIndex) {
		this.minColIndex = minColIndex;
	}

	public int getMaxColIndex() {
		return maxColIndex;
	}

	public void setMaxColIndex(int maxColIndex) {
		this.maxColIndex = maxColIndex;
	}

	public double getMaxIG() {
		return maxIG;
	}

	public void setMaxIG(double maxIG) {
		this.maxIG = maxIG;
	}

	public double getMeanIG() {
		return meanIG;
	}

	public void setMeanIG(double meanIG) {
		this.meanIG = meanIG;
	}
}
