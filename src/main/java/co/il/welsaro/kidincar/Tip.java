/*
 * Holds one tip's text, which is empty unless passed in.
 */
package co.il.welsaro.kidincar;

public class Tip {
	public String Text = "";
	
	public Tip() {		
	}
	
	public Tip(String text) {
		Text = text;
	}
}
