package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testdata.NiftiVolumes;

public class ADRankingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fullThenSkipArffValidateEveryFoldWithEachClassifier() throws Exception {
		File in = tmp.newFolder("in"), out = tmp.newFolder("out");
		NiftiVolumes.write(in, 4, 30);

		assertMeans(run("-full", in.getPath(), out.getPath(), "1000", "2", "ad", "hc", "1"));
		for (String f : new String[] { "transformedNii", "arff", "config.xml" })
			assertTrue(f, new File(out, f).exists());
		for (String fold : new String[] { "fold_0", "fold_1" })
			for (String f : new String[] { "ig", "merged", "clustered", "clusterarffs", "classified", "result_svm.xml", "result_nb.xml", "result_vfi.xml" })
				assertTrue(fold + "/" + f, new File(new File(out, fold), f).exists());

		assertMeans(run("-skipARFF", in.getPath(), out.getPath()));
	}

	@Test
	public void withoutArgumentsPrintsUsageAndFails() throws Exception {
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
		Matcher m = Pattern.compile("Suffix: (_\\w+)\\s+(?:.*\\s+)*?Mean: ([\\d.]+)%").matcher(output);
		for (String suffix : new String[] { "_svm", "_nb", "_vfi" }) {
			assertTrue("no mean for " + suffix, m.find());
			assertEquals(suffix, m.group(1));
			assertEquals(suffix, 100.0, Double.parseDouble(m.group(2)), 0);
		}
	}
}
