/*
 * Converts a set of NIfTI volumes into ARFF files, one per voxel group, and records the resulting
 * file list, volume dimensions and file order in the client DB. If the arff folder already holds
 * files, it only reloads dimensions.txt and filepositions.txt from there. Otherwise readNii
 * flattens each volume into transformedNii text files (values and voxel indices, one line per
 * group), and writeArff turns line i of every values file into the data rows of i.arff. Both paths
 * end by listing the .arff files and storing them under arff_files.
 */
package net.prilenor.adranking;

import container.Voxel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import main.Utils;

import net.peltevia.client.Logger;
import net.peltevia.common.ClientsideRunnable;

import parser.Nifti1Dataset;

public class NiftiToArffRunnable extends ClientsideRunnable
{
    private String outputPath;
    private String class1, class2;
    /**
     * Voxels per ARFF summed over all input files: readNii divides it by the number of files to
     * get the voxels per line, so each ARFF holds about groupsize values (attributes times one row
     * per file).
     */
    private int groupsize;
    private String[] filenames;
    private File outputfolder;
    /**
     * Maps each path in filenames to its class label; the label becomes the file-name suffix in
     * transformedNii and later the class value of that file's ARFF rows.
     */
    private HashMap<String, String> classesForFiles;

    public NiftiToArffRunnable(String[] filenames, String outputPath, String class1, String class2, int groupsize,
                               HashMap<String, String> classesForFiles)
    {
        super("NIFTI 2 ARFF");
        this.filenames = filenames;
        this.outputPath = outputPath;
        this.class1 = class1;
        this.class2 = class2;
        this.groupsize = groupsize;
        this.classesForFiles = classesForFiles;
    }
    
    @Override
	public void run()
    {
        outputfolder = new File(this.outputPath);
        File arffFolder = new File(outputPath + File.separator+"arff");
        // Any entry counts here, not only .arff files.
        if(arffFolder.exists() && arffFolder.list().length!=0) // skip creation of the arff files if there is already an arff folder with files in it
        {
            getClient().out("there are already arff files in place; use those.");
            
            getClient().out("reading dimensions.txt");
            
            // dimensions.txt holds three lines in z, x, y order, as written by readNii; on a read
            // error the unread entries stay 0 and are still stored below.
            int[] dimensions = new int[3];
            try
            {
                BufferedReader br = new BufferedReader(new FileReader(arffFolder.getAbsolutePath()+File.separator+"dimensions.txt"));
                for(int i=0;i<dimensions.length;i++)
                {
                    dimensions[i] = Integer.parseInt(br.readLine());
                }
                br.close();
                
            } catch (IOException e)
            {
                getClient().err("Error reading dimensions file");
                getClient().err(e);
            }
            
            getClient().out("reading fileorder.txt");
            Vector<String> fileorder = new Vector<String>();
            try
            {
                // filepositions.txt lists the values-file names in the order writeArff used for
                // the data rows, so row k of each ARFF belongs to entry k; blank lines are
                // dropped.
                BufferedReader br = new BufferedReader(new FileReader(arffFolder.getAbsolutePath()+File.separator+"filepositions.txt"));
                String line;
                while((line = br.readLine())!=null)
                {
                    if(!line.equals(""))
                        fileorder.add(line);
                }
                br.close();
                
            } catch (IOException e)
            {
                getClient().err("Error reading dimensions file");
                getClient().err(e);
            }
            
            getClient().out("dimensions: "+dimensions[0]+" / "+dimensions[1]+" / "+dimensions[2]);
            String fo = "fileorder:\n";
            for(String s : fileorder)
                fo+=s+"\n";
            
            getClient().out(fo);
            
            try
            {
                // Same keys that readNii and writeArff insert, so later stages find the same
                // entries whichever branch ran.
                getClient().getDBHandler().insertObjectValue("dimensions", dimensions);
                getClient().getDBHandler().insertObjectValue("fileorder", fileorder.toArray(new String[0]));
            } catch (SQLException e)
            {
                Logger.err(e);
            }
            
            
        }
        else // build arff files
        {
            getClient().out("no arffs in place; generate.");
            
            // READ NIFTI ------------------------------------------------------------------------------------------------------------------
            readNii();
            // read nifti files. write to transformedNii folder, one file per volume.
            
            // WRITE ARFF ------------------------------------------------------------------------------------------------------------------
            writeArff();
        }
        
        // if the arff is already in place we only need the directory content of the arffs
        String[] arffs = arffFolder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.toLowerCase().endsWith(".arff");
            }
        });
        
        // The filter above keeps only .arff names, so dimensions.txt and filepositions.txt in the
        // same folder are excluded; File.list returns bare names, without the folder path.
        try
        {
            getClient().getDBHandler().insertObjectValue("arff_files", arffs);
        } catch (SQLException e)
        {
            Logger.err(e);
        }
    }
    
    /**
     * Writes, per input file, a values file and an indices file into transformedNii, named
     * <center_S_patientID>_values_<class>.txt and <center_S_patientID>_indizes_<class>.txt. Each
     * line holds one group of consecutive voxels in z, x, y loop order, every entry followed by a
     * comma, so line k of the two files describes the same voxels.
     */
    private void readNii()
    {
        // Fixed English locale with exactly six fraction digits, e.g. 0.5 is written as 0.500000.
        NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
        format.setMaximumFractionDigits(6);
        format.setMinimumFractionDigits(6);
        getClient().out("======================================READING NIFTI FILES======================================");
        // Set from the first volume only; dimensions.txt and the DB entry are written once, so
        // later volumes are expected to have the same size.
        int[] dimensions = null;
        
        File transformedNiiOutputfolder = new File(this.outputPath+File.separator+"transformedNii");
        transformedNiiOutputfolder.mkdir();
        getClient().out("#files: " + filenames.length);
        int c = 1;
        for (String f : filenames)
        {
            getClient().out("["+(c++)+"/"+filenames.length+"]"+" processing "+f);
            String suffix = "";
            try
            {
                suffix = this.classesForFiles.get(f);
                // Needs at least four underscore-separated parts; e.g. A_002_S_0295_x.nii yields
                // 002_S_0295. Fewer parts throw, and the handler below skips the whole file.
                String[] filefields = new File(f).getName().split("_");
                String filename = filefields[1] + "_" + filefields[2] + "_" + filefields[3];
                
                getClient().out("extracted identifier (center_S_patientID): '"+filename+"'");
                FileWriter fstream = new FileWriter(transformedNiiOutputfolder.getAbsolutePath() + "/" + filename + "_values_" + suffix + ".txt"); // output file
                BufferedWriter valuesout = new BufferedWriter(fstream); // output buffer
                
                FileWriter fstream2 = new FileWriter(transformedNiiOutputfolder.getAbsolutePath() + "/" + filename + "_indizes_" + suffix + ".txt"); // output file
                BufferedWriter indizesout = new BufferedWriter(fstream2); // output buffer
               
                
                // read volume
                Nifti1Dataset nds = new Nifti1Dataset(f);
                nds.readHeader();
                double[][][] data = nds.readDoubleVol((short) 0);
                Vector<Double> values = new Vector<Double>();
                Vector<Voxel> indizes = new Vector<Voxel>();
                
                // for writing to file: if over groupsize (before the iteration over the volume is over) or whole Nifti is through, write as line to textfile
                int counter = 1;
                int fullcounter = 1;
                
                // Voxels per output line: e.g. groupsize 1000 and 3 files give ceil(333.33) = 334.
                int threshold = (int) Math.ceil((double) this.groupsize / filenames.length);
                
                // The loops treat the first index as z, the second as x and the third as y, and
                // dimensions are stored in that order.
                int zSize = data.length;
                int xSize = data[0].length;
                int ySize = data[0][0].length;
                int rest = zSize * xSize * ySize;
                
                // writing dimensions into the database
                if(dimensions==null) // only do this the first time
                {
                    dimensions = new int[3];
                    dimensions[0] = zSize;
                    dimensions[1] = xSize;
                    dimensions[2] = ySize;
                    System.out.println("setsizes to db: "+dimensions[0]+"/"+dimensions[1]+"/"+dimensions[2]);
                    // dimensions.txt is put inside the arff folder so that the first branch of run
                    // can read it back on a later run.
                    new File(this.outputPath+File.separator+"arff").mkdirs();
                    BufferedWriter w = new BufferedWriter(new FileWriter(this.outputPath+File.separator+"arff"+File.separator+"dimensions.txt",false));
                    for(int i:dimensions)
                    {
                        w.write(i+"\n");
                    }
                    w.close();
                    
                    getClient().getDBHandler().insertObjectValue("dimensions", dimensions);
                }
                
                //read from volume and write into file
                getClient().out(zSize + ":" + xSize + ":" + ySize + ":" + rest);
                for (int z = 0; z < data.length; z++)
                {
                    for (int x = 0; x < data[z].length; x++)
                    {
                        for (int y = 0; y < data[z][x].length; y++)
                        {
                            values.add(data[z][x][y]);
                            indizes.add(new Voxel(z, x, y));
                            counter++;
                            fullcounter++;
                            
                            // counter stays one above the voxels in the current group and
                            // fullcounter one above all voxels seen, so a group is flushed after
                            // threshold voxels or at the last voxel. E.g. 1000 voxels with
                            // threshold 334 give lines of 334, 334 and 332 entries.
                            if (fullcounter > zSize * xSize * ySize || counter > threshold)
                            {
                                
                                // write all lines to files
                                for (Double value : values)
                                {
                                    valuesout.write(format.format(value) + ",");
                                }
                                valuesout.newLine();
                                for (Voxel index : indizes)
                                    indizesout.write(index + ",");
                                indizesout.newLine();
                                
                                // re-init
                                values = new Vector<Double>();
                                indizes = new Vector<Voxel>();
                                // Resetting to 1, not 0, keeps counter one ahead of the group
                                // size, as at the start.
                                counter = 1;
                                rest = rest - this.groupsize;
                            }
                        }
                    }
                }
                
                indizesout.close();
                valuesout.close();
            }
            catch (Exception e)
            {
                // A failure on one file is printed and the loop continues with the next file,
                // possibly leaving that file's text output partly written.
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds i.arff for each line index i of the first values file: attribute names come from line
     * i of the first indices file, and data rows from line i of every values file with its class
     * appended. The text files are re-read for each ARFF instead of being held in memory.
     */
    private void writeArff(){
        File arfffolder = new File(this.outputPath+File.separator+"arff");
        
        getClient().out("======================================WRITING ARFF FILES======================================");
        
        arfffolder.mkdir();
        
        Vector<String> fileorder = new Vector<String>();
        
        try{
            BufferedWriter nameout = new BufferedWriter(new FileWriter(arfffolder.getAbsolutePath()+"/filepositions.txt"));
            
            boolean nameswritten = false;
            // The order of the returned values files fixes the row order of every ARFF and the
            // content of filepositions.txt.
            File[] transformedNiifilenames = Utils.folderWalk(new File(this.outputPath+"/transformedNii"),"_values");
            System.out.println(transformedNiifilenames);
            int arffamount=0;
            
            System.out.println(transformedNiifilenames[0].getName());
            
            // count the reading of first file line-wise to determine how many arff's we will need.
            BufferedReader br = new BufferedReader(new FileReader(transformedNiifilenames[0]));
            while  (br.readLine() != null) arffamount++;
            br.close();
            
            for(int i=0;i<arffamount;i++){
                getClient().out("writing "+i+"...");
                
                BufferedWriter arffout = new BufferedWriter(new FileWriter(arfffolder.getAbsolutePath()+"/"+i+".arff"));
                
                // Write header. Write for every file, read from the according line
                arffout.write("@RELATION "+i+"\n\n");
                
                // Iterate over every line, identify according line without reading the whole file into memory (or a smiliar trick)
                File indexfile1 = Utils.folderWalk(new File(arfffolder.getAbsolutePath()+"/../transformedNii"),"_indizes")[0];
                BufferedReader br3 = new BufferedReader(new FileReader(indexfile1));
                String line = null;
                int counter = 0;
                              
                // Skips the first i lines by counting, then writes one NUMERIC attribute per voxel
                // entry of line i and stops reading.
                while((line = br3.readLine())!=null){
                    
                    // We have not yet reached the line to read
                    if(counter != i){
                        counter++;
                        continue;
                    }
                    // The trailing comma of each line yields no empty last field, because
                    // String.split drops trailing empty strings.
                    String[] fields = line.split(",");
                    
                    //write header
                    for(String s : fields)
                        arffout.write("@ATTRIBUTE "+s+" NUMERIC\n"); 
                    // Row labels are the file-name suffixes, which are class1 or class2 as given.
                    arffout.write("@ATTRIBUTE class {"+class1+","+class2+"}\n\n");
                    arffout.write("@DATA\n\n");
                    break;
                }
                br3.close();
                
                
				// counter is shared across files: each file skips i lines, writes line i, then
				// resets counter to 0 for the next file.
				counter = 0;

                for(File f : transformedNiifilenames){                 
					// The class is the last underscore field with the .txt ending removed, e.g.
					// 002_S_0295_values_AD.txt gives AD, which is the suffix readNii took from
					// classesForFiles.
					String[] fields = f.getName().split("_");
					
					// get class of file by reading an excerpt from the filename
					String disease = fields[fields.length-1].split(".txt")[0];
                    BufferedReader valuefile = new BufferedReader(new FileReader(f));
                    
                    while((line = valuefile.readLine())!=null){
                        if(counter != i){
                            counter++;
                            continue;
                        }
                        
                        if(!nameswritten){
                            nameout.write(f.getName()+"\n");
                            fileorder.add(f.getName());
                        }
                        // Each values line already ends with a comma, so appending the label gives
                        // a complete row such as 0.100000,0.200000,AD.
                        arffout.write(line.trim()+disease+"\n");
                        
                        counter = 0;
                        break;
                    }
                    valuefile.close();                        
                }
                
                // we have written all files into the current arff
                arffout.flush();
				arffout.close();
				
				// File names are recorded only while the first ARFF (i = 0) is written; after that
				// filepositions.txt is closed and the list is stored as fileorder.
				if(!nameswritten){
					nameout.flush();
                    nameout.close();
                    
                    getClient().out("Writing back fileorder");
                    getClient().getDBHandler().insertObjectValue("fileorder", fileorder.toArray(new String[0]));
                    nameswritten=true;
                }
                
            }
			
        } catch (Exception e) { e.printStackTrace(); }
        
    }
}
