/*
 * Expands a workflow with one processing chain per train set, using settings and data lists read
 * from the server DB. For each index i it creates a TrainAndTestRunnable, one
 * InformationGainRunnable per ARFF file and a SkylineRunnable, adds them to the shared
 * DependencyAwareWorkflow and links them with addDependency. All of this happens while holding the
 * workflow's monitor. The keys arff_files, dimensions and fileorder read here are the same keys
 * NiftiToArffRunnable inserts.
 */
package net.prilenor.adranking;

import java.sql.SQLException;
import java.util.Vector;

import net.peltevia.common.DependencyAwareWorkflow;
import net.peltevia.common.ServersideRunnable;
import net.peltevia.server.DB;

public class MakeRunsRunnable extends ServersideRunnable
{
    private DependencyAwareWorkflow wf;

    public MakeRunsRunnable(DependencyAwareWorkflow wf)
    {
        super("Make Runs");
        this.wf = wf;
    }

    @Override
	public void run()
    {   
        synchronized (this.wf) // so we don't have conflicts while writing back to the workflow
        {
            try
            {
                // Each key is read as an array and only its first element is used; the casts
                // assume the stored objects have exactly these types.
                String[] arffFiles = (String[]) DB.getObjectValues("arff_files")[0];
                String outputPath = DB.getStringValues("output_path")[0];
                Vector<String[]> trainSets = (Vector<String[]>) DB.getObjectValues("train_sets")[0];
                Vector<String[]> testSets = (Vector<String[]>) DB.getObjectValues("test_sets")[0];
                String[] fileorder = (String[]) DB.getObjectValues("fileorder")[0];
                System.out.println("Train sets: " + trainSets.size());
                String class1 = DB.getStringValues("class1")[0];
                String class2 = DB.getStringValues("class2")[0];
                int[] dimensions = (int[]) DB.getObjectValues("dimensions")[0];
                
                // Train and test sets are paired by index, so testSets must hold at least as many
                // entries as trainSets. Run i writes under outputPath/i/, e.g. outputPath/2/ for
                // the third set.
                for(int i=0;i<trainSets.size();i++)
                {                    
                    String runDir = outputPath + "/"+i+"/";
                    TrainAndTestRunnable tat = new TrainAndTestRunnable(outputPath,dimensions,runDir,class1,class2,trainSets.get(i), testSets.get(i),i);
                    
                    for(String f : arffFiles)
                    {    
                        InformationGainRunnable igRunnable = new InformationGainRunnable(f,i, runDir+"/ig",outputPath+"/arff",fileorder,trainSets.get(i));
                        // Both addDependency calls use the same argument order, with the stage
                        // built later passed first: here tat with every igRunnable, below sr with
                        // tat. Each run thus links information gain, train/test and skyline.
                        wf.addDependency(tat,igRunnable);
                        wf.addRunnable(igRunnable);
                        getServer().out("Added new runnable: " + igRunnable);
                    }
                    
                    wf.addRunnable(tat);
                    // clustering
                    double ig_cutoff = DB.getDoubleValues("ig_cutoff")[0];
                    // The trailing slash is needed because SkylineRunnable appends its file names
                    // directly to this directory string.
                    String runDirClustered = outputPath + "/" + i +"/clustered/";
                    SkylineRunnable sr = new SkylineRunnable("clusterStatistics_merged.tab.txt", ig_cutoff, 
                                            "index_clusters_merged.tab", runDirClustered);
                    wf.addRunnable(sr);
                    wf.addDependency(sr, tat);
                    getServer().out("Added new runnable: " + sr);
                } 
    
                for(String[] trainSet : trainSets)
                {
                    getServer().out("Train Set:");
                    for(String file: trainSet) getServer().out(file);
                }
                
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }
}
