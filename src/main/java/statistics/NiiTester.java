/*
 * Empty entry point: main accepts arguments but runs no statements.
 */
package statistics;

public class NiiTester {

	public static void main(String[] args)  {
		
		
	}	
}
