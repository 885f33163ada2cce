import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import controlP5.Textlabel;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the real sketch in a window, waits for its frames, posts input to it so that the input
 * is handled on the sketch's own thread, and reads its state there between two frames.
 */
public class Sketch {

	final catastrophe app = new catastrophe();
	final ConcurrentLinkedQueue<Runnable> reads = new ConcurrentLinkedQueue<Runnable>();

	static Sketch start(String... args) {
		Sketch sketch = new Sketch();
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "catastrophe";
		PApplet.runSketch(all, sketch.app);
		sketch.frames(5);
		sketch.app.registerMethod("post", sketch);
		sketch.frames(2);
		return sketch;
	}

	/** Called by the sketch after each frame. */
	public void post() {
		for (Runnable r; (r = reads.poll()) != null;) {
			r.run();
		}
	}

	<T> T read(Callable<T> what) {
		FutureTask<T> task = new FutureTask<T>(what);
		reads.add(task);
		try {
			return task.get(60, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void stop() {
		read(() -> {
			app.dispose();
			return null;
		});
		app.frame.dispose();
	}

	/** Waits until the sketch has drawn n more frames. */
	void frames(int n) {
		long end = System.currentTimeMillis() + 60000;
		int target = app.frameCount + n;
		while (app.frameCount < target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the sketch stopped drawing at frame " + app.frameCount);
			}
			pause(5);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	void mouse(int action, float x, float y, int button) {
		app.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, Math.round(x),
				Math.round(y), button, 1));
	}

	/** Moves to a point, presses, holds for two frames and releases there. */
	void click(float x, float y, int button) {
		mouse(MouseEvent.MOVE, x, y, 0);
		frames(2);
		mouse(MouseEvent.PRESS, x, y, button);
		frames(2);
		mouse(MouseEvent.RELEASE, x, y, button);
		frames(2);
	}

	/** Presses at one point and drags to another in ten steps, a frame each, still pressed. */
	void pressAndDrag(float x0, float y0, float x1, float y1, int button) {
		mouse(MouseEvent.MOVE, x0, y0, 0);
		frames(2);
		mouse(MouseEvent.PRESS, x0, y0, button);
		frames(2);
		for (int i = 1; i <= 10; i++) {
			mouse(MouseEvent.DRAG, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, button);
			frames(1);
		}
	}

	void drag(float x0, float y0, float x1, float y1, int button) {
		pressAndDrag(x0, y0, x1, y1, button);
		mouse(MouseEvent.RELEASE, x1, y1, button);
		frames(2);
	}

	void key(int action, char key, int keyCode) {
		app.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
	}

	/** Presses a key, holds it for two frames and lets it go. */
	void type(char key, int keyCode) {
		key(KeyEvent.PRESS, key, keyCode);
		frames(2);
		key(KeyEvent.RELEASE, key, keyCode);
		frames(2);
	}

	/** Clicks the control in the right-hand column, row rows of dy below the first toggle. */
	void control(float row) {
		click(app.firstTogglePosition.x + 10, app.firstTogglePosition.y + row * app.dy + 10, PApplet.LEFT);
	}

	/** Clicks the control in the lower right-hand column (NEXT, INTRO). */
	void lowerControl(float row) {
		click(app.secondTogglePosition.x + 10, app.secondTogglePosition.y + row * app.dy + 10, PApplet.LEFT);
	}

	/** Where a model point is drawn in the sketch's starting view. */
	float screenX(float x) {
		return app.width / 2f + (float) app.defaultZoomScale * (x - app.width / 2f);
	}

	float screenY(float y) {
		return app.height / 2f + app.defaultPanY + (float) app.defaultZoomScale * (y - app.height / 2f);
	}

	/** Clicks a model point in the starting view. */
	void clickModel(float x, float y, int button) {
		click(screenX(x), screenY(y), button);
	}

	/** Clicks the middle of a bar of the loaded level, where it is now. */
	void clickBar(int bar) {
		float[] middle = read(() -> {
			catastrophe.Particle a = app.physics.getParticle(app.edof[bar][1]);
			catastrophe.Particle b = app.physics.getParticle(app.edof[bar][2]);
			return new float[] { (a.position().x() + b.position().x()) / 2, (a.position().y() + b.position().y()) / 2 };
		});
		clickModel(middle[0], middle[1], PApplet.LEFT);
	}

	/** What a text label shows. */
	String text(Textlabel label) {
		try {
			Field text = Textlabel.class.getDeclaredField("text");
			text.setAccessible(true);
			return read(() -> (String) text.get(label));
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	int lines(String file) {
		return app.loadStrings(file).length;
	}
}
