package container;

/**
 * Plain value holder for one cluster: its id, object count, and the largest and mean information
 * gain. Setters accept any value without checks.
 */
public class Cluster {

	private int clusterID;
	private int objects;
	private double maxIG;
	private double meanIG;
	
	public Cluster(int clusterID, int objects, double maxIG, double meanIG) {
		this.clusterID=clusterID;
		this.objects=objects;
		this.maxIG=maxIG;
		this.meanIG=meanIG;
	}
	
	/**
	 * Copy constructor. All fields are primitives, so the copy never shares state with the source.
	 */
	public Cluster(Cluster c) {
		clusterID = c.clusterID;
		objects   = c.objects;
		maxIG		  = c.maxIG;
		meanIG		= c.meanIG;
	}

	/**
	 * @return the clusterID
	 */
	public int getClusterID() {
		return clusterID;
	}

	/**
	 * @param clusterID the clusterID to set
	 */
	public void setClusterID(int clusterID) {
		this.clusterID = clusterID;
	}

	/**
	 * @return the objects
	 */
	public int getObjects() {
		return objects;
	}

	/**
	 * @param objects the objects to set
	 */
	public void setObjects(int objects) {
		this.objects = objects;
	}

	/**
	 * @return the maxIG
	 */
	public double getMaxIG() {
		return maxIG;
	}

	/**
	 * @param maxIG the maxIG to set
	 */
	public void setMaxIG(double maxIG) {
		this.maxIG = maxIG;
	}

	/**
	 * @return the meanIG
	 */
	public double getMeanIG() {
		return meanIG;
	}

	/**
	 * @param meanIG the meanIG to set
	 */
	public void setMeanIG(double meanIG) {
		this.meanIG = meanIG;
	}
	
	@Override
	public String toString() {
		// Space-separated, in the order id, objects, maxIG, meanIG.
		return clusterID+" "+objects+" "+maxIG+ " "+ meanIG; 
	}
	
	
}
