/*
 * Finds the skyline of MRI clusters listed in a tab-separated statistics file and writes the
 * voxels of each skyline cluster to text files. main parses three arguments and hands them to
 * readStatistics, which loads one MRICluster per data row and passes the list to skylinePoint. It
 * then calls printTalairachCluster and printCoordinates for each surviving cluster. skylinePoint
 * keeps a cluster only if dominance finds no other cluster at least as large in both object count
 * and mean IG and strictly larger in one. Both print methods reread the whole cluster index file
 * for each cluster, keep the voxels of that cluster whose IG reaches the cutoff, and each writes
 * one output file.
 */
package statistics;

import clusterer.MRICluster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * 
 *  usage java statistics.Skyline clusterStatisticsFile intensityCutOff clusterIndexFile
 *
 */
public class Skyline {

	public static void main(String[] args) {
		// Expects exactly three arguments in order: statistics file, IG cutoff, cluster index
		// file; any other count exits with status 1. A non-numeric cutoff throws
		// NumberFormatException here, before any file is read.
		if(args.length != 3){
			System.out.println("please provide a clusterStatistics file and a clusterIndex file ");
			System.exit(1);
		}
		String statisticsFile = args[0];
		double IGcutoff = Double.parseDouble(args[1]);
		String clusterIndexFile = args[2];
		Skyline.readStatistics(statisticsFile, IGcutoff,clusterIndexFile);
	}

	//Reads the cluster statistics file
	public static void readStatistics(String clusterStatisticsFile, double IGcutoff, String clusterIndexFile) {

		try{

			File f = new File(clusterStatisticsFile);

			BufferedReader br = new BufferedReader(new FileReader(f));
			String line = "";
			// The first line is a header and is discarded. Each later line must hold at least 11
			// tab-separated fields; a short or non-numeric row throws and ends the whole run
			// through the catch below.
			br.readLine();//throw the first header line
			Vector<MRICluster> cls = new Vector<MRICluster>();
			int largestNumObj = 0;
			double largestMaxIG=0;
			while ((line = br.readLine()) != null)  {
				String[] fields = line.split("\t");
				int clusterid = Integer.parseInt(fields[0]);
				int numberOfObjects = Integer.parseInt(fields[1]);
				int numberOfCoreObjects = Integer.parseInt(fields[2]);
				double maxIG = Double.parseDouble(fields[3]);
				double meanIG = Double.parseDouble(fields[4]);
				int minSliceIndex = Integer.parseInt(fields[5]);
				int maxSliceIndex = Integer.parseInt(fields[6]);
				int minRowIndex = Integer.parseInt(fields[7]);
				int maxRowIndex = Integer.parseInt(fields[8]);
				int minColIndex = Integer.parseInt(fields[9]);
				int maxColIndex = Integer.parseInt(fields[10]);

				// Both maxima start at zero, so they stay 0 when every value is zero or negative.
				// They are only printed and never used to filter clusters.
				if(maxIG > largestMaxIG)
					largestMaxIG = maxIG;

				if(numberOfObjects > largestNumObj)
					largestNumObj = numberOfObjects	;

				cls.add(new MRICluster(clusterid,numberOfObjects,numberOfCoreObjects, minSliceIndex, maxSliceIndex, minRowIndex, maxRowIndex, minColIndex,maxColIndex,maxIG,meanIG));
			}
			System.out.println(largestMaxIG + " " +largestNumObj);

			br.close();
			Vector<MRICluster> skyline = skylinePoint(cls);
			//prints the coordinates of each voxel that is in a skyline cluster
			for(MRICluster c: skyline){
				Skyline.printTalairachCluster(clusterIndexFile,c,IGcutoff);
				Skyline.printCoordinates(clusterIndexFile, c, IGcutoff);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	//returns true if u dominates v
	public static boolean dominance(MRICluster u, MRICluster v){
		// Compares only object count and mean IG. Example: u with 10 objects and mean 2.0 against
		// v with 10 and 1.5 sets both forall and exists, so u dominates. Two clusters with equal
		// counts and means never dominate each other, so both can remain in the skyline.
		boolean forall = false;
		boolean exists = false;
		if(u.getNumObj() >= v.getNumObj() && u.getMeanIG() >= v.getMeanIG())
			forall = true;
		if(u.getNumObj() > v.getNumObj() || u.getMeanIG() > v.getMeanIG())
			exists = true;
		if(forall && exists)
			return true;
		else
			return false;		
	}

	/**
	 * Checks each cluster against every other one, using a copy of the list with that index
	 * removed. This costs one list copy and n-1 comparisons per cluster. Input order is kept in
	 * the result, and an empty input gives an empty result.
	 */
	public static Vector<MRICluster> skylinePoint(Vector<MRICluster> db){
		Vector<MRICluster> result = new Vector<MRICluster>();
		for(int i = 0 ; i <db.size(); i++){
			Vector<MRICluster> temp = new Vector<MRICluster>(db);
			temp.remove(i);
			boolean skyline = true;
			for(int j = 0 ; j < temp.size(); j++){
				if(Skyline.dominance(temp.get(j),db.get(i)))
					skyline = false;
			}
			if(skyline){
				System.out.println(db.get(i));
				result.add(new MRICluster(db.get(i)));
			}
		}
		return result;
	}

	/**
	 * Each index line holds coordinates, IG and cluster ID separated by tabs, with the coordinates
	 * written as z,x,y. The output file talairachCoordinates_<id>.txt in the working directory is
	 * recreated first, so the append-mode stream holds only this call's lines.
	 */
	public static void printTalairachCluster(String filename, MRICluster c, double cutOff){
		System.out.println("******** Talairach coordinates of cluster " + c.getId() + "************");
		File f = new File("talairachCoordinates_cluster"+ c.getId() + ".txt");

		try{
			if(f.exists()){
				f.delete();
				f.createNewFile();
			}else{
				f.createNewFile();
			}
			BufferedReader br = new BufferedReader(new FileReader(new File(filename)));
			FileOutputStream output = new FileOutputStream(f,true);
			PrintStream p = new PrintStream(output);
			String line = "";
			while ((line = br.readLine()) != null)  {
				String fields[] = line.split("\t");
				String coords[] = fields[0].split(",");
				double ig = Double.parseDouble(fields[1]);
				int currClusterID = Integer.parseInt(fields[2]);
				if(currClusterID == c.getId() && ig >= cutOff){
					int z  = Integer.parseInt(coords[0]);
					int x = Integer.parseInt(coords[1]);
					int y = Integer.parseInt(coords[2]);	
					//conversion of voxel indices to Talairach coordinates
					double x_t = 0, y_t = 0, z_t = 0;
					// The formula is piecewise linear, chosen by the sign of z-68.5. Example:
					// x=80, y=95, z=78 gives z-68.5=9.5, so x_t=-0.99, y_t=0.046*9.5=0.437 and
					// z_t=0.9189*9.5≈8.73.
					if(z - 68.5 > 0){
						x_t = -.99*(x-79);
						y_t = .9688 * (y-95) + .046 * (z-68.5);
						z_t = -.0485 * (y-95) + .9189 * (z-68.5);
					}else{
						x_t = -.99*(x-79);
						y_t = .9688 * (y-95) + .042 * (z-68.5);
						z_t = -.0485 * (y-95) + .839 * (z-68.5);
					}								
					// Writes one space-separated line per matching voxel, with no header line.
					p.print(x_t + " " + y_t+ " "+ z_t);
					p.println();

				}			
			}
			br.close();
			output.close();
		}catch(FileNotFoundException ex){
			ex.printStackTrace();
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}

	//Prints the coordinates of the cluster c, in a file named coordinates_cluster{cluster_ID}.txt, in the format x, y, z
	public static void printCoordinates(String filename, MRICluster c, double cutOff) throws FileNotFoundException{
		// Filters the index file with the same cluster ID and cutoff test as
		// printTalairachCluster, but writes the raw indices after a header. The stored z,x,y order
		// is rearranged into x,y,z.
		System.out.println("******** coordinates of cluster " + c.getId() + "************");
		File f = new File("coordinates_cluster"+ c.getId() + ".txt");

		try{
			if(f.exists()){
				f.delete();
				f.createNewFile();
			}else{
				f.createNewFile();
			}
			BufferedReader br = new BufferedReader(new FileReader(new File(filename)));
			FileOutputStream output = new FileOutputStream(f,true);
			PrintStream p = new PrintStream(output);
			p.println("x, y, z");
			String line = "";
			while ((line = br.readLine()) != null)  {
				String fields[] = line.split("\t");
				String coords[] = fields[0].split(",");
				double ig = Double.parseDouble(fields[1]);
				int currClusterID = Integer.parseInt(fields[2]);
				if(currClusterID == c.getId() && ig >= cutOff){
					int z  = Integer.parseInt(coords[0]);
					int x = Integer.parseInt(coords[1]);
					int y = Integer.parseInt(coords[2]);									
					p.println(x + "," + y+ ","+ z);

				}			
			}
			br.close();
			output.close();
		}catch(FileNotFoundException ex){
			ex.printStackTrace();
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}

}
