package com.galbevex.gremotepro2;

import android.graphics.drawable.Drawable;

/**
 * Icon and label for one list entry, kept as given.
 */
public class ExlistElementInfo {
	
	Drawable img;
	String text;
	
	ExlistElementInfo(Drawable d, String t) {
		img = d;
		text = t;
	}
}
