/*
 * Checks the zoom and pan view by comparing the model point under the mouse, read from mousePos,
 * with model = (screen - 960 - panX) / zoom + 960 in x and (screen - 490 - panY) / zoom + 490 in
 * y. The view starts at zoom 1.2 with panY -120. For example, screen (700, 500) maps to about
 * (743.33, 598.33). A second test adds a node through a changed view and checks both where it
 * lands and where it is drawn.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

class ViewTest {

	PVector modelUnder(Sketch s, float x, float y) {
		s.mouse(MouseEvent.MOVE, x, y, 0);
		s.frames(2);
		// get copies the vector, so later view changes do not alter the returned point.
		return s.read(() -> s.app.mousePos.get());
	}

	@Test
	void leftDragZoomsRightDragPansAndResetViewRestores() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		s.control(0);
		s.frames(3);
		PVector start = modelUnder(s, 700, 500);
		assertEquals((700 - 960) / 1.2f + 960, start.x, 0.01f);
		assertEquals((500 - 490 + 120) / 1.2f + 490, start.y, 0.01f);

		// A left drag 100 pixels up zooms in.
		s.drag(700, 500, 700, 400, PApplet.LEFT);
		double zoom = app.zoomer.getZoomScale();
		assertTrue(zoom > app.defaultZoomScale);
		// The right drag pans by (100, 50) without changing the zoom. That makes panX 100 and panY
		// -70, which is why the expected y subtracts 50 from the 120.
		s.drag(700, 500, 800, 550, PApplet.RIGHT);
		assertEquals(zoom, app.zoomer.getZoomScale());
		PVector moved = modelUnder(s, 700, 500);
		assertEquals((700 - 960 - 100) / zoom + 960, moved.x, 0.01f);
		assertEquals((500 - 490 + 120 - 50) / zoom + 490, moved.y, 0.01f);

		// A click without movement leaves the zoom as it is.
		s.click(700, 500, PApplet.LEFT);
		assertEquals(zoom, app.zoomer.getZoomScale());
		// Row 5 resets the view.
		s.control(5);
		assertEquals(app.defaultZoomScale, app.zoomer.getZoomScale());
		PVector back = modelUnder(s, 700, 500);
		assertEquals(start.x, back.x, 0.01f);
		assertEquals(start.y, back.y, 0.01f);
		s.stop();
	}

	@Test
	void nodeAddedWhileZoomedAndPannedLandsOnTheGridPointUnderTheMouse() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		s.control(-1);
		s.frames(3);
		s.drag(700, 500, 700, 430, PApplet.LEFT);
		// A zoom from a 70-pixel drag, then a pan of (60, 40), gives panX 60 and panY -80.
		s.drag(700, 500, 760, 540, PApplet.RIGHT);
		double zoom = app.zoomer.getZoomScale();
		assertTrue(zoom > 1.5);
		s.control(0);
		s.click(900, 450, PApplet.LEFT);
		assertEquals(1, app.physics.numberOfParticles());
		// The view is inverted for the click at screen (900, 450) with those pans.
		float x = (float) ((900 - 960 - 60) / zoom + 960);
		float y = (float) ((450 - 490 + 120 - 40) / zoom + 490);
		catastrophe.Vector3D node = app.physics.getParticle(0).position();
		// Nodes snap to multiples of 20 model units. For example, x 913 rounds to 920.
		assertEquals(20 * Math.round(x / 20), node.x(), 0.001f);
		assertEquals(20 * Math.round(y / 20), node.y(), 0.001f);
		// and it is drawn there, through the same view
		int sx = (int) (960 + zoom * (node.x() - 960) + 60), sy = (int) (490 + zoom * (node.y() - 490) - 80);
		int dark = s.read(() -> {
			int n = 0;
			for (int i = sx - 8; i <= sx + 8; i++) {
				for (int j = sy - 8; j <= sy + 8; j++) {
					// Counts pixels whose blue channel is under 128 in a 17 by 17 square around
					// the node.
					n += (app.get(i, j) & 255) < 128 ? 1 : 0;
				}
			}
			return n;
		});
		assertTrue(dark > 10, dark + " dark pixels");
		s.stop();
	}
}
