import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import processing.event.KeyEvent;

class KeysTest {

	@Test
	void nStopsTheDrawingLoopLRestartsItAndHoldingISaves() throws Exception {
		File dir = Files.createTempDirectory("catastrophe").toFile();
		Sketch s = Sketch.start("--sketch-path=" + dir);
		catastrophe app = s.app;
		s.key(KeyEvent.PRESS, 'n', 'N');
		s.key(KeyEvent.RELEASE, 'n', 'N');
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
}
