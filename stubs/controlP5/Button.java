/*
 * Stands in for the parts of the controlP5 library that catastrophe.java calls: a box that
 * shows its active colour while it is pressed.
 */
package controlP5;

import processing.core.PApplet;

public class Button extends Controller {

	Button(String name, float x, float y, int width, int height) {
		super(name, x, y, width, height);
	}

	boolean isActive() {
		return pressed;
	}

	void press() {
	}

	// inside the box at the left, centred in its height
	float captionX(PApplet applet) {
		return x + 4;
	}

	float captionY(PApplet applet) {
		return y + (height - applet.textAscent() - applet.textDescent()) / 2;
	}
}
