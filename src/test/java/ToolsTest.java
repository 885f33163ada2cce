/*
 * Uses the tools with mouse input on level 1 and in DRAW & TEST, then checks node positions,
 * spring counts and the colours of drawn pixels. Most tests start through play, which enters level
 * 1 and lets 20 frames pass so the bridge settles. Node positions are read with at on the sketch
 * thread. They are then turned into window coordinates with Sketch.screenX and screenY, so that
 * clicks land on the drawn nodes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

/** The tools of PLAY and DRAW&TEST on level 1, a Pratt bridge, used with the mouse. */
class ToolsTest {

	// level 1: bottom chord nodes 0 to 6 at file x 350 to 950, top chord nodes 7 to 11
	static final int B1 = 1, T2 = 8, T3 = 9;

	Sketch play() {
		Sketch s = Sketch.start();
		s.control(0);
		s.frames(20);
		return s;
	}

	/**
	 * x and y are copied in one read between frames, so the pair comes from a single frame.
	 */
	float[] at(Sketch s, int node) {
		return s.read(() -> {
			catastrophe.Vector3D p = s.app.physics.getParticle(node).position();
			return new float[] { p.x(), p.y() };
		});
	}

	/**
	 * Gives the spread between the largest and smallest channel of an RGB colour: 0 for greys, up
	 * to 255 for pure colours. For example, 0xFF0000 gives 255 - 0 = 255.
	 */
	int saturation(int rgb) {
		int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
		return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
	}

	@Test
	void forcesColourBarsByStressWithReactionsAndLegend() {
		Sketch s = play();
		catastrophe app = s.app;
		float[] a = at(s, T2), b = at(s, T3), support = at(s, 0);
		// This is the screen point halfway along the top chord bar between T2 and T3.
		int x = Math.round(s.screenX((a[0] + b[0]) / 2)), y = Math.round(s.screenY(a[1]));
		int legendX = (int) app.legendPosition.x + 3, legendY = (int) app.legendPosition.y + 5;
		// Without the forces view the bar is near grey. The legend pixel is -1, which is opaque
		// white, 0xFFFFFFFF.
		assertTrue(saturation(s.read(() -> app.get(x, y))) < 30);
		assertEquals(-1, (int) s.read(() -> app.get(legendX, legendY)));
		// a point on the vertical reaction arrow of the left support
		float arrow = support[1] - 0.6f * s.read(() -> app.physics.getParticle(0).netForce.y()) / app.sf;
		int arrowX = Math.round(s.screenX(support[0])), arrowY = Math.round(s.screenY(arrow));
		// The sampled point must lie more than 4 units from the support, so that it falls on the
		// arrow and not on the node.
		assertTrue(Math.abs(arrow - support[1]) > 4);
		assertEquals(-1, (int) s.read(() -> app.get(arrowX, arrowY)));

		// Row 4 turns on the forces view: the bar and the legend take saturated colours, and the
		// arrow pixel turns dark in its blue channel.
		s.control(4);
		s.frames(3);
		assertTrue(saturation(s.read(() -> app.get(x, y))) > 100);
		assertTrue(saturation(s.read(() -> app.get(legendX, legendY))) > 100);
		assertTrue((s.read(() -> app.get(arrowX, arrowY)) & 255) < 100);
		s.stop();
	}

	@Test
	void pushMovesTheNodesUnderTheDiscAway() {
		Sketch s = play();
		// Row 2 selects push.
		s.control(2);
		float[] before = at(s, T3);
		// The press starts 40 units left of T3 and moves 20 toward it while still pressed, so the
		// disc comes up against T3.
		s.pressAndDrag(s.screenX(before[0] - 40), s.screenY(before[1]), s.screenX(before[0] - 20),
				s.screenY(before[1]), PApplet.LEFT);
		s.frames(3);
		float[] pushed = at(s, T3);
		assertTrue(pushed[0] > before[0] + 0.02f, before[0] + " -> " + pushed[0]);
		// The release is posted only after the pushed position has been read.
		s.mouse(MouseEvent.RELEASE, s.screenX(before[0] - 20), s.screenY(before[1]), PApplet.LEFT);
		s.stop();
	}

	@Test
	void pullDrawsAPressedNodeTowardTheMouseAndNothingElse() {
		Sketch s = play();
		catastrophe app = s.app;
		// Row 3 selects pull.
		s.control(3);
		float[] before = at(s, T3);
		// held still, so that the left button does not zoom
		s.pressAndDrag(s.screenX(before[0]), s.screenY(before[1] - 150), s.screenX(before[0]),
				s.screenY(before[1] - 150), PApplet.LEFT);
		// The press is 150 units above T3, where there is no node, so no force is applied and T3
		// keeps its y.
		assertFalse(app.applyForce);
		assertEquals(before[1], at(s, T3)[1], 0.01f);
		s.mouse(MouseEvent.RELEASE, s.screenX(before[0]), s.screenY(before[1] - 150), PApplet.LEFT);
		s.frames(2);

		// This press is on T3, dragged 100 units up, so the pull draws T3 to a smaller y.
		s.pressAndDrag(s.screenX(before[0]), s.screenY(before[1]), s.screenX(before[0]),
				s.screenY(before[1] - 100), PApplet.LEFT);
		s.frames(3);
		assertTrue(app.applyForce);
		float[] pulled = at(s, T3);
		assertTrue(pulled[1] < before[1] - 0.02f, before[1] + " -> " + pulled[1]);
		s.mouse(MouseEvent.RELEASE, s.screenX(before[0]), s.screenY(before[1] - 100), PApplet.LEFT);
		s.frames(2);
		// Releasing the button ends the force.
		assertFalse(app.applyForce);
		s.stop();
	}

	@Test
	void addBarsJoinsTwoDifferentNodesOnly() {
		Sketch s = play();
		catastrophe app = s.app;
		// In PLAY, row 0 selects the tool that adds bars.
		s.control(0);
		int bars = app.physics.numberOfSprings();
		float[] b1 = at(s, B1), t2 = at(s, T2);
		s.drag(s.screenX(b1[0]), s.screenY(b1[1]), s.screenX(t2[0]), s.screenY(t2[1]), PApplet.LEFT);
		assertEquals(bars + 1, app.physics.numberOfSprings());
		float rest = s.read(() -> app.physics.getSpring(bars).restLength());
		// B1 and T2 lie 100 apart in x and 150 apart in y, so the new bar's rest length is
		// hypot(100, 150), about 180.3.
		assertEquals(Math.hypot(100, 150), rest, 1);

		// A click on B1 alone, then a drag from B1 to empty space, joins no two different nodes,
		// so no bar is added.
		s.click(s.screenX(b1[0]), s.screenY(b1[1]), PApplet.LEFT);
		s.drag(s.screenX(b1[0]), s.screenY(b1[1]), s.screenX(b1[0] + 50), s.screenY(b1[1] - 60), PApplet.LEFT);
		assertEquals(bars + 1, app.physics.numberOfSprings());
		s.stop();
	}

	@Test
	void drawAndTestBuildsFixesAndDeletesNodes() {
		Sketch s = Sketch.start();
		catastrophe app = s.app;
		s.control(-1);
		s.frames(3);
		s.control(0);
		s.clickModel(700, 600, PApplet.LEFT);
		// The click at (803, 497) snaps to the grid point (800, 500), as the asserts on node 1
		// show.
		s.clickModel(803, 497, PApplet.LEFT);
		s.clickModel(900, 600, PApplet.LEFT);
		assertEquals(3, app.physics.numberOfParticles());
		assertEquals(800, at(s, 1)[0]);
		assertEquals(500, at(s, 1)[1]);

		// Here row 2 draws bars. Each drag from node to node adds one, and the three drags close a
		// triangle.
		s.control(2);
		s.drag(s.screenX(700), s.screenY(600), s.screenX(800), s.screenY(500), PApplet.LEFT);
		s.drag(s.screenX(800), s.screenY(500), s.screenX(900), s.screenY(600), PApplet.LEFT);
		s.drag(s.screenX(900), s.screenY(600), s.screenX(700), s.screenY(600), PApplet.LEFT);
		assertEquals(3, app.physics.numberOfSprings());

		// Row 1 fixes nodes: a left click within five units fixes the nearest node, and a right
		// click frees it.
		s.control(1);
		s.clickModel(705, 600, PApplet.LEFT);
		s.clickModel(895, 600, PApplet.LEFT);
		s.clickModel(800, 505, PApplet.LEFT);
		assertTrue(app.physics.getParticle(1).isFixed());
		s.clickModel(800, 505, PApplet.RIGHT);
		assertTrue(app.physics.getParticle(0).isFixed() && app.physics.getParticle(2).isFixed());
		assertTrue(app.physics.getParticle(1).isFree());

		// Row -1 turns the simulation on. After 30 frames the triangle on its two fixed supports
		// stays within one unit of y 500.
		s.control(-1);
		s.frames(30);
		assertEquals(1f, app.t1.value());
		assertEquals(500, at(s, 1)[1], 1);
		assertFalse(app.broken);

		s.control(0);
		// A right click on empty space at (800, 300) deletes nothing. One near node 1 deletes that
		// node and its two bars, which leaves one bar.
		s.clickModel(800, 300, PApplet.RIGHT);
		assertEquals(3, app.physics.numberOfParticles());
		s.clickModel(790, 510, PApplet.RIGHT);
		s.frames(2);
		assertEquals(2, app.physics.numberOfParticles());
		assertEquals(1, app.physics.numberOfSprings());
		s.stop();
	}

	@Test
	void enterAndResetModelBringTheLevelBackWhole() {
		Sketch s = play();
		catastrophe app = s.app;
		int bars = s.lines("EDOF1.csv");
		s.control(1);
		s.clickBar(18);
		assertEquals(bars - 1, app.physics.numberOfSprings());
		// Enter reloads the level: the cut bar comes back, and node 0 sits at file x 350 shifted
		// so that file x 650 lands at 0.52 of the width.
		s.type('\n', '\n');
		assertEquals(bars, app.physics.numberOfSprings());
		assertEquals(350 - 650 + app.width * 0.52f, at(s, 0)[0], 0.01f);

		s.control(1);
		s.clickBar(18);
		assertEquals(bars - 1, app.physics.numberOfSprings());
		// Row 6 resets the model and has the same effect as Enter.
		s.control(6);
		assertEquals(bars, app.physics.numberOfSprings());

		// After INTRO and then DRAW & TEST, Enter clears the node that was drawn.
		s.lowerControl(1);
		s.control(-1);
		s.frames(3);
		s.control(0);
		s.clickModel(700, 600, PApplet.LEFT);
		assertEquals(1, app.physics.numberOfParticles());
		s.type('\n', '\n');
		assertEquals(0, app.physics.numberOfParticles());
		s.stop();
	}
}
