/*
 * Two start paths are checked under Robolectric. The first goes through Phone.start, which resets
 * the app's statics and locale, runs Splash, and follows the intent it starts into MainActivity;
 * with no login stored, the Welcome screen must be showing. The second drives a Splash's lifecycle
 * by hand and checks that it starts nothing while stopped and starts MainActivity once it is
 * restarted and resumed.
 */
package com.torvilia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;

import com.torvilia.app.activity.MainActivity;
import com.torvilia.app.activity.Splash;
import com.torvilia.app.fragment.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import velrolor.views.IDEditText;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void withNothingStoredTheAppOpensWelcome() {
		MainActivity main = Phone.start();

		// R.id.main is the container that Phone.current also reads, so this is the fragment the
		// user sees first.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main) instanceof Welcome);
		IDEditText email = (IDEditText) main.findViewById(R.id.welcome_email);
		assertTrue(email.isShown());
		assertTrue(main.findViewById(R.id.welcome_password).isShown());
		// A typeface other than the platform default shows that a custom font was applied to the
		// field.
		assertNotEquals(Typeface.DEFAULT, email.getTypeface());
		// Phone.texts skips views that are not shown, so these labels must be visible and not just
		// present; containsAll ignores order and any other texts.
		assertTrue(Phone.texts(main).containsAll(java.util.Arrays.asList("Log in", "Demo mode")));
		assertEquals(View.GONE, main.findViewById(R.id.overlay).getVisibility());
	}

	@Test
	public void aSplashSentToTheBackgroundOpensMainActivityWhenItComesBack() {
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		// A full second of looper time passes while the activity is stopped, so a start that was
		// only delayed would already be queued by the null check.
		splash.pause().stop();
		Phone.idle(1000);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		splash.restart().resume();
		// The looper is not idled after resume, so the start has to happen within restart() and
		// resume().
		assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
