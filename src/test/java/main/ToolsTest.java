/*
 * Runs the small tools as their users do: CheckCluster and RandomGenerator through main, Skyline
 * in a child JVM inside its own folder, and GeneratedImage through its methods. Each test builds
 * its input and then reads back the text or files the tool produces.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import generator.GeneratedImage;

/**
 * The small tools, each run as its user runs it.
 */
public class ToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void checkClusterCountsTheNumbersAboveMinusOne() throws Exception {
		File f = tmp.newFile("clusteredInfoGain.txt");
		// Of -1, -1.5, 0, 2, 0.5, 3 and -1, only 0, 2, 0.5 and 3 lie above -1, hence the count 4;
		// the trailing space must not add a value.
		Files.writeString(f.toPath(), "-1 -1.5 0 2 0.5\n3 -1 ");
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			CheckCluster.main(new String[] { f.getPath() });
		} finally {
			System.setOut(stdout);
		}
		// The tool prints the file's name and then the count, each on its own line.
		assertArrayEquals(new String[] { "clusteredInfoGain.txt", "4" }, captured.toString().split("\\R"));
	}

	@Test
	public void randomGeneratorWritesValueAndIndexFilesOfBothClasses() throws Exception {
		File parent = new File("/home/sample/ADRrandom");
		File folder = new File(parent, "transformedNii");
		// mkdirs reports whether this test created the folder; only then are it and the folder
		// above it removed afterwards, and delete leaves a non-empty directory in place.
		boolean made = parent.mkdirs();
		try {
			RandomGenerator.main(new String[0]);
			assertEquals(100, folder.list().length);
			String[] values = Files.readString(new File(folder, "random1_values_ad.txt").toPath()).split(",");
			// Each values file holds 20*50*30 = 30000 comma-separated numbers, and an index file's
			// coordinates vary in the last position fastest, as its start shows.
			assertEquals(20 * 50 * 30, values.length);
			assertTrue(Double.parseDouble(values[0]) < 1);
			assertTrue(Files.readString(new File(folder, "random2_indizes_hc.txt").toPath()).startsWith("0:0:0,0:0:1,"));
		} finally {
			for (File f : folder.listFiles())
				f.delete();
			folder.delete();
			if (made) {
				parent.delete();
				parent.getParentFile().delete();
			}
		}
	}

	/** clusters 1 and 3 are the skyline of (objects, mean IG); cluster 2 is dominated by 1 */
	@Test
	public void skylineWritesTheCoordinatesOfUndominatedClusters() throws Exception {
		File dir = tmp.newFolder("skyline");
		String row = "\t1\t0\t0\t0\t0\t0\t0\t0\n";
		// Cluster 2 has fewer objects than cluster 1 (5 against 10) and a lower fifth field (0.4
		// against 0.5), so only clusters 1 and 3 should get coordinate files.
		Files.writeString(new File(dir, "stats.txt").toPath(), "header\n1\t10\t1\t0.9\t0.5" + row + "2\t5\t1\t0.9\t0.4" + row + "3\t3\t1\t0.9\t0.9" + row);
		Files.writeString(new File(dir, "index.tab").toPath(), "70,79,95\t0.8\t1\n1,2,3\t0.1\t1\n4,5,6\t0.9\t2\n7,8,9\t0.9\t3\n");
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "statistics.Skyline", "stats.txt", "0.2", "index.tab")
				.directory(dir).redirectErrorStream(true).start();
		// The child's output is drained before waitFor so it cannot stall on a full pipe; running
		// in dir makes the relative file names resolve there.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());

		// Of cluster 1's index rows only the one with gain 0.8 passes the 0.2 threshold, not the
		// one with 0.1; its triple 70,79,95 is written as 79,95,70, first value last.
		assertEquals(List.of("x, y, z", "79,95,70"), Files.readAllLines(new File(dir, "coordinates_cluster1.txt").toPath()));
		assertEquals(List.of("x, y, z", "8,9,7"), Files.readAllLines(new File(dir, "coordinates_cluster3.txt").toPath()));
		assertFalse(new File(dir, "coordinates_cluster2.txt").exists());
		String[] talairach = Files.readString(new File(dir, "talairachCoordinates_cluster1.txt").toPath()).trim().split(" ");
		assertEquals(0, Double.parseDouble(talairach[0]), 1e-9);
		assertEquals(0.069, Double.parseDouble(talairach[1]), 1e-9);
		assertEquals(1.37835, Double.parseDouble(talairach[2]), 1e-9);
	}

	@Test
	public void generatedImageHoldsItsSpheresShiftedAndNoisy() {
		GeneratedImage image = new GeneratedImage(20, 30, 40);
		image.setShift(7);
		int[][][] data = image.getData();
		assertEquals(200, data.length);
		// The shift is added to every voxel, so background holds exactly 7 and each sphere holds
		// its intensity times 100000 plus 7.
		assertEquals(7, data[0][0][0]);
		assertEquals(255 * 100000 + 7, data[100][128][40]);
		assertEquals(20 * 100000 + 7, data[50][108][128]);
		assertEquals(30 * 100000 + 7, data[50][128][128]);
		assertEquals(40 * 100000 + 7, data[50][148][128]);

		image.setShift(0);
		image.setNoisiness(1000);
		int[][] slice = image.getData()[0];
		double sum = 0, squares = 0;
		for (int[] row : slice)
			for (int v : row) {
				sum += v;
				squares += (double) v * v;
			}
		int n = 256 * 256;
		// With no shift and noise only, slice 0 of 256*256 voxels must average near 0 with a root
		// mean square near 1000.
		assertEquals(0, sum / n, 20);
		assertEquals(1000, Math.sqrt(squares / n), 20);
	}
}
