/*
 * Collects tips in insertion order and exposes a public on-screen limit that defaults to three.
 */
package co.il.welsaro.kidincar;

import java.util.ArrayList;

public class TipsManager {
	private ArrayList<Tip> _tips;
	public int MaxTipsOnScreen;
	
	public TipsManager() {
		_tips = new ArrayList<Tip>();
		MaxTipsOnScreen = 3;		
	}
	
	public void AddTip(String text) {
		_tips.add(new Tip(text));
	}
}
