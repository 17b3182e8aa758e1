package com.torvilia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilia.app.activity.MainActivity;
import com.torvilia.app.activity.Splash;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import velrolor.datafetch.IDAsyncDataFetcherQueue;

/** Does the phone's part for the tests and the launcher: starts the app and reads its screen. */
public class Phone {
	/** Starts Splash as the launcher does and follows the activity it starts to MainActivity. */
	public static MainActivity start() {
		// On a phone the UI thread is named "main", which NHFragment.UpdateCurrentFragment reads.
		Thread.currentThread().setName("main");
		// The poller from an earlier start is stopped before the statics are cleared, so no thread
		// of the old run is still going while they are reset.
		stopPoller();
		freshProcess();
		// These statics outlive an activity inside one JVM, so each start sets them back to how a
		// new process finds them.
		NHFragment.currentFragment = null;
		Splash.thermostatParser = null;
		Config.demoMode = false;
		Config.LANGUAGE = "";
		// A new start is a new process, in the phone's own language.
		Locale.setDefault(Locale.US);
		// Locale.setDefault does not change the resources' configuration, so the app's strings are
		// switched to US here as well.
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Configuration config = res.getConfiguration();
		config.setLocale(Locale.US);
		res.updateConfiguration(config, res.getDisplayMetrics());
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = null;
		// Polls up to 100 rounds of idle(100), about ten seconds of real and looper time, until
		// Splash has started its next activity.
		for (int i = 0; i < 100 && next == null; i++) {
			idle(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null)
			throw new IllegalStateException("Splash started nothing");
		return follow(splash, next);
	}

	/** Clears the app's statics that a new process starts without: the fetch queue and caches. */
	public static void freshProcess() {
		// Set by field name through reflection: renaming either field breaks this only when the
		// test runs.
		ReflectionHelpers.setStaticField(IDAsyncDataFetcherQueue.class, "asyncDataFetcher", null);
		ReflectionHelpers.setStaticField(NHHelper.class, "dataController", null);
		EnergyUsageData.day = EnergyUsageData.week = EnergyUsageData.year = null;
		EnergyUsageData.lastSerial = null;
		EnergyUsageData.working.clear();
		NHHelper.energyuse.clear();
		NHHelper.fetching.clear();
	}

	/** Runs the main looper until done says so, for at most five seconds. */
	public static void idleUntil(java.util.function.BooleanSupplier done) {
		// 250 rounds of idle(20) make the five seconds. done is checked before each round, so a
		// condition that is already true returns without idling.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
			idle(20);
	}

	/** Stops the notification poller and waits until its thread has ended. */
	public static void stopPoller() {
		// The interrupt wakes the thread if it is blocked. join gives up after five seconds, and
		// runningThread is cleared even if the thread is still alive by then.
		NHNotification.Stop();
		Thread poller = NHNotification.runningThread;
		if (poller != null) {
			poller.interrupt();
			try { poller.join(5000); } catch (InterruptedException e) { }
		}
		NHNotification.runningThread = null;
	}

	/** Keeps a login in the app's preferences, as the phone does between starts. */
	public static void storeLogin(String login, String password, String sessionId) {
		// commit writes synchronously, so the values are stored before the next start reads them.
		// Mode 0 is MODE_PRIVATE.
		RuntimeEnvironment.getApplication().getSharedPreferences("Torvilia", 0).edit()
				.putString("nh_login", login).putString("nh_password", password).putString("nh_session_id", sessionId).commit();
	}

	/** Opens the activity that from started, as the phone does. */
	public static MainActivity follow(Activity from) {
		// getNextStartedActivity takes the intent off the queue, so a second call sees the one
		// started after it.
		return follow(from, shadowOf(from).getNextStartedActivity());
	}

	private static MainActivity follow(Activity from, Intent next) {
		// setup runs the activity through create, start and resume. The idle after it lets the
		// work MainActivity posted run.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idle(300);
		return main;
	}

	public static Fragment current(FragmentActivity activity) {
		// The fragment in the R.id.main container, or null if none is there.
		return activity.getSupportFragmentManager().findFragmentById(R.id.main);
	}

	public static String text(Activity activity, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if no
		// view has the id.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// The idle lets work posted by the click run before the caller reads the screen.
		idle(200);
	}

	/** Taps the row of the list whose title is the given text. */
	public static void clickRow(Activity activity, int listId, String title) {
		ListView list = (ListView) activity.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh, with no recycled view, so rows that are scrolled off screen
			// are found too.
			View row = list.getAdapter().getView(i, null, list);
			TextView tv = (TextView) row.findViewById(R.id.list_entry_title);
			if (tv != null && title.equals(tv.getText().toString())) {
				// The row's position also serves as its id.
				list.performItemClick(row, i, i);
				idle(200);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** From the Thermostats list: the room's thermostat, its settings, then one of those. */
	public static void openSetting(Activity activity, String room, int settingId) {
		clickRow(activity, R.id.thermostats_list, room);
		click(activity, R.id.fragment_thermostat_settings);
		click(activity, settingId);
	}

	/** A short press on the upper or the lower half of a view. */
	public static void press(View view, boolean upperHalf) {
		// 1 and height - 1 keep the touch inside the view. For a view 100 pixels tall, y is 1 or
		// 99.
		float y = upperHalf ? 1 : view.getHeight() - 1;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		idle(50);
	}

	/** Lets the main looper and its clock run along with the real clock for about ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// Looper time moves 20 ms for every 20 ms of sleep, so delayed handlers and background
			// threads advance together. It always runs at least one round, even for 0 ms. An
			// interrupt ends the wait early.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
	}

	/** The texts of the shown TextViews, hints of empty fields in brackets. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// isShown is false when this view or any ancestor is not visible, so a hidden group skips
		// its whole subtree.
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// Text comes first. A hint is listed only for an EditText that is empty.
			if (tv.getText().length() > 0)
				out.add(tv.getText().toString());
			else if (v instanceof EditText && tv.getHint() != null)
				out.add("[" + tv.getHint() + "]");
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	public static void screenshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view has not been laid out and its width or height is
		// 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
