/*
 * Stands in for the parts of the controlP5 library that catastrophe.java calls: the caption
 * of a control, and its style, which here only moves it by its margins.
 */
package controlP5;

import processing.core.PApplet;

public class Label {

	String text;
	boolean upperCase = false;
	Integer colorBackground;
	float marginTop, marginLeft;

	Label(String text) {
		this.text = text;
	}

	public Label toUpperCase(boolean upperCase) {
		this.upperCase = upperCase;
		return this;
	}

	public Label setColorBackground(int colour) {
		colorBackground = colour;
		return this;
	}

	public Label style() {
		return this;
	}

	public Label moveMargin(float top, float right, float bottom, float left) {
		marginTop += top;
		marginLeft += left;
		return this;
	}

	void draw(PApplet applet, float x, float y, int colour) {
		String s = upperCase ? text.toUpperCase() : text;
		x += marginLeft;
		y += marginTop;
		if (colorBackground != null) {
			applet.fill(colorBackground);
			applet.rect(x, y, applet.textWidth(s), applet.textAscent() + applet.textDescent());
		}
		applet.fill(colour);
		applet.text(s, x, y);
	}
}
