/*
 * Sends key events and calls stop to check the sketch's key handling and its sound cleanup. Keys
 * are posted with postEvent, so the sketch handles them on its own thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import ddf.minim.Minim;
import processing.event.KeyEvent;

class KeysAndStopTest {

	@Test
	void nStopsTheDrawingLoopLRestartsItAndHoldingISaves() throws Exception {
		File dir = Files.createTempDirectory("catastrophe").toFile();
		// A new temporary sketch path lets the test show that the image does not exist until i is
		// typed.
		Sketch s = Sketch.start("--sketch-path=" + dir);
		catastrophe app = s.app;
		s.key(KeyEvent.PRESS, 'n', 'N');
		s.key(KeyEvent.RELEASE, 'n', 'N');
		// The test waits on the clock rather than on frames, because no frames come while drawing
		// is stopped.
		Sketch.pause(300);
		int stopped = app.frameCount;
		Sketch.pause(300);
		assertEquals(stopped, app.frameCount);
		s.key(KeyEvent.PRESS, 'l', 'L');
		s.key(KeyEvent.RELEASE, 'l', 'L');
		s.frames(5);

		File saved = new File(dir, "applet.jpeg");
		assertTrue(!saved.exists());
		s.type('i', 'I');
		assertTrue(saved.length() > 0);
		s.stop();
	}

	@Test
	void stopClosesMinim() throws Exception {
		Sketch s = Sketch.start();
		// Reflection reads Minim's private list of open sources. Eleven of them are open after
		// start.
		Field sources = Minim.class.getDeclaredField("sources");
		sources.setAccessible(true);
		List<?> open = (List<?>) sources.get(s.app.minim);
		assertEquals(11, open.size());
		s.read(() -> {
			s.app.stop();
			return null;
		});
		assertEquals(0, open.size());
		// start is called again before Sketch.stop, which hands dispose to the sketch thread
		// through read. That relies on post running after frames.
		s.app.start();
		s.stop();
	}
}
