package com.torvilia.app;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the phone launcher's part in Robolectric. It opens the app, lets it run a few
 * seconds, prints the texts on the screen and saves a picture of it as target/screen.png. The
 * app calls the service at -Dtorvilia.server (the stand-in in stubs/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		// -Dtorvilia.login and -Dtorvilia.password: a login the phone has kept from an earlier start.
		if (System.getProperty("torvilia.login") != null)
			Phone.storeLogin(System.getProperty("torvilia.login"), System.getProperty("torvilia.password", ""), "");
		Activity main = Phone.start();
		Phone.idle(3000);
		System.out.println("=== screen ===");
		for (String text : Phone.texts(main))
			System.out.println(text);
		File png = new File("target/screen.png");
		Phone.screenshot(main, png);
		System.out.println("=== picture: " + png.getAbsolutePath());
		Phone.stopPoller();
	}
}
