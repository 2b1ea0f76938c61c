package main;

import net.peltevia.gui.LaunchPad;

/**
 * Entry point that starts the LaunchPad GUI.
 */

public class JGrid {
	
	/**
	 * Passes the arguments unchanged to LaunchPad.main.
	 */
	public static void main(String[] args) {
		LaunchPad.main(args);
    }

	
}
