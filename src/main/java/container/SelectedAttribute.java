package container;

public class SelectedAttribute implements Comparable<SelectedAttribute> {
	private double index;
	private double ig;

	/**
	 * @return the index
	 */
	public double getIndex() {
		return index;
	}

	/**
	 * @param index
	 *          the index to set
	 */
	public void setIndex(double index) {
		this.index = index;
	}

	/**
	 * @return the ig
	 */
	public double getIg() {
		return ig;
	}

	/**
	 * @param ig
	 *          the ig to set
	 */
	public void setIg(double ig) {
		this.ig = ig;
	}

	public SelectedAttribute(double index, double ig) {
		this.index = index;
		this.ig = ig;
	}

	/**
	 * Orders by index only, ascending; two entries with the same index compare equal whatever
	 * their ig.
	 */
	@Override
	public int compareTo(SelectedAttribute arg0) {
		if (index < arg0.index)
			return -1;
		else if (index == arg0.index)
			return 0;
		else
			return 1;
	}

	@Override
	public String toString() {
		// Written as "index : ig"; mergeInfoGain splits on ':' and parses the second field.
		return index + " : " + ig;
	}

}
