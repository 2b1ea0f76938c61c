/*
 * Copies the metrics of a finished Weka Evaluation into fields marked for Simple XML, together
 * with a caller-supplied classifier number and run number. save writes the object to an XML file
 * through a Persister, load reads one back, and toString prints every stored value as a labelled,
 * tab-separated report. Per-class metrics are read for class indices 0 and 1 only and stored under
 * the suffixes Class1 and Class2. The no-argument constructor leaves every field at its Java
 * default; the other constructor fills all of them from the Evaluation.
 */
package net.prilenor.adranking;

import java.io.File;
import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import weka.classifiers.Evaluation;

/**
 * Marks the class as the root element when Persister writes or reads it.
 */
@Root
public class ADRankingResult2 implements Serializable{

	/**
	 * Set from the constructor argument, not from the Evaluation; identifies which classifier
	 * produced the metrics.
	 */
	@Element
	public int classifier;
	/**
	 * Set from the constructor argument, like classifier.
	 */
	@Element
	public int runNumber;
	@Element
	public double incorrect;
	@Element
	public double correct;
	@Element
	public double[][] confusionMatrix;
	@Element
	public double numInstances;
	@Element
	private double errorRate;
	@Element
	private double falseNegativeRateClass1;
	@Element
	private double falseNegativeRateClass2;
	@Element
	private double falsePositiveRateClass1;
	@Element
	private double falsePositiveRateClass2;
	@Element
	private double fMeasureClass1;
	@Element
	private double fMeasureClass2;
	/**
	 * Taken from eval.getClassPriors(); toString iterates it, so it must not be null when toString
	 * runs.
	 */
	@Element
	private double[] classPriors;
	@Element
	private double kappa;
	@Element
	private double meanAbsoluteError;
	@Element
	private double meanPriorAbsoluteError;
	@Element
	private double numTrueNegativesClass1;
	@Element
	private double numTrueNegativesClass2;
	@Element
	private double numTruePositivesClass1;
	@Element
	private double numTruePositivesClass2;
	@Element
	private double numFalseNegativesClass1;
	@Element
	private double numFalseNegativesClass2;
	@Element
	private double numFalsePositivesClass1;
	@Element
	private double numFalsePositivesClass2;
	@Element
	private double percentCorrect;
	@Element
	private double percentIncorrect;
	@Element
	private double percentUnclassified;
	@Element
	private double precisionClass1;
	@Element
	private double precisionClass2;
	@Element
	private double priorEntropy;
	@Element
	private double relativeAbsoluteError;
	@Element
	private double rootMeanSquaredError;
	@Element
	private double rootMeanPriorSquaredError;
	@Element
	private double rootRelativeSquaredError;
	@Element
	private double SFEntropyGain;
	@Element
	private double SFMeanEntropyGain;
	@Element
	private double SFMeanPriorEntropy;
	@Element
	private double SFMeanSchemeEntropy;
	@Element
	private double SFPriorEntropy;
	@Element
	private double SFSchemeEntropy;
	@Element
	private double trueNegativeRateClass1;
	@Element
	private double trueNegativeRateClass2;
	@Element
	private double truePositiveRateClass1;
	@Element
	private double truePositiveRateClass2;
	/**
	 * Filled with Weka's text summary, which toString embeds as it is, line breaks included.
	 */
	@Element
	private String summaryString;
	@Element
	private double unclassified;
	@Element
	private double weightedAreaUnderROC;
	@Element
	private double weightedFalseNegativeRate;
	@Element
	private double weightedFalsePositiveRate;
	@Element
	private double weightedFMeasure;
	@Element
	private double weightedPrecision;
	@Element
	private double weightedRecall;
	@Element
	private double weightedTrueNegativeRate;
	@Element
	private double weightedTruePositiveRate;
	@Element
	private double recallClass1;
	@Element
	private double recallClass2;

	/**
	 * Leaves every field at its default, so classPriors and confusionMatrix stay null until
	 * filled.
	 */
	public ADRankingResult2() {}
	
	/**
	 * The Evaluation must already hold results and at least two class values, because per-class
	 * metrics are read at indices 0 and 1. Each metric is read once here, so later changes to eval
	 * do not reach this object.
	 */
	public ADRankingResult2(Evaluation eval, int classifier, int runNumber) {
		// initialize all variables
		this.correct = eval.correct();
		this.incorrect = eval.incorrect();
		this.confusionMatrix = eval.confusionMatrix();
		this.numInstances = eval.numInstances();
		this.errorRate = eval.errorRate();
		// Index 0 maps to every Class1 field and index 1 to every Class2 field.
		this.falseNegativeRateClass1 = eval.falseNegativeRate(0);
		this.falseNegativeRateClass2 = eval.falseNegativeRate(1);
		this.falsePositiveRateClass1 = eval.falsePositiveRate(0);
		this.falsePositiveRateClass2 = eval.falsePositiveRate(1);
		this.fMeasureClass1 = eval.fMeasure(0);
		this.fMeasureClass2 = eval.fMeasure(1);
		this.classPriors = eval.getClassPriors();
		this.kappa = eval.kappa();
		this.meanAbsoluteError = eval.meanAbsoluteError();
		this.meanPriorAbsoluteError = eval.meanPriorAbsoluteError();
		this.numTrueNegativesClass1 = eval.numTrueNegatives(0);
		this.numTrueNegativesClass2 = eval.numTrueNegatives(1);
		this.numTruePositivesClass1 = eval.numTruePositives(0);
		this.numTruePositivesClass2 = eval.numTruePositives(1);
		this.numFalseNegativesClass1 = eval.numFalseNegatives(0);
		this.numFalseNegativesClass2 = eval.numFalseNegatives(1);
		this.numFalsePositivesClass1 = eval.numFalsePositives(0);
		this.numFalsePositivesClass2 = eval.numFalsePositives(1);
		this.percentCorrect = eval.pctCorrect();
		this.percentIncorrect = eval.pctIncorrect();
		this.percentUnclassified = eval.pctUnclassified();
		this.precisionClass1 = eval.precision(0);
		this.precisionClass2 = eval.precision(1);
		// priorEntropy and relativeAbsoluteError are the only getters here wrapped in try blocks.
		// If either throws, its field keeps 0.0, a message goes to stderr, and construction
		// carries on with the remaining metrics.
		try {
			this.priorEntropy = eval.priorEntropy();
		} catch (Exception e1) {
			System.err.println("Can't retrieve prior entropy (" + e1 + ")");
		}
		try {
			this.relativeAbsoluteError = eval.relativeAbsoluteError();
		} catch (Exception e) {
			System.err.println("Can't retrieve relative absolute error (" + e + ")");
		}
		this.rootMeanSquaredError = eval.rootMeanSquaredError();
		this.rootMeanPriorSquaredError = eval.rootMeanPriorSquaredError();
		this.rootRelativeSquaredError = eval.rootRelativeSquaredError();
		this.SFEntropyGain = eval.SFEntropyGain();
		this.SFMeanEntropyGain = eval.SFMeanEntropyGain();
		this.SFMeanPriorEntropy = eval.SFMeanPriorEntropy();
		this.SFMeanSchemeEntropy = eval.SFMeanSchemeEntropy();
		this.SFPriorEntropy = eval.SFPriorEntropy();
		this.SFSchemeEntropy = eval.SFSchemeEntropy();
		this.trueNegativeRateClass1 = eval.trueNegativeRate(0);
		this.trueNegativeRateClass2 = eval.trueNegativeRate(1);
		this.truePositiveRateClass1 = eval.truePositiveRate(0);
		this.truePositiveRateClass2 = eval.truePositiveRate(1);
		// Passing true asks Weka to include the complexity statistics in the summary text.
		this.summaryString = eval.toSummaryString(true);
		this.unclassified = eval.unclassified();
		this.weightedAreaUnderROC = eval.weightedAreaUnderROC();
		this.weightedFalseNegativeRate = eval.weightedFalseNegativeRate();
		this.weightedFalsePositiveRate = eval.weightedFalsePositiveRate();
		this.weightedFMeasure = eval.weightedFMeasure();
		this.weightedPrecision = eval.weightedPrecision();
		this.weightedRecall = eval.weightedRecall();
		this.weightedTrueNegativeRate = eval.weightedTrueNegativeRate();
		this.weightedTruePositiveRate = eval.weightedTruePositiveRate();		
		this.recallClass1 = eval.recall(0);
		this.recallClass2 = eval.recall(1);
		
		// The caller's identifiers are set last, after all metrics have been read.
		this.classifier = classifier;
		this.runNumber = runNumber;
	}
	
	@Override
	public String toString() {
		// Builds the report by repeated string concatenation, one labelled line per value, with a
		// header naming classifier and run.
		String r = "Classifier " + classifier + ", run " + runNumber + "\n";
		
		r += " -> Incorrect:\t" + incorrect + "\n";
		r += " -> Correct:  \t" + correct + "\n";
		r += " -> Error rate: \t" + errorRate + "\n";
		
		// Confusion matrix
		r += " -> Confusion Matrix:\n";
		// Each row becomes one line of tab-prefixed values; for example, [[40,10],[5,45]] prints
		// "\t40.0\t10.0" and then "\t5.0\t45.0".
		for (double[] dd : confusionMatrix) {
			for (double d : dd) r += "\t" + d;
			r += "\n";
		}
		
			
		r += " -> False Negative Rate (Class 1):\t" + falseNegativeRateClass1 + "\n";
		r += " -> False Negative Rate (Class 2):\t" + falseNegativeRateClass2 + "\n";
		r += " -> False Positive Rate (Class 1):\t" + falsePositiveRateClass1 + "\n";
		r += " -> False Positive Rate (Class 2):\t" + falsePositiveRateClass2 + "\n";
		r += " -> F-Measure (Class 1):\t" + fMeasureClass1 + "\n";
		r += " -> F-Measure (Class 2):\t" + fMeasureClass2 + "\n";
		
		r += " -> Number of Instances:\t" + numInstances + "\n";
		r += " -> Kappa:\t" + kappa + "\n";
		r += " -> Mean Absolute Error:\t" + meanAbsoluteError + "\n";
		r += " -> Mean Prior Absolute Error:\t" + meanPriorAbsoluteError + "\n";
		r += " -> Number of False Negatives (Class 1):\t" + numFalseNegativesClass1 + "\n";
		r += " -> Number of False Negatives (Class 2):\t" + numFalseNegativesClass2 + "\n";
		r += " -> Number of False Positives (Class 1):\t" + numFalsePositivesClass1 + "\n";
		r += " -> Number of False Positives (Class 2):\t" + numFalsePositivesClass2 + "\n";
		r += " -> Number of True Negatives (Class 1):\t" + numTrueNegativesClass1 + "\n";
		r += " -> Number of True Negatives (Class 2):\t" + numTrueNegativesClass2 + "\n";
		r += " -> Number of True Positives (Class 1):\t" + numTruePositivesClass1 + "\n";
		r += " -> Number of True Positives (Class 2):\t" + numTruePositivesClass2 + "\n";
		r += " -> Percent Correct:\t" + percentCorrect + "\n";
		r += " -> Percent Incorrect:\t" + percentIncorrect + "\n";
		r += " -> Percent Unclassified:\t" + percentUnclassified + "\n";
		r += " -> Precision (Class 1):\t" + precisionClass1 + "\n";
		r += " -> Precision (Class 2):\t" + precisionClass2 + "\n";
		r += " -> Prior Entropy:\t" + priorEntropy + "\n";
		r += " -> Recall (Class 1):\t" + recallClass1 + "\n";
		r += " -> Recall (Class 2):\t" + recallClass2 + "\n";
		r += " -> Relative Absolute Error:\t" + relativeAbsoluteError + "\n";
		r += " -> Root Mean Prior Squared Error:\t" + rootMeanPriorSquaredError + "\n";
		r += " -> Root Mean Squared Error:\t" + rootMeanSquaredError + "\n";
		r += " -> Root Relative Squared Error:\t" + rootRelativeSquaredError + "\n";
		r += " -> SF Entropy Gain:\t" + SFEntropyGain + "\n";
		r += " -> SF Mean Entropy Gain:\t" + SFMeanEntropyGain + "\n";
		r += " -> SF Mean Prior Entropy:\t" + SFMeanPriorEntropy + "\n";
		r += " -> SF Mean Scheme Entropy:\t" + SFMeanSchemeEntropy + "\n";
		r += " -> SF Prior Entropy:\t" + SFPriorEntropy + "\n";
		r += " -> SF Scheme Entropy:\t" + SFSchemeEntropy + "\n";
		// summaryString has its own line breaks, so it spans several lines of the report.
		r += " -> Summary String: \t" + summaryString + "\n";
		r += " -> True Negative Rate (Class 1):\t" + trueNegativeRateClass1 + "\n";
		r += " -> True Negative Rate (Class 2):\t" + trueNegativeRateClass2 + "\n";
		r += " -> True Positive Rate (Class 1):\t" + truePositiveRateClass1 + "\n";
		r += " -> True Positive Rate (Class 2):\t" + truePositiveRateClass2 + "\n";
		r += " -> Unclassified:\t" + unclassified + "\n";
		r += " -> Weighted Area Under ROC:\t" + weightedAreaUnderROC + "\n";
		r += " -> Weighted False Negative Rate:\t" + weightedFalseNegativeRate + "\n";
		r += " -> Weighted False Positive Rate:\t" + weightedFalsePositiveRate + "\n";
		r += " -> Weighted F-Measure:\t" + weightedFMeasure + "\n";
		r += " -> Weighted Precision:\t" + weightedPrecision + "\n";
		r += " -> Weighted Recall:\t" + weightedRecall + "\n";
		r += " -> Weighted True Negative Rate:\t" + weightedTrueNegativeRate + "\n";
		r += " -> Weighted True Positive Rate:\t" + weightedTruePositiveRate + "\n";		
		
		// All class priors go on a single line after the label, each preceded by a tab.
		r += " -> Class Priors:";
		for (double d : classPriors) {
			r += "\t" + d;
		}
		r += "\n";
		return r;
	}

	/**
	 * Serializes this object to the given path through a new Persister. Any exception is only
	 * printed, so the caller gets no signal that the write failed.
	 */
	public void save(String toFile) {
		Serializer serializer = new Persister();
		File result = new File(toFile);

		try {
			serializer.write(this, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads an object from the given XML file and returns it. On any exception it prints the stack
	 * trace and returns null, so callers must check for null.
	 */
	public static ADRankingResult2 load(File fromFile) {
		Serializer serializer = new Persister();
		ADRankingResult2 result = null;
		try {
			result = serializer.read(ADRankingResult2.class, fromFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
