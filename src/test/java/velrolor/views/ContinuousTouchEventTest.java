/*
 * Drives a ContinuousTouchEvent listener directly with MotionEvents and advances the main looper's
 * clock by hand, recording each callback in calls. The listener is built with 1000, 200 and a
 * flag. The traces show the first action 1000 ms after the press and repeats every 200 ms while
 * the finger is held; with the flag set, one action follows the release instead.
 */
package velrolor.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContinuousTouchEventTest {
	final List<String> calls = new ArrayList<String>();
	final View view = new View(RuntimeEnvironment.getApplication());

	ContinuousTouchEvent listener(boolean afterRelease) {
		return new ContinuousTouchEvent(1000, 200, afterRelease) {
			public void onUp(View v) { calls.add("up"); }
			public void onDown(View v) { calls.add("down"); }
			// isPressed separates actions fired while held from the one fired after release.
			public void onAction(View v) { calls.add(isPressed() ? "action" : "released action"); }
			public void onMove(View v, float x, float y) { calls.add("move " + (int) y); }
		};
	}

	void touch(ContinuousTouchEvent listener, int action, float y) {
		// x is always 5; only y varies, and onMove records it.
		listener.onTouch(view, MotionEvent.obtain(0, 0, action, 5, y, 0));
	}

	void wait(int ms) {
		// Only the looper's clock moves, so the timings are exact and take no real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void pressMovesThenRepeatsWhileHeldAndStopsOnRelease() {
		ContinuousTouchEvent listener = listener(false);
		touch(listener, MotionEvent.ACTION_DOWN, 10);
		wait(999);
		// At 999 ms after the press, no action has fired yet; the press reports a move before
		// down.
		assertEquals(Arrays.asList("move 10", "down"), calls);
		wait(1);
		wait(400);
		touch(listener, MotionEvent.ACTION_MOVE, 30);
		touch(listener, MotionEvent.ACTION_UP, 30);
		wait(5000);
		// The action fires at 1000 ms, then at 1200 and 1400 ms within the next 400, for three in
		// all; nothing repeats after up, even over 5000 ms.
		assertEquals(Arrays.asList("move 10", "down", "action", "action", "action", "move 30", "up"), calls);
	}

	@Test
	public void actionAfterReleaseRunsOnceUnlessCancelledOrPressedAgain() {
		ContinuousTouchEvent listener = listener(true);
		touch(listener, MotionEvent.ACTION_DOWN, 10);
		touch(listener, MotionEvent.ACTION_UP, 10);
		wait(5000);
		// With the flag set, a quick press and release gives exactly one released action and no
		// repeats.
		assertEquals(Arrays.asList("move 10", "down", "up", "released action"), calls);

		calls.clear();
		touch(listener, MotionEvent.ACTION_DOWN, 10);
		touch(listener, MotionEvent.ACTION_UP, 10);
		// Cancelling after release drops the pending released action.
		listener.CancelAction();
		wait(5000);
		touch(listener, MotionEvent.ACTION_DOWN, 10);
		touch(listener, MotionEvent.ACTION_UP, 10);
		wait(500);
		touch(listener, MotionEvent.ACTION_DOWN, 10);
		wait(900);
		// The third press lasts 900 ms, under the 1000 ms first delay, so it fires nothing, and
		// the released action from the second release never appears.
		assertEquals(Arrays.asList("move 10", "down", "up", "move 10", "down", "up", "move 10", "down"), calls);
	}
}
