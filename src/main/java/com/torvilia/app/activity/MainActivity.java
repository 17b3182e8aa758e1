/*
 * Hosts the app's fragments in R.id.main, starting with the thermostat list when Splash has loaded
 * data and there is a login or demo mode, and the Welcome screen otherwise. It starts
 * notifications while visible with loaded data and stops them on stop. If the static login is
 * empty but preferences still hold one, it hands control back to Splash so the data is loaded
 * again.
 */
package com.torvilia.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;

import com.torvilia.app.Config;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHNotification;
import com.torvilia.app.R;
import com.torvilia.app.fragment.Thermostats;
import com.torvilia.app.fragment.Welcome;

public class MainActivity extends FragmentActivity {
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        NHFragment fragment = null;
        // Both conditions are needed: a loaded parser alone is not enough without a login, unless
        // demo mode is on.
        if (Splash.thermostatParser != null && (!"".equals(Config.LOGIN) || Config.demoMode)) {
            fragment = new Thermostats();
        } else {
            fragment = new Welcome();
        }

        // The first fragment is not added to the back stack, so back from it goes to the
        // activity's default handling.
        switchToFragment(fragment, false);

        // The save path is built from the app's private files directory with a trailing slash, so
        // callers can append file names directly.
        Config.SAVE_LOCATION = getFilesDir().toString() + "/";
    }

    private void switchToFragment(Fragment fragment, boolean addToBackstack) {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main, fragment);
        if (addToBackstack)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        // Read on each resume so a change to the system clock format is picked up when the user
        // returns.
        Config.is24HourFormat = DateFormat.is24HourFormat(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Splash.thermostatParser != null) {
            NHNotification.Start();
        } else if ("".equals(Config.LOGIN) && !"".equals(getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE).getString(Config.PREFERENCES_LOGIN, ""))) {
            Intent i = new Intent(this, Splash.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        NHNotification.Stop();
    }

    @Override
    public void onBackPressed() {
        // Fragments get the back press first, and the default handling runs only when
        // doOnBackPressed returns false.
        if (!NHFragment.doOnBackPressed()) {
            super.onBackPressed();
        }
    }
}
