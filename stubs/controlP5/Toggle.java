/*
 * Stands in for the parts of the controlP5 library that catastrophe.java calls: a box that
 * each press turns on or off.
 */
package controlP5;

import processing.core.PApplet;

public class Toggle extends Controller {

	boolean state = false;
	// items of a radio button carry their caption to the right of the box
	boolean item;

	Toggle(String name, float x, float y, int width, int height, boolean item) {
		super(name, x, y, width, height);
		this.item = item;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public float value() {
		return state ? 1 : 0;
	}

	boolean isActive() {
		return state;
	}

	void press() {
		state = !state;
	}

	float captionX(PApplet applet) {
		return item ? x + width + 2 : x;
	}

	float captionY(PApplet applet) {
		return item ? y : y + height + 2;
	}
}
