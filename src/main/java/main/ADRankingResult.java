/*
 * Stores the correct and incorrect counts, confusion matrix, instance count and errorRate() of a
 * Weka Evaluation, and writes or reads them as XML through the Simple XML Persister. The public
 * no-argument constructor lets Persister build an object on load; -1 and the one-row empty matrix
 * remain when no Evaluation was given.
 */
package main;

import java.io.File;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import weka.classifiers.Evaluation;

@Root
public class ADRankingResult {
	public ADRankingResult() {}
	
	public ADRankingResult(Evaluation eval){
		correct = eval.correct();
		incorrect = eval.incorrect();
		confusionMatrix = eval.confusionMatrix();
		instances = eval.numInstances();
		// Holds errorRate(), whatever the field name says.
		rootMeanSquareError = eval.errorRate();
		
	}
	
	@Element public double incorrect = -1;
	@Element public double correct = -1;
	@Element public double[][] confusionMatrix = {new double[0]};
	@Element public double instances = -1;
	@Element public double rootMeanSquareError = -1;
	
	@Override
	public String toString(){
		String r = "";
		r+="Incorrect:\t"+incorrect+"\n";
		r+="Correct:  \t"+correct+"\n";
		
		return r;
	}
	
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
	 * Returns null when reading or mapping the XML fails; the error is only printed.
	 */
	public static ADRankingResult load(File fromFile) {
		Serializer serializer = new Persister();
		ADRankingResult result = null;

		try {
			result = serializer.read(ADRankingResult.class, fromFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
