/*
 * Groups voxels whose IG is above minIG into clusters of face-adjacent voxels, using a
 * density-based search, and writes the results. The constructor stores the voxel array and the
 * index strides in static fields, so every instance shares the geometry that was set last. isCore
 * uses those strides to find a voxel's six face neighbours by index offset. NormalDbscan grows the
 * clusters and then calls noise, clusterStatistics and printResult in turn. printTalairachCluster
 * and printCoordinates read the cluster IDs that NormalDbscan leaves on the voxels.
 */
package clusterer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

public class RegionsDbscan {
	static int nfeature = 0;
	static int N = 0;
	/**
	 * A per-voxel mark used during the search: 0 means not yet assigned, and any other value is
	 * the cluster ID. This differs from MRIAttribute.clusterID, which uses -1 for no cluster.
	 */
	static int[] clust_id;
	MRIAttribute[] a;

	/**
	 * Clustering and noise counting take only voxels strictly above this threshold, while
	 * isNeighbor rejects only values below it.
	 */
	static double minIG = 0.1;

	static int rowSize = -1;
	static int colSize = -1;
	static int sliceSize = -1;
	static int totalNumVoxels = -1;
	
	static int cur_id = 0;
	
	public RegionsDbscan(MRIAttribute[] a, int x, int y, int z) {
		this.a = a;
		// The next row starts one row of y columns further on.
		rowSize = y;
		colSize = y;
		sliceSize = z;
		// sliceSize is the stride between slices, rows times columns. With 4 rows and 5 columns,
		// index 23 is slice 1, row 0, col 3, and its previous-slice neighbour is at index 3.
		sliceSize = x*y;
		totalNumVoxels = x*y*z;
	}
	
	/**
	 * Leaves the static geometry as the last four-argument constructor set it, or at -1 if none
	 * has run, and isCore depends on that geometry.
	 */
	public RegionsDbscan(MRIAttribute[] a) {
		this.a = a;
	}

	/**
	 * Each unassigned voxel, taken in index order, seeds a queue held in tempArray. A queued voxel
	 * that is above minIG and core takes the current ID and pulls every unassigned face-adjacent
	 * voxel above minIG into the cluster and onto the queue. Core members therefore extend the
	 * cluster, while non-core members join it only as borders. A seed that is not core stays
	 * unassigned and may later join another cluster as a border.
	 */
	public void NormalDbscan(String subjName,String outputfolder) {
		System.out.print("Performing RegionDBSCAN ... ");
		System.out.println();
		N = a.length;
		System.out.println("N="+N);
		clust_id = new int[N];
		int[] tempArray = new int[N];
		
		cur_id = 1;
		int numCoreObj = 0;
		int noise = 0;
		int clusterCount = 0;
		int minSliceIndex = Integer.MAX_VALUE;
		int maxSliceIndex = 0;
		int minRowIndex = Integer.MAX_VALUE;
		int maxRowIndex = 0;
		int minColIndex = Integer.MAX_VALUE;
		int maxColIndex = 0;
		double maxIG = 0;
		double meanIG = 0;
		
		Vector<MRICluster> clusters = new Vector<MRICluster>();
		
		for (int i = 0; i < N; i++) {
			if (i % 1000 == 0)
				System.out.println(i);
			if (clust_id[i] == 0) {
				boolean wasCluster = false;
				int tempArrayCt = 1; // counter for number of "stack elements"
				tempArray[0] = i;

				for (int i2 = 0; i2 < tempArrayCt; i2++) {
					if (a[tempArray[i2]].IG>minIG && isCore(tempArray[i2])) {
						MRIAttribute akt = a[tempArray[i2]];
						wasCluster = true;
						clust_id[tempArray[i2]] = cur_id;
						akt.clusterID = cur_id;
						System.out.println(akt.clusterID);
						numCoreObj++;
						// A voxel reached through a neighbour was counted when it was queued; only
						// the seed is counted here.
						if (i2 == 0) {
							clusterCount++;
							if (akt.IG>maxIG)maxIG = akt.IG;
							meanIG += akt.IG;
						}
						if (akt.slice < minSliceIndex)minSliceIndex = akt.slice;
						if (akt.slice > maxSliceIndex)maxSliceIndex = akt.slice;
						if (akt.col < minColIndex)minColIndex = akt.col;
						if (akt.col > maxColIndex)maxColIndex = akt.col;
						if (akt.row < minRowIndex)minRowIndex = akt.row;
						if (akt.row > maxRowIndex)maxRowIndex = akt.row;

						// This full scan runs once for each core voxel, so the search costs about
						// N squared distance checks.
						for (int j = 0; j < N; j++) {
							MRIAttribute second = a[j];
							if (second.IG>minIG && clust_id[j] == 0 && distance(akt, second) == 1) {
								clust_id[j] = cur_id;
								clusterCount++;
								second.clusterID = cur_id;
								tempArray[tempArrayCt] = j;
								tempArrayCt++;
								if (second.IG>maxIG)maxIG = second.IG;
								meanIG += second.IG;
								if (second.slice < minSliceIndex)minSliceIndex = second.slice;
								if (second.slice > maxSliceIndex)maxSliceIndex = second.slice;
								if (second.col < minColIndex)minColIndex = second.col;
								if (second.col > maxColIndex)maxColIndex = second.col;
								if (second.row < minRowIndex)minRowIndex = second.row;
								if (second.row > maxRowIndex)maxRowIndex = second.row;
							}
						}
					}
				}
				if (wasCluster) {
					System.out.println("Cluster "+cur_id+" : "+clusterCount);
					// For example, members with IG 0.4, 0.6 and 0.8 give clusterCount 3 and meanIG
					// 0.6.
					meanIG = meanIG/clusterCount;
					MRICluster c= new MRICluster(cur_id, clusterCount, numCoreObj, minSliceIndex, maxSliceIndex, 
								minRowIndex, maxRowIndex, minColIndex, maxColIndex, 
								maxIG, meanIG);
					clusters.add(c);
					clusterCount = 0;
					numCoreObj = 0;
					minSliceIndex = Integer.MAX_VALUE;
					maxSliceIndex = 0;
					minRowIndex = Integer.MAX_VALUE;
					maxRowIndex = 0;
					minColIndex = Integer.MAX_VALUE;
					maxColIndex = 0;
					maxIG = 0;
					meanIG = 0;
					cur_id++;
				}
			}
		}
		
		noise();
		int relevant = clusterStatistics(clusters,false,subjName,outputfolder);
		printResult(relevant,subjName,outputfolder);
		
		try {
			// Writes one line per voxel in array order: slice,row,col, then IG and cluster ID
			// separated by tabs, with -1 for voxels in no cluster.
			BufferedWriter br = new BufferedWriter(new FileWriter(outputfolder+"/index_clusters_"+subjName));
			for (MRIAttribute attr : a) {
				br.write(attr.slice+","+attr.row+","+attr.col+"	"+attr.IG+"	"+attr.clusterID+"\n");
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends, to a file in the working directory named after the cluster, the shifted and scaled
	 * coordinates of each member voxel whose IG is at least cutOff. The slice factors differ above
	 * and below slice 68.5. For example, col 80, row 95, slice 70 gives about -0.99, 0.069 and
	 * 1.378.
	 */
	public void printTalairachCluster(int clusterID,double cutOff){
		File f = new File("tCoordinatesCluster_"+clusterID+".txt");
		FileOutputStream output;
		PrintStream p;
		try {
			f.createNewFile();
			output = new FileOutputStream(f,true);
			p = new PrintStream(output);
			double x_t, y_t, z_t;
			for (int i = 0; i < a.length; i++) {
				if (a[i].clusterID == clusterID && a[i].IG >= cutOff) {
					int z = a[i].slice;
					int x = a[i].col;
					int y = a[i].row;
					x_t = 0;
					y_t = 0;
					z_t = 0;
					if (z - 68.5 > 0) {
						x_t = -0.99 * (x - 79);
						y_t = 0.9688 * (y - 95) + 0.046 * (z - 68.5);
						z_t = -0.0485 * (y - 95) + 0.9189 * (z - 68.5);
					} else {
						x_t = -0.99 * (x - 79);
						y_t = 0.9688 * (y - 95) + 0.042 * (z - 68.5);
						z_t = -0.0485 * (y - 95) + 0.839 * (z - 68.5);
					}
					p.print(x_t+" "+y_t+" "+z_t);
					p.println();
				}
			}
			output.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Overwrites a file in outputfolder with one space-separated value per voxel, all on one line
	 * and in the same order in which Regions read the voxels. Each value is the voxel's IG if it
	 * has a cluster, and 0.0 otherwise.
	 */
	public void printResult(int relevant, String subjName, String outputfolder){
		File f = new File(outputfolder+"/clusteredInfoGain_"+subjName+".txt");
		FileOutputStream output;
		PrintStream p;
		
		boolean displayRGB = false;
		double[] displayID = new double[a.length];
		
		if(displayRGB){
			double[] col = new double[2];
			col[0] = 0.2;
			col[1] = 0.8;
			
			int count=0;
			for (int i=0;i<a.length;i++){
				if(a[i].clusterID!=-1){
					int oldID = a[i].clusterID; 
					displayID[i]=col[count];
					for (int j=0;j<a.length;j++){
						if(a[j].clusterID==oldID){
							displayID[j]=col[count];
						}
					}
					count++;
					if(count==col.length){
						count=0;
					}
				}
			}
		}
		
		try {
			System.out.println("creating new file "+f.getName());
			f.createNewFile();
			double d = 0;
			output = new FileOutputStream(f,false);
			p = new PrintStream(output);
			for (int i = 0; i < a.length; i++) {
				if (a[i].clusterID != -1) {
					if (displayRGB){
						p.print(displayID[i] + " ");
					}else{
						p.print(a[i].IG + " ");
					}
				}else{
					p.print(d + " ");
				}
			}
			output.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Among voxels above minIG, counts those with no cluster and those in one, and prints the
	 * noise share. For example, 30 unclustered voxels out of 120 give 0.25, and if no voxel is
	 * above minIG the share prints as NaN.
	 */
	public void noise() {
		int noiseCounter = 0;
		int counter = 0;
		int clusterCounter = 0;
		for (int i = 0; i < a.length; i++) {
			if (a[i].IG > minIG) {
				counter++;
				if (a[i].clusterID == -1) {
					noiseCounter++;
				} else {
					clusterCounter++;
				}
			}
		}
		double noisePerc = (double) noiseCounter / counter;
		System.out.println(clusterCounter + " cluster points.");
		System.out.println(noiseCounter + " noise points.");
		System.out.println("Noise " + noisePerc);
	}

	/**
	 * Writes a tab-separated header and one row per cluster to a file in outputfolder, prints each
	 * cluster, and returns how many clusters stay relevant. With reduce set, only clusters of more
	 * than 50 voxels stay, and voxels outside them get clusterID -1, which later output treats as
	 * unclustered. On any exception it prints the trace and returns 0.
	 */
	public int clusterStatistics(Vector<MRICluster> v,boolean reduce, String subjName,String outputfolder) {
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputfolder+"/clusterStatistics_"+subjName+".txt"));
			bw.write(
			"clusterID" + "\t" + 
			"number of objects" + "\t" +
			"number core objects" + "\t" +
			"max IG" + "\t" +
			"mean IG" + "\t" +
			"minSliceIndex" + "\t" +
			"maxSliceIndex" + "\t" +
			"minRowIndex" + "\t" +
			"maxRowIndex" + "\t" +
			"minColIndex" + "\t" +
			"maxColIndex");
			bw.newLine();
			
			
			
			System.out.println("clustering result: ");
			for(int i=0;i<v.size();i++){
				
				bw.write(
					v.elementAt(i).getId() + "\t" + 
					v.elementAt(i).getNumObj() + "\t" +
					v.elementAt(i).getNumCoreObj() + "\t" +
					v.elementAt(i).getMaxIG()+ "\t" +
					v.elementAt(i).getMeanIG() + "\t" +
					v.elementAt(i).getMinSliceIndex() + "\t" +
					v.elementAt(i).getMaxSliceIndex() + "\t" +
					v.elementAt(i).getMinRowIndex() + "\t" +
					v.elementAt(i).getMaxRowIndex() + "\t" +
					v.elementAt(i).getMinColIndex() + "\t" +
					v.elementAt(i).getMaxColIndex()				
				);
				bw.newLine();
				System.out.println("cluster "+v.elementAt(i).getId()+" ------------------------------------------");
				System.out.println("numObj: "+v.elementAt(i).getNumObj()+" numCoreObj: "+v.elementAt(i).getNumCoreObj());
				System.out.println("location: slice "+v.elementAt(i).getMinSliceIndex()+"-"+v.elementAt(i).getMaxSliceIndex()+
									" row: "+v.elementAt(i).getMinRowIndex()+"-"+v.elementAt(i).getMaxRowIndex()+
									" col: "+v.elementAt(i).getMinColIndex()+"-"+v.elementAt(i).getMaxColIndex());
				System.out.println("maxIG: "+v.elementAt(i).getMaxIG()+" meanIG "+v.elementAt(i).getMeanIG());
			}
			
			Vector<Integer> relevantClusterIDs = new Vector<Integer>();
			if(reduce){
				System.out.println("Reducing the number of clusters...");
				for(int i=0;i<v.size();i++){
					if(
						v.elementAt(i).getNumObj()>50
						){
						relevantClusterIDs.addElement(v.elementAt(i).getId());
					}
				}
				System.out.println(relevantClusterIDs.size()+" clusters remain.");
				
				for(int i=0;i<a.length;i++){
					boolean contained = false;
					for(int j=0;j<relevantClusterIDs.size();j++){
						// The Integer element is unboxed here, so the IDs are compared by value.
						if(a[i].clusterID==relevantClusterIDs.elementAt(j)){
							contained=true;
						}
					}
					if(!contained){
						a[i].clusterID=-1;
					}
				}
			}else{
				for(int i=0;i<v.size();i++){
					relevantClusterIDs.addElement(v.elementAt(i).getId());
				}
			}
			
			bw.close();
			
			return relevantClusterIDs.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	
	/**
	 * Appends a header line, then the col,row,slice of each member voxel with IG at least minIG,
	 * to a file in the working directory named after the cluster. Each call adds another header
	 * and block.
	 */
	public void printCoordinates(MRICluster c){
		System.out.println("******** coordinates of cluster "+c.getId()+ "************");
		File f = new File("coordinates"+c.getId()+".txt");
		FileOutputStream output;
		PrintStream p;
		try {
			f.createNewFile();
			output = new FileOutputStream(f,true);
			p = new PrintStream(output);
			p.println("x, y, z");
			for (int i=0;i<a.length;i++){
				if(a[i].clusterID==c.getId() && a[i].IG>=minIG){
					int z=a[i].slice;
					int x=a[i].col;
					int y=a[i].row;
					p.println(x+","+y+","+z);
				}
			}
			output.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public void printInfo(MRIAttribute m){
		System.out.println("slice: "+m.slice+" row: "+m.row+" col: "+m.col);
	}
	/**
	 * For each voxel above minIG, prints the face neighbours found by the same offsets isCore
	 * uses. The total is printed only when a next slice exists inside the volume.
	 */
	public void countNumberOfNeighbors(){
		for(int i=0; i<a.length;i++){
			if(a[i].IG>minIG){
				int numNeighbors = 0;
				System.out.println("---------i: "+i+"slice: "+a[i].slice+" row: "+a[i].row+" col: "+a[i].col+"-------------");
				System.out.print("row neighbors: ");
				//check previous and next voxel in the same row.
				if(i-1>0 && isNeighbor(a[i], a[i-1])){
					numNeighbors++;
					printInfo(a[i-1]);
				}
				if(i+1<a.length && isNeighbor(a[i], a[i+1])){
					numNeighbors++;
					printInfo(a[i+1]);
				}
				System.out.println("column neighbors: ");
				if(i-rowSize>0){
					//check previous row in the same slice
					int posPrevRow=i-rowSize;
					if(isNeighbor(a[i], a[posPrevRow])){
						numNeighbors++;
						printInfo(a[posPrevRow]);
					}
				}
				if(i+rowSize<(a[i].slice+1)*sliceSize){
					//check next row in the same slice
					int posNextRow=i+rowSize;
					if(isNeighbor(a[i], a[posNextRow])){
						numNeighbors++;
						printInfo(a[posNextRow]);
					}
				}
				System.out.println("slice neighbors: ");
				//check same row and col of previous slice
				if(i-sliceSize>0){
					//check previous slice
					int posPrevSlice=i-sliceSize;
					if(isNeighbor(a[i], a[posPrevSlice])){
						numNeighbors++;
						printInfo(a[posPrevSlice]);
					}
				}
				if(i+sliceSize<totalNumVoxels){
					//check next slice
					int posNextSlice=i+sliceSize;
					if(isNeighbor(a[i], a[posNextSlice])){
						numNeighbors++;
						printInfo(a[posNextSlice]);
					}
					System.out.println("Total numNeighbors: "+numNeighbors);
				}
			}
		}
	}
	/**
	 * isNeighbor confirms each offset by coordinates, so an offset of one that wraps into the next
	 * row does not count. As a result, voxels on the volume's outer faces, or next to a voxel
	 * below minIG, are never core.
	 */
	public boolean isCore(int index){ // index is the index of an MRIAttribute in the array a
		boolean isCore = false;
		int numNeighbors = 0;
		if(index-1>0 && isNeighbor(a[index], a[index-1])){
			numNeighbors++;
		}
		if(index+1<a.length && isNeighbor(a[index], a[index+1])){
			numNeighbors++;
		}
		if(index-rowSize>0){
			//check previous row in the same slice
			int posPrevRow=index-rowSize;
			if(isNeighbor(a[index], a[posPrevRow])){
				numNeighbors++;
			}
		}
		// This bound keeps the next row inside the current slice. With 4 rows and 5 columns, index
		// 17 is row 3, and 17+5=22 passes slice 1's start at 20, so no check is made.
		if(index+rowSize<(a[index].slice+1)*sliceSize){
			//check next row in the same slice
			int posNextRow=index+rowSize;
			if(isNeighbor(a[index], a[posNextRow])){
				numNeighbors++;
			}
		}
		if(index-sliceSize>0){
			//check previous slice
			int posPrevSlice=index-sliceSize;
			if(isNeighbor(a[index], a[posPrevSlice])){
				numNeighbors++;
			}
		}
		if(index+sliceSize<totalNumVoxels){
			//check next slice
			int posNextSlice=index+sliceSize;
			if(isNeighbor(a[index], a[posNextSlice])){
				numNeighbors++;
			}
		}
		if(numNeighbors == 6){ //requires all six face neighbors
			isCore = true;
		}
		return isCore;
	}
	/**
	 * Returns 1 when the voxels differ by one step along exactly one axis, whatever their IG, and
	 * Integer.MAX_VALUE otherwise. For example, (2,3,4) and (2,3,5) give 1, but (2,3,4) and
	 * (2,4,5) do not.
	 */
	public int distance(MRIAttribute m, MRIAttribute n) {
		if (Math.abs(m.col - n.col) == 1 && m.row == n.row && m.slice == n.slice) return 1;
		else if (Math.abs(m.row - n.row) == 1 && m.col == n.col && m.slice == n.slice) return 1;
		else if (Math.abs(m.slice - n.slice) == 1 && m.row == n.row && m.col == n.col) return 1;
		return Integer.MAX_VALUE;
	}

	/**
	 * Uses the same face adjacency as distance, but returns false when either IG is below minIG;
	 * an IG exactly equal to minIG still passes.
	 */
	public boolean isNeighbor(MRIAttribute m, MRIAttribute n) {
		if(m.IG<minIG || n.IG<minIG){
			return false;
		}else{
			if (m.slice == n.slice) {
				if (m.row == n.row && Math.abs(m.col - n.col) == 1) return true;
				if (m.col == n.col && Math.abs(m.row - n.row) == 1) return true;
			}
			if(m.row == n.row){
				if (m.col == n.col && Math.abs(m.slice - n.slice) == 1) return true;
			}
		}
		return false;
	}
}
