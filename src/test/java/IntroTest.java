/*
 * Checks the intro scene that the sketch builds at start, and its timed rebuild. The first test
 * compares the springs and particles of both particle systems with the line counts of the intro's
 * csv files. The second waits for the earthquake to detach bars, then sets startingTime 91 seconds
 * back so that the next frames rebuild the intro as a new particle system.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntroTest {

	@Test
	void startBuildsTheIntroFromItsFilesOnTheGround() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		assertEquals(0f, app.t8.value());
		assertEquals(0f, app.t9.value());
		int nodes = s.lines("Coord0.csv");
		s.read(() -> {
			assertEquals(s.lines("EDOF0.csv"), app.physics.numberOfSprings());
			// The test uses at least rather than equal because the earthquake can add particles
			// beyond the file's nodes.
			assertTrue(app.physics.numberOfParticles() >= nodes);
			assertEquals(s.lines("CoordTitle.csv"), app.physics2.numberOfParticles());
			assertEquals(s.lines("EDOFTitle.csv"), app.physics2.numberOfSprings());
			for (String fixed : app.loadStrings("FIX0.csv")) {
				catastrophe.Particle p = app.physics.getParticle(Integer.parseInt(fixed));
				assertTrue(p.isFixed());
				// Fixed supports sit 120 pixels above the bottom of the window.
				assertEquals(app.height - 120, p.position().y(), 0.01f);
			}
			return null;
		});
		s.stop();
	}

	@Test
	void earthquakeKnocksBarsLooseAndTheIntroIsRebuiltAfter90Seconds() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		int nodes = s.lines("Coord0.csv");
		// each knock gives a bar's first end a new loose particle
		for (int i = 0; i < 300 && s.read(() -> app.physics.numberOfParticles()) < nodes + 20; i++) {
			s.frames(1);
		}
		int loose = s.read(() -> {
			int n = 0;
			for (int i = 0; i < app.physics.numberOfSprings(); i++) {
				// Particles added after the file's nodes have an index of at least nodes, so a
				// spring whose first end is one of them has been knocked loose.
				if (app.physics.particles.indexOf(app.physics.getSpring(i).getOneEnd()) >= nodes) {
					n++;
				}
			}
			return n;
		});
		assertTrue(loose > 10, loose + " bars knocked loose");
		// The knocks must all happen within the first six seconds after the start.
		assertTrue(app.millis() - app.startingTime < 6000);

		catastrophe.ParticleSystem shaken = app.physics;
		// The start time is moved on the sketch thread, so draw sees the new value between two
		// frames.
		s.read(() -> app.startingTime = app.millis() - 91000);
		s.frames(3);
		assertNotSame(shaken, app.physics);
		assertEquals(s.lines("EDOF0.csv"), app.physics.numberOfSprings());
		s.stop();
	}
}
