/*
 * Checks the seven play levels. Each level must load from its files with the right target bar
 * count and stand for forty frames. NEXT and the arrow keys must step through the levels and wrap
 * around, and deleting bars must raise the score until level 1 collapses. Levels are entered with
 * control row 0 and changed through the lower column or with key events.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

class LevelsTest {

	@Test
	void nextGoesThroughSevenLevelsThatStandIntactAndWraps() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		s.control(0);
		s.frames(3);
		Set<String> titles = new HashSet<String>();
		for (int level = 1; level <= 7; level++) {
			assertEquals(level, app.level);
			String[] info = app.loadStrings("info" + level + ".csv");
			titles.add(s.text(app.txt8));
			assertEquals(info[0], s.text(app.txt8));
			int bars = s.lines("EDOF" + level + ".csv");
			int nodes = s.lines("Coord" + level + ".csv");
			int fixed = s.lines("FIX" + level + ".csv");
			assertEquals(bars, app.physics.numberOfSprings());
			// The target is 2 * nodes - 2 * fixed from the level's files, except on levels 3, 5
			// and 7, which have set values. For example, 10 nodes with 2 fixed gives 16.
			int target = level == 3 ? 260 : level == 5 ? 322 : level == 7 ? 350 : 2 * nodes - 2 * fixed;
			assertEquals(target, app.minNumElements);
			// The target must be at least 1 and below the bar count, so that some bars can be
			// removed.
			assertTrue(target >= 1 && target < bars);
			s.frames(40);
			assertFalse(app.broken, "level " + level + " broke");
			assertFalse(app.largeDisplacement, "level " + level + " moved too far");
			// Row 0 of the lower column is NEXT. After level 7 it wraps around to level 1.
			s.lowerControl(0);
			s.frames(3);
		}
		// Seven different titles show that each level shows the text of its own info file.
		assertEquals(7, titles.size());
		assertEquals(1, app.level);
		s.stop();
	}

	@Test
	void arrowKeysChangeLevelWrappingAndResetTheView() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		s.control(0);
		s.frames(3);
		// A left drag zooms, so the view is off its default before the level changes.
		s.drag(700, 500, 700, 400, PApplet.LEFT);
		assertNotEquals(app.defaultZoomScale, app.zoomer.getZoomScale());
		// Arrow keys arrive as coded keys: key is CODED and keyCode names the arrow.
		s.type((char) PApplet.CODED, PApplet.RIGHT);
		assertEquals(2, app.level);
		assertEquals(app.defaultZoomScale, app.zoomer.getZoomScale());
		s.type((char) PApplet.CODED, PApplet.LEFT);
		assertEquals(1, app.level);
		// DOWN from level 1 wraps around to level 7, and UP from level 7 wraps to level 1.
		s.type((char) PApplet.CODED, PApplet.DOWN);
		assertEquals(7, app.level);
		assertEquals(s.lines("EDOF7.csv"), app.physics.numberOfSprings());
		s.type((char) PApplet.CODED, PApplet.UP);
		assertEquals(1, app.level);
		s.stop();
	}

	@Test
	void removingBarsRaisesTheScoreUntilTheBridgeCollapses() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		s.control(0);
		s.frames(10);
		// In PLAY, row 1 turns on item 3 of the radio group, the tool that removes bars.
		s.control(1);
		assertTrue(app.r.getState(3));
		int bars = s.lines("EDOF1.csv");
		// a diagonal of each middle panel, where the other diagonal remains, then the top chord
		// beside the middle: the halves hang from one node of the bottom chord
		int[] cut = { 18, 21, 7 };
		for (int i = 0; i < cut.length; i++) {
			// Each cut removes one spring and adds one to the score. For example, after the second
			// cut the count is bars - 2 and the score is 2.
			s.clickBar(cut[i]);
			assertEquals(bars - i - 1, app.physics.numberOfSprings());
			assertEquals("yourScore=" + (i + 1), s.text(app.txt13));
			if (i < cut.length - 1) {
				// Twenty frames let the bridge settle, and it must still stand before the next
				// cut.
				s.frames(20);
				assertFalse(app.broken);
			}
		}
		// The collapse may take up to 100 frames to show. The loop stops as soon as txt7 reports
		// it.
		for (int i = 0; i < 100 && !"COLLAPSED!!!".equals(s.text(app.txt7)); i++) {
			s.frames(1);
		}
		assertTrue(app.broken);
		assertTrue(app.largeDisplacement);
		assertEquals("COLLAPSED!!!", s.text(app.txt7));
		assertEquals("yourScore=3", s.text(app.txt13));
		s.stop();
	}
}
