/*
 * Runs the ranking program on generated volumes: run calls ADRanking.main in this JVM and returns
 * what it printed, and assertMeans pulls each classifier's mean out of that text. The -skipARFF
 * run is given the folder the -full run has just filled, so it must come second. A separate test
 * checks cluster statistics on a hand-built gain file.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import clusterer.MRIAttribute;
import clusterer.Regions;
import testdata.NiftiVolumes;

public class ADRankingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fullThenSkipArffValidateEveryFoldWithEachClassifier() throws Exception {
		// "fold" in the output folder's own path names no fold folder
		File in = tmp.newFolder("in"), out = tmp.newFolder("out_fold");
		NiftiVolumes.write(in, 4, 30);

		// The full run must leave the shared files at the top level and, in each of the two fold
		// folders, the per-fold outputs and one result file per classifier suffix.
		assertMeans(run("-full", in.getPath(), out.getPath(), "1000", "2", "ad", "hc", "1"));
		for (String f : new String[] { "transformedNii", "arff", "config.xml" })
			assertTrue(f, new File(out, f).exists());
		for (String fold : new String[] { "fold_0", "fold_1" })
			for (String f : new String[] { "ig", "merged", "clustered", "clusterarffs", "classified", "result_svm.xml", "result_nb.xml", "result_vfi.xml" })
				assertTrue(fold + "/" + f, new File(new File(out, fold), f).exists());

		assertMeans(run("-skipARFF", in.getPath(), out.getPath()));
	}

	/**
	 * A 3x3x4 block of gain 0.5 in 5 slices of 5 rows and 6 columns holds two adjacent core
	 * voxels: with their face neighbours the cluster has 12 voxels. Beside it lies a gain Java
	 * writes in exponent notation.
	 */
	@Test
	public void clusteringCountsEachVoxelOnceAndReadsGainsInExponentNotation() throws Exception {
		StringBuilder gains = new StringBuilder();
		for (int slice = 0; slice < 5; slice++)
			for (int row = 0; row < 5; row++)
				for (int col = 0; col < 6; col++) {
					boolean block = slice >= 1 && slice <= 3 && row >= 1 && row <= 3 && col >= 1 && col <= 4;
					gains.append(block ? 0.5 : slice == 2 && row == 2 && col == 5 ? 0.0001 : 0.0).append("\n");
				}
		File merged = tmp.newFile("merged.tab"), out = tmp.newFolder("clustered");
		Files.writeString(merged.toPath(), gains);

		MRIAttribute[] voxels = new Regions(5, 6, 5).regionSize(merged, out, true);
		// Gains are written slice outermost and column innermost, so slice 2, row 2, column 5 is
		// index 2*30 + 2*6 + 5 = 77; Java writes 0.0001 there as 1.0E-4.
		assertEquals(1.0E-4, voxels[2 * 30 + 2 * 6 + 5].getIG(), 0);
		List<String> statistics = Files.readAllLines(new File(out, "clusterStatistics_merged.tab.txt").toPath());
		// The cores at slice 2, row 2, columns 2 and 3 are each other's neighbours, so 2 cores
		// plus 10 distinct face neighbours give 12 rather than 14; the last six fields span slices
		// 1–3, rows 1–3 and columns 1–4.
		assertEquals(List.of("1\t12\t2\t0.5\t0.5\t1\t3\t1\t3\t1\t4"), statistics.subList(1, statistics.size()));
	}

	@Test
	public void withoutArgumentsPrintsUsageAndFails() throws Exception {
		// A child JVM on the test classpath, so the program's exit status can be read.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "main.ADRanking").redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(output, output.contains("USAGE: java -jar <jarname>.jar -full|-skipARFF"));
	}

	private static String run(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			ADRanking.main(args);
		} finally {
			System.setOut(stdout);
		}
		return captured.toString();
	}

	/** the three classifiers separate the classes, which differ only after the shift is removed */
	private static void assertMeans(String output) {
		// find resumes after its previous match, so the suffixes must appear in this order; the
		// lazy group skips lines up to the first Mean after each Suffix.
		Matcher m = Pattern.compile("Suffix: (_\\w+)\\s+(?:.*\\s+)*?Mean: ([\\d.]+)%").matcher(output);
		for (String suffix : new String[] { "_svm", "_nb", "_vfi" }) {
			assertTrue("no mean for " + suffix, m.find());
			assertEquals(suffix, m.group(1));
			assertEquals(suffix, 100.0, Double.parseDouble(m.group(2)), 0);
		}
	}
}
