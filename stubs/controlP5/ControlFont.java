/*
 * Stands in for the parts of the controlP5 library that catastrophe.java calls: the font a
 * ControlP5 draws its controls in.
 */
package controlP5;

import processing.core.PFont;

public class ControlFont {

	PFont font;
	int size;

	public ControlFont(PFont font, int size) {
		this.font = font;
		this.size = size;
	}
}
