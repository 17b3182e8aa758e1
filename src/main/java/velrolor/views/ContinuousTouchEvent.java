package velrolor.views;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for press-and-hold controls. A press calls onMove with the touch point, then
 * onDown; onMove follows the finger; onAction repeats while the finger is held, first after
 * firstDelay ms and then every repeat ms; onUp comes on release. With actionAfterRelease,
 * onAction runs once more firstDelay ms after release, unless a new press or CancelAction comes
 * first.
 */
public abstract class ContinuousTouchEvent implements View.OnTouchListener {
	private final int firstDelay, repeat;
	private final boolean actionAfterRelease;
	/**
	 * Bound to the main looper, so onAction always runs on the UI thread, like the touch
	 * callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean pressed = false;
	private View view;

	private final Runnable repeatAction = new Runnable() {
		public void run() {
			// If the press ended without this run being removed, the check stops the chain.
			if (pressed) {
				onAction(view);
				// Each run schedules the next one. With firstDelay 500 and repeat 100, onAction
				// runs at 500, 600, 700 ms and so on while the finger is held.
				handler.postDelayed(this, repeat);
			}
		}
	};

	/**
	 * Runs once; only a new press or CancelAction drops it.
	 */
	private final Runnable releaseAction = new Runnable() {
		public void run() {
			onAction(view);
		}
	};

	public ContinuousTouchEvent(int firstDelay, int repeat) {
		this(firstDelay, repeat, false);
	}

	public ContinuousTouchEvent(int firstDelay, int repeat, boolean actionAfterRelease) {
		this.firstDelay = firstDelay;
		this.repeat = repeat;
		this.actionAfterRelease = actionAfterRelease;
	}

	public abstract void onUp(View view);
	public abstract void onDown(View view);
	public abstract void onAction(View view);
	public abstract void onMove(View view, float x, float y);

	public boolean isPressed() {
		return pressed;
	}

	/** Drops the pending repeat and the pending after-release action. */
	public void CancelAction() {
		handler.removeCallbacks(repeatAction);
		handler.removeCallbacks(releaseAction);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The runnables act on the last view touched, not on the view they were posted for.
		view = v;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new press drops a pending after-release action and any leftover repeat, so only
			// one repeat chain runs at a time.
			CancelAction();
			pressed = true;
			// onMove comes first, so onDown can already use the touch point.
			onMove(v, event.getX(), event.getY());
			onDown(v);
			handler.postDelayed(repeatAction, firstDelay);
			break;
		case MotionEvent.ACTION_MOVE:
			onMove(v, event.getX(), event.getY());
			break;
		// A cancelled gesture, such as one taken over by a parent view, ends the press like a
		// lift.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			CancelAction();
			onUp(v);
			if (actionAfterRelease)
				handler.postDelayed(releaseAction, firstDelay);
			break;
		}
		// Every event is consumed. The view must take ACTION_DOWN to get the MOVE and UP events
		// that follow.
		return true;
	}
}
