/*
 * Stands in for the parts of the controlP5 library that catastrophe.java calls: a group of
 * toggles laid out in rows, at most one of them on.
 */
package controlP5;

import java.util.ArrayList;

public class RadioButton {

	float x, y;
	int itemWidth, itemHeight;
	int itemsPerRow = 1;
	int spacingColumn, spacingRow;
	int colorBackground, colorLabel;
	boolean visible = true;
	ArrayList<Toggle> items = new ArrayList<Toggle>();

	RadioButton(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Toggle addItem(String name, float value) {
		Toggle t = new Toggle(name, 0, 0, itemWidth, itemHeight, true);
		t.setColorBackground(colorBackground);
		t.setColorLabel(colorLabel);
		items.add(t);
		layout();
		return t;
	}

	public Toggle getItem(int i) {
		return items.get(i);
	}

	public boolean getState(int i) {
		return items.get(i).state;
	}

	public void deactivateAll() {
		for (Toggle t : items) {
			t.state = false;
		}
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		layout();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setItemWidth(int width) {
		itemWidth = width;
	}

	public void setItemHeight(int height) {
		itemHeight = height;
	}

	public void setItemsPerRow(int n) {
		itemsPerRow = n;
		layout();
	}

	public void setSpacingColumn(int spacing) {
		spacingColumn = spacing;
		layout();
	}

	public void setSpacingRow(int spacing) {
		spacingRow = spacing;
		layout();
	}

	public void setColorBackground(int colour) {
		colorBackground = colour;
	}

	public void setColorLabel(int colour) {
		colorLabel = colour;
	}

	void layout() {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setPosition(x + (i % itemsPerRow) * (itemWidth + spacingColumn),
					y + (i / itemsPerRow) * (itemHeight + spacingRow));
		}
	}

	// A press on a visible item turns it on and the others off, or turns it off if it was on.
	void press(int mx, int my) {
		for (Toggle t : items) {
			if (t.visible && t.inside(mx, my)) {
				boolean wasOn = t.state;
				deactivateAll();
				t.state = !wasOn;
				t.pressed = true;
			}
		}
	}
}
