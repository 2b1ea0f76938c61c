package main;

import javax.swing.text.JTextComponent;

/**
 * Message static class
 * Can be used to route outgoing text to both JTextComponent && System.out&err
 */
public class Msg {
	
	/**
	 * Field used as JTextComponent
	 */
	public static JTextComponent component = null;
	
	/**
	 * Each line of a String is printed separately with a "> " prefix. String.split drops trailing
	 * empty lines. The component receives the text without the prefix.
	 */
	public static void out(Object s){
		if(s instanceof String)
			for(String t : ((String)s).split("\n"))
				System.out.println("> "+t);
		else
			System.out.println("> " + s);
		if(component!=null){
			// Rewrites the whole text on every call.
			component.setText(component.getText()+s+"\n");
		}
	}
	
	/**
	 * Same as out, but console output goes to System.err.
	 */
	public static void err(Object s){
		if(s instanceof String)
			for(String t : ((String)s).split("\n"))
				System.err.println("> "+t);
		else
			System.err.println("> " + s);
		if(component!=null){
			component.setText(component.getText()+s+"\n");
		}
	}
	
}
