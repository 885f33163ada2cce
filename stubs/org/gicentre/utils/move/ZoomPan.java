/*
 * Stands in for the parts of giCentre's ZoomPan that catastrophe.java calls: a small working
 * replacement, not the library itself. The zoom scales about the centre of the window and the
 * pan offset then shifts the picture in screen pixels.
 */
package org.gicentre.utils.move;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PVector;
import processing.event.MouseEvent;

public class ZoomPan {

	PApplet applet;
	double zoomScale = 1;
	double minZoomScale = 0, maxZoomScale = Double.MAX_VALUE;
	float panX = 0, panY = 0;
	int zoomMouseButton = PConstants.LEFT;
	boolean allowZoom = true, allowPan = true;
	int lastX, lastY;

	public ZoomPan(PApplet applet) {
		this.applet = applet;
		applet.registerMethod("mouseEvent", this);
	}

	public void setMinZoomScale(double scale) {
		minZoomScale = scale;
	}

	public void setMaxZoomScale(double scale) {
		maxZoomScale = scale;
	}

	public void setZoomMouseButton(int button) {
		zoomMouseButton = button;
	}

	public void setPanOffset(float x, float y) {
		panX = x;
		panY = y;
	}

	public void reset() {
		zoomScale = 1;
		panX = 0;
		panY = 0;
	}

	public void setZoomScale(double scale) {
		zoomScale = scale;
	}

	public double getZoomScale() {
		return zoomScale;
	}

	public void allowZoomButton(boolean allow) {
		allowZoom = allow;
	}

	public void allowPanButton(boolean allow) {
		allowPan = allow;
	}

	public void transform() {
		applet.translate(applet.width / 2f + panX, applet.height / 2f + panY);
		applet.scale((float) zoomScale);
		applet.translate(-applet.width / 2f, -applet.height / 2f);
	}

	// The mouse position taken back through the view: the model point drawn under the mouse.
	public PVector getMouseCoord() {
		return new PVector((float) ((applet.mouseX - applet.width / 2f - panX) / zoomScale + applet.width / 2f),
				(float) ((applet.mouseY - applet.height / 2f - panY) / zoomScale + applet.height / 2f));
	}

	// Dragging up with the zoom button zooms in, dragging with the other button pans.
	public void mouseEvent(MouseEvent event) {
		if (event.getAction() == MouseEvent.DRAG) {
			if (event.getButton() == zoomMouseButton) {
				if (allowZoom) {
					zoomScale = Math.max(minZoomScale, Math.min(maxZoomScale,
							zoomScale * Math.pow(1.01, lastY - event.getY())));
				}
			} else if (allowPan) {
				panX += event.getX() - lastX;
				panY += event.getY() - lastY;
			}
		}
		lastX = event.getX();
		lastY = event.getY();
	}
}
