/*
 * Selects the skyline clusters of one run from a cluster statistics table and writes the voxel
 * coordinates of each selected cluster to text files. run calls readStatistics, which parses the
 * table into MRICluster objects and uses skylinePoint and dominance to keep those that no other
 * cluster beats on object count and mean information gain. For each kept cluster it then scans the
 * cluster index file twice, once for transformed and once for raw coordinates, leaving out voxels
 * below igCutoff. outputDir is joined to file names without a separator, so it must end with one.
 */
package net.prilenor.adranking;

import clusterer.MRICluster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import net.peltevia.common.ClientsideRunnable;

public class SkylineRunnable extends ClientsideRunnable{
    
    private String clusterStatisticsFile;
    private double igCutoff;
    /**
     * Tab-separated file whose lines hold z,x,y, then information gain, then cluster id; it is
     * read once per output file for each skyline cluster.
     */
    private String clusterIndexFile;
    private String outputDir;
    
    public SkylineRunnable(String clusterStatisticsFile, double igCutoff, String clusterIndexFile, String outputDir)
    {
        super("Run skyline cluster Computation");
        this.clusterStatisticsFile = clusterStatisticsFile;
        this.igCutoff = igCutoff;
        this.clusterIndexFile = clusterIndexFile;
        this.outputDir = outputDir;
    }
    
    @Override
	public void run()
    {
        System.out.println("Run skyline cluster runnable");
        readStatistics();
    }
    
    /**
     * Read cluster statistics file an store clusters in list. Compute skyline point and print results in file.
     */
    public void readStatistics() {
        try
        {
            System.out.println("Read cluster statistics file");
            File f = new File(outputDir+this.clusterStatisticsFile);
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line = "";
            // The first line is skipped as a header; each following line needs at least 11
            // tab-separated fields: id, object count, core object count, max IG, mean IG, then min
            // and max slice, row and column indices.
            br.readLine();
            //cluster list
            Vector<MRICluster> cls = new Vector<MRICluster>();
            int largestNumObj = 0;
            double largestMaxIG = 0;
            while((line = br.readLine())!= null)
            {
                String fields [] = line.split("\t");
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
                
                if(maxIG > largestMaxIG) largestMaxIG = maxIG;
                if(numberOfObjects > largestNumObj) largestNumObj = numberOfObjects;
                
                cls.add(new MRICluster(clusterid, numberOfObjects, numberOfCoreObjects,
                        minSliceIndex, maxSliceIndex, minRowIndex, maxRowIndex, minColIndex,
                        maxColIndex, maxIG, meanIG));
            }
            br.close();
            
            // Only the object count and mean IG decide the skyline; max IG and the index ranges
            // are carried along but not compared.
            Vector<MRICluster> skyline = this.skylinePoint(cls);
            //read out file and print indices
            for(MRICluster c: skyline)
            {
                printTalairachCluster(c);
                printCoordinates(c);
            }
        } catch (Exception e)
        {
            // A malformed line or missing file stops the computation here, so no coordinate files
            // are written for any cluster.
            e.printStackTrace();
        }
        
    }
    
    /**
     * Compute if u dominates v
     *
     * @param u candidate dominating cluster
     * @param v cluster compared against
     * @return true if u dominates v
     */
    public static boolean dominance(MRICluster u, MRICluster v) {
        boolean forall = false;
        boolean exists = false;
        
        //forall components the components of u are at least as good as v is
        if (u.getNumObj() >= v.getNumObj() && u.getMeanIG() >= v.getMeanIG())
        {
            forall = true;
        }
        //exists at least one component where u is better than v
        if (u.getNumObj() > v.getNumObj() || u.getMeanIG() > v.getMeanIG())
        {
            exists = true;
        }
        // E.g. u with 10 objects and mean IG 0.5 against v with 8 and 0.5: both values are at
        // least as large and 10 > 8, so u dominates. Two clusters with equal values never dominate
        // each other.
        if (forall && exists)
        {
            return true;
        }
        return false;
    }
    /**
     * Return the skyline point set for the set db.
     *
     * @param db clusters to examine
     * @return copies of the clusters not dominated by any other cluster
     */
    public Vector<MRICluster> skylinePoint(Vector<MRICluster> db)
    {
        Vector<MRICluster> result = new Vector<MRICluster>();
        // Each cluster is compared with all others, found by copying db and removing index i. E.g.
        // A(10, 0.5), B(8, 0.6), C(7, 0.4): A dominates C, while neither A nor B is dominated, so
        // the result is A and B. Duplicated clusters are both kept, since equal values do not
        // dominate.
        for (int i = 0; i < db.size(); i++)
        {
            //run O(n)
            Vector<MRICluster> temp = new Vector<MRICluster>(db);
            temp.remove(i);
            boolean skyline = true; //assume that this is a skyline point
            // The loop does not stop at the first dominating cluster; the outcome is the same,
            // only with extra comparisons.
            for (int j = 0; j < temp.size(); j++)
            {
                //run O(n)
                if (dominance(temp.get(j), db.get(i)))
                {
                    skyline = false; //if we find another element that dominates this point, it is not in the skyline
                }
            }
            if (skyline)
            {
                System.out.println(db.get(i));
                // Results are new MRICluster objects built from the inputs, kept in input order.
                result.add(new MRICluster(db.get(i)));
            }
        }
        return result;
    }
    
    /**
     * print all talairach coordinates for a skyline cluster
     * @param c cluster
     */
    public void printTalairachCluster(MRICluster c)
    {
        System.out.println("******** Talairach coordinates of cluster " + c.getId() + "******"
                + "******");
        File f = new File(outputDir+ "talairachCoordinates_cluster" + c.getId() + ".txt");
        try
        {
            
            // The file is recreated so that the append-mode stream below starts from an empty file
            // instead of adding to output of an earlier run.
            if (f.exists())
            {
                f.delete();
                f.createNewFile();
            } else
            {
                f.createNewFile();
            }
            //read in coordinates and write Talairach coordinates to file
            BufferedReader br = new BufferedReader(new FileReader(new File( outputDir +this.clusterIndexFile)));
            FileOutputStream output = new FileOutputStream(f, true);
            PrintStream p = new PrintStream(output);
            String line = "";
            while ((line = br.readLine()) != null)
            {
                String[] fields = line.split("\t");
                String[] coords = fields[0].split(",");
                double ig = Double.parseDouble(fields[1]);
                int currClusterID = Integer.parseInt(fields[2]);
                // Index coordinates are stored in z,x,y order; only voxels of this cluster with IG
                // at or above igCutoff are transformed.
                if (currClusterID == c.getId() && ig >= igCutoff)
                {
                    int z = Integer.parseInt(coords[0]);
                    int x = Integer.parseInt(coords[1]);
                    int y = Integer.parseInt(coords[2]);
                    double x_t = 0, y_t = 0, z_t = 0;
                    // Voxels are shifted by 79, 95 and 68.5 in x, y and z, x is negated and scaled
                    // by 0.99, and y and z use different mixing factors above and below z = 68.5.
                    // E.g. z = 78.5, x = 80, y = 95 gives x_t = -0.99, y_t ≈ 0.46, z_t ≈ 9.19.
                    if (z - 68.5 > 0)
                    { //above commissure
                        x_t = -0.99 * (x - 79);
                        y_t = 0.9688 * (y - 95) + 0.046 * (z - 68.5);
                        z_t = -0.0485 * (y - 95) + 0.9189 * (z - 68.5);
                    } else
                    { //below commissure
                        x_t = -0.99 * (x - 79);
                        y_t = 0.9688 * (y - 95) + 0.042 * (z - 68.5);
                        z_t = -0.0485 * (y - 95) + 0.8390 * (z - 68.5);
                    }
                    // Each line holds x_t, y_t and z_t separated by spaces, with no header.
                    p.print(x_t + " " + y_t + " " + z_t);
                    p.println();
                }
            }
            
            br.close();
            output.close();
        } catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
            
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Same scan and filter as printTalairachCluster, but writes the raw indices, reordered from
     * the file's z,x,y to x,y,z, under an "x, y, z" header line.
     */
    public void printCoordinates(MRICluster c) throws FileNotFoundException
    {
        System.out.println("******** coordinates of cluster " + c.getId() + "******"
                + "******");
        File f = new File(outputDir + "coordinates_cluster" + c.getId() + ".txt");
        try
        {
            if (f.exists())
            {
                f.delete();
                f.createNewFile();
            } else
            {
                f.createNewFile();
            }
            
            BufferedReader br = new BufferedReader(new FileReader(new File(outputDir + this.clusterIndexFile)));
            FileOutputStream output = new FileOutputStream(f, true);
            PrintStream p = new PrintStream(output);
            p.println("x, y, z");
            String line = "";
            while ((line = br.readLine()) != null)
            {
                String[] fields = line.split("\t");
                String[] coords = fields[0].split(",");
                double ig = Double.parseDouble(fields[1]);
                int currClusterID = Integer.parseInt(fields[2]);
                if (currClusterID == c.getId() && ig >= igCutoff)
                {
                    int z = Integer.parseInt(coords[0]);
                    int x = Integer.parseInt(coords[1]);
                    int y = Integer.parseInt(coords[2]);
                    
                    p.println(x + "," + y + "," + z);
                }
            }
            
            br.close();
            output.close();
        } catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
            
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
        
    }
}
