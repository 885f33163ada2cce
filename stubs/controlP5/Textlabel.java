/*
 * Stands in for the parts of the controlP5 library that catastrophe.java calls: a line or
 * lines of text at a place on the screen.
 */
package controlP5;

public class Textlabel {

	String text;
	int x, y;
	int colorValue;
	boolean visible = true;

	Textlabel(String text, int x, int y) {
		this.text = text;
		this.x = x;
		this.y = y;
	}

	public void setValue(String text) {
		this.text = text;
	}

	public void setColorValue(int colour) {
		colorValue = colour;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
