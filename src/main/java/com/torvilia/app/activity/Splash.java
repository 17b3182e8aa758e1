/*
 * Shows a splash screen while it loads settings from preferences and reaches the server, then
 * opens MainActivity. MainActivity starts only after two things are both true: a 500 ms timer has
 * fired and the data step has finished, whether it succeeded or not. A saved session ID is tried
 * first by fetching thermostats; if that fails, the session is cleared and the app logs in with
 * the saved login and password. Without saved credentials the data step ends at once. The timer
 * thread, the fetch callbacks and onStart all call startMainActivity, which is synchronized and
 * clears both flags, so MainActivity is launched once.
 */
package com.torvilia.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.torvilia.app.Config;
import com.torvilia.app.NHDataFetcherHandler;
import com.torvilia.app.NHHelper;
import com.torvilia.app.R;

import velrolor.datafetch.IDDataPersister;
import velrolor.helpers.Helpers;
import velrolor.helpers.LoadAndSaveFile;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import json.DataFetcher;
import json.NHAuthenticateGet.NHAuthenticateGetParser;
import json.NHThermostatsGet.NHThermostatsGetParser;

public class Splash extends Activity {

    /**
     * Static, so MainActivity can read it; it stays null unless the thermostat fetch succeeds, and
     * MainActivity then shows Welcome.
     */
    public static NHThermostatsGetParser thermostatParser;
    private Timer timer = new Timer();
    /**
     * Volatile because the Timer thread writes it while other code reads it.
     */
    private volatile boolean timerExpired = false;
    private volatile boolean dataHasBeenLoaded = false;
    TimerTask timerTask;
    {
        timerTask = new TimerTask() {
            public void run() {
                // Runs on the Timer thread, not the UI thread; its only task, so the thread ends.
                timer.cancel();
                timerExpired = true;
                
                // If the splash is stopped when the timer fires, onStart starts MainActivity.
                if(active)
                    startMainActivity();
                else 
                    Log.d(Config.LOG_TAG, "nonactive startMainActivity");
            }
        };
    }

    public static boolean isTablet(Context ctx) {
        // Masks out the size bits of screenLayout, so both large and extra-large screens count as
        // tablets.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        overridePendingTransition(-1, -1);

        // Scheduled first, so the 500 ms minimum runs alongside the setup and network work.
        timer.schedule(timerTask, 500);

        NHHelper.mContext = getApplicationContext();
        Config.isTablet = isTablet(this);
        if (Config.isTablet) {
            Config.bottomWidth = Helpers.convertDipToPixels(this, 320f);
        }

        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // If the package lookup fails, appVersion keeps its previous value.
            Config.appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        LoadAndSaveFile.init(this.getCacheDir(), getFilesDir());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Config.WIDTH = dm.widthPixels;
        Config.HEIGHT = dm.heightPixels;
 
        IDDataPersister.init(IDDataPersister.IDDataPersisterPath.CACHE, getExternalFilesDir(null), getSharedPreferences(Config.PREFERENCES, Activity.MODE_PRIVATE), getApplicationContext());

        authenticateAndFetchData();
    }

    private void authenticateAndFetchData() {
        SharedPreferences preferences = this.getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE);

        Config.LOGIN = preferences.getString(Config.PREFERENCES_LOGIN, "");
        Config.PASSWORD = preferences.getString(Config.PREFERENCES_PASSWORD, "");
        Config.SESSION_ID = preferences.getString(Config.PREFERENCES_SESSION_ID, "");
        // valueOf needs a stored name that matches a Scale constant; with nothing stored it uses
        // FAHRENHEIT.
        Config.SCALE = Config.Scale.valueOf(preferences.getString(Config.PREFERENCES_SCALE, "FAHRENHEIT"));
        // The language chosen on the Language screen is applied again at every start.
        Config.LANGUAGE = preferences.getString(Config.PREFERENCES_LANGUAGE, "");
        if (Helpers.isSet(Config.LANGUAGE)) {
            // Sets both the JVM default locale and the resources locale, so text from resources
            // appears in the chosen language.
            Locale locale = new Locale(Config.LANGUAGE);
            Locale.setDefault(locale);
            Resources resources = getApplicationContext().getResources();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        Config.is24HourFormat = DateFormat.is24HourFormat(this);

        // Check Session ID
        if (Helpers.isSet(Config.SESSION_ID))
            fetchThermostats(true);
        else if (Helpers.isSet(Config.LOGIN) && Helpers.isSet(Config.PASSWORD))
            authenticate();
        else {
            // With no session and no credentials there is nothing to fetch, and MainActivity will
            // show Welcome once the timer has fired.
            dataHasBeenLoaded = true;
            startMainActivity();
        }
    }

    /**
     * The flag stops login loops: a fetch with a saved session may fall back to login, but the
     * fetch after login passes false and never logs in again.
     */
    private void fetchThermostats(final boolean authenticateIfFetchFails) {
        final NHThermostatsGetParser parser = new NHThermostatsGetParser();
        DataFetcher.NHThermostatsGetFetch(Config.SESSION_ID, parser, NHHelper.getDataController(), new NHDataFetcherHandler() {
            public void Complete(boolean response) {
                if (response) {
                    thermostatParser = parser;
                    dataHasBeenLoaded = true;
                    startMainActivity();
                } else if (authenticateIfFetchFails) {
                    SharedPreferences preferences = Splash.this.getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // The stale session ID is cleared before logging in, so a later start does not
                    // reuse it if the login fails.
                    editor.putString(Config.PREFERENCES_SESSION_ID, "");
                    editor.commit();
                    authenticate();
                } else {
                    dataHasBeenLoaded = true;
                    startMainActivity();
                }
            }
        });
    }

    private void authenticate() {
        final NHAuthenticateGetParser parser = new NHAuthenticateGetParser();
        DataFetcher.NHAuthenticateGetFetch(Config.LOGIN, Config.PASSWORD, parser, NHHelper.getDataController(), new NHDataFetcherHandler() {
            public void Complete(boolean response) {
                // A failed request or a nonzero error code still ends loading, so the app
                // continues without data instead of waiting on the splash.
                if (!response || parser.getNHAuthenticateGet().getErrorCode() != 0) {
                    dataHasBeenLoaded = true;
                    startMainActivity();
                    return;
                }

                try {
                    Config.SESSION_ID = parser.getNHAuthenticateGet().getSessionId();

                    SharedPreferences preferences = Splash.this.getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // The new session is saved so the next start can skip the login and fetch
                    // directly.
                    editor.putString(Config.PREFERENCES_SESSION_ID, Config.SESSION_ID);
                    editor.commit();

                    fetchThermostats(false);
                } catch (Exception ex) {
                    dataHasBeenLoaded = true;
                    startMainActivity();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        overridePendingTransition(-1, -1);
        super.onResume();
    }

    private synchronized void startMainActivity() {
        // Both flags are cleared before launching, so a later call from another thread sees false
        // and does not start a second MainActivity.
        if (timerExpired && dataHasBeenLoaded) {
            timerExpired = false;
            dataHasBeenLoaded = false;
            System.gc();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * True between onStart and onStop; the timer task checks it to avoid launching while the
     * splash is not visible.
     */
    volatile boolean active = false;
    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        // Finishes the launch if the timer fired while the splash was stopped and loading has also
        // ended.
        startMainActivity();
    }
    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }
}
