/*
 * Clicks the mode switches and the lower column of controls where the sketch draws them, then
 * checks the level, the labels and the physics that result. Each test starts its own sketch
 * through Sketch and waits a few frames after a click so that draw can apply it. State is read on
 * the sketch thread between frames, and the sketch is stopped at the end.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/** The mode switches and buttons, clicked where the sketch draws them. */
class ControlsTest {

	@Test
	void playLoadsLevelOneAndIntroGoesBack() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		s.control(0);
		// Three frames give draw time to load the level before the labels and springs are read.
		s.frames(3);
		assertEquals(1, app.level);
		assertEquals(app.loadStrings("info1.csv")[0], s.text(app.txt8));
		// One spring is expected per line of EDOF1.csv.
		assertEquals(s.lines("EDOF1.csv"), app.physics.numberOfSprings());
		assertEquals("nBars=" + s.lines("EDOF1.csv"), s.text(app.txt4));
		assertEquals("nMinBars=" + app.minNumElements, s.text(app.txt5));
		assertEquals("yourScore=0", s.text(app.txt13));
		assertEquals(1f, app.t1.value());

		// Row 1 of the lower column is INTRO, which takes the sketch back to the intro scene and
		// its EDOF0.csv bars.
		s.lowerControl(1);
		s.frames(3);
		assertEquals(0f, app.t9.value());
		assertEquals(s.lines("EDOF0.csv"), app.physics.numberOfSprings());
		s.stop();
	}

	@Test
	void drawAndTestOpensAnEmptyEditorWithNodesAndConstraints() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		// Row -1 is one dy above the first toggle, which is the DRAW & TEST switch when the sketch
		// is in the intro.
		s.control(-1);
		s.frames(3);
		assertEquals(0, app.physics.numberOfParticles());
		assertEquals("DRAW & TEST", s.text(app.txt8));
		s.control(0);
		assertTrue(app.r.getState(0));
		s.control(1);
		assertTrue(app.r.getState(1));
		assertFalse(app.r.getState(0));
		// Pressing the toggle that is already on turns it off and leaves the whole group off.
		s.control(1);
		assertFalse(app.r.getState(1));

		s.lowerControl(0);
		s.frames(3);
		assertEquals(0f, app.t8.value());
		assertEquals(s.lines("EDOF0.csv"), app.physics.numberOfSprings());
		s.stop();
	}

	@Test
	void gravityClearsTheToolAndOffFreezesTheNodes() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		s.control(-1);
		s.frames(3);
		s.control(0);
		// The node stays at its y for ten frames because the simulation is off while editing.
		s.clickModel(800, 500, PApplet.LEFT);
		assertEquals(1, app.physics.numberOfParticles());
		float y = s.read(() -> app.physics.getParticle(0).position().y());
		s.frames(10);
		assertEquals(y, s.read(() -> app.physics.getParticle(0).position().y()));
		// one tick from rest, as draw runs it: under gravity and linear drag a unit mass reaches
		// g / c (1 - e^(-c dt))
		float v = s.read(() -> {
			// The tick runs inside read, on the sketch thread, so it cannot overlap a frame of
			// draw.
			app.physics.tick(app.timeStep);
			return app.physics.getParticle(0).velocity().y();
		});
		assertEquals(app.GRAVITY / app.DRAG * (1 - Math.exp(-app.DRAG * app.timeStep)), v, 1);

		// Row -1 now turns the simulation on: t1 becomes 1 and tool toggle 0 is cleared.
		s.control(-1);
		assertEquals(1f, app.t1.value());
		assertFalse(app.r.getState(0));
		s.frames(5);
		// In screen coordinates y grows downward, so a larger y means the node has fallen.
		assertTrue(s.read(() -> app.physics.getParticle(0).position().y()) > y);
		s.stop();
	}
}
