/*
 * Stands in for the parts of the controlP5 library that catastrophe.java calls: what toggles
 * and buttons share, a box with a caption that is pressed with the mouse.
 */
package controlP5;

import processing.core.PApplet;

public abstract class Controller {

	float x, y;
	int width, height;
	boolean visible = true;
	boolean pressed = false;
	int colorBackground, colorActive, colorLabel;
	Label caption;

	Controller(String name, float x, float y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		caption = new Label(name);
	}

	// whether the box is filled with the active colour
	abstract boolean isActive();

	// what a press inside the box does beside setting pressed
	abstract void press();

	// where the caption sits before its margins move it
	abstract float captionX(PApplet applet);

	abstract float captionY(PApplet applet);

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setColorLabel(int colour) {
		colorLabel = colour;
	}

	public void setColorBackground(int colour) {
		colorBackground = colour;
	}

	public void setColorActive(int colour) {
		colorActive = colour;
	}

	public Label captionLabel() {
		return caption;
	}

	public boolean isMousePressed() {
		return pressed;
	}

	boolean inside(int mx, int my) {
		return (mx >= x) && (mx < x + width) && (my >= y) && (my < y + height);
	}

	void draw(PApplet applet) {
		applet.noStroke();
		applet.fill(isActive() ? colorActive : colorBackground);
		applet.rect(x, y, width, height);
		caption.draw(applet, captionX(applet), captionY(applet), colorLabel);
	}
}
