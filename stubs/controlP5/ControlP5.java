/*
 * Stands in for the parts of the controlP5 library that catastrophe.java calls: a small
 * working replacement, not the library itself.
 */
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.MouseEvent;

public class ControlP5 {

	PApplet applet;
	ControlFont font;
	ArrayList<Controller> controllers = new ArrayList<Controller>();
	ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
	ArrayList<Textlabel> textlabels = new ArrayList<Textlabel>();

	// Draws after the sketch's draw() and sees the mouse before its mousePressed().
	public ControlP5(PApplet applet) {
		this.applet = applet;
		applet.registerMethod("draw", this);
		applet.registerMethod("mouseEvent", this);
	}

	public void setControlFont(ControlFont font) {
		this.font = font;
	}

	/**
	 * The name is ignored here and in addTextlabel, unlike controlP5, which registers controllers
	 * under their names.
	 */
	public RadioButton addRadioButton(String name, int x, int y) {
		RadioButton r = new RadioButton(x, y);
		radioButtons.add(r);
		return r;
	}

	public Toggle addToggle(String name, float x, float y, int width, int height) {
		Toggle t = new Toggle(name, x, y, width, height, false);
		controllers.add(t);
		return t;
	}

	/**
	 * The value is ignored and the name becomes only the caption, unlike controlP5, where a button
	 * keeps its value and can be found by its name.
	 */
	public Button addButton(String name, float value, int x, int y, int width, int height) {
		Button b = new Button(name, x, y, width, height);
		controllers.add(b);
		return b;
	}

	public Textlabel addTextlabel(String name, String text, int x, int y) {
		Textlabel t = new Textlabel(text, x, y);
		textlabels.add(t);
		return t;
	}

	public void draw() {
		applet.pushStyle();
		applet.colorMode(PConstants.RGB, 255);
		applet.textAlign(PConstants.LEFT, PConstants.TOP);
		if (font != null) {
			applet.textFont(font.font, font.size);
		}
		for (Controller c : controllers) {
			if (c.visible) {
				c.draw(applet);
			}
		}
		for (RadioButton r : radioButtons) {
			if (r.visible) {
				for (Toggle t : r.items) {
					if (t.visible) {
						t.draw(applet);
					}
				}
			}
		}
		for (Textlabel t : textlabels) {
			if (t.visible) {
				applet.fill(t.colorValue);
				applet.text(t.text, t.x, t.y);
			}
		}
		applet.popStyle();
	}

	public void mouseEvent(MouseEvent event) {
		if (event.getAction() == MouseEvent.PRESS) {
			if ((event.getButton() != PConstants.LEFT) && (event.getButton() != PConstants.RIGHT)) {
				return;
			}
			int x = event.getX();
			int y = event.getY();
			for (Controller c : controllers) {
				if (c.visible && c.inside(x, y)) {
					c.pressed = true;
					c.press();
				}
			}
			for (RadioButton r : radioButtons) {
				if (r.visible) {
					r.press(x, y);
				}
			}
		} else if (event.getAction() == MouseEvent.RELEASE) {
			for (Controller c : controllers) {
				c.pressed = false;
			}
			for (RadioButton r : radioButtons) {
				for (Toggle t : r.items) {
					t.pressed = false;
				}
			}
		}
	}
}
