/*
 * Shows the settings screen. The language row opens the Language fragment, the version label shows
 * Config.appVersion, and the logout row either leaves demo mode or clears the stored login and
 * then restarts MainActivity. A two-sided switch chooses between Celsius and Fahrenheit. The field
 * on mirrors whether Config.SCALE is Fahrenheit: Initiate sets it before setupSwitch draws the
 * switch, and each tap flips it, redraws the switch, updates Config.SCALE and saves the scale's
 * enum name in preferences.
 */
package com.torvilia.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilia.app.Config;
import com.torvilia.app.NHFragment;
import com.torvilia.app.R;
import com.torvilia.app.activity.MainActivity;
import com.torvilia.app.activity.Splash;

public class Settings extends NHFragment {
    @Override
    protected int getLayout() {
        return R.layout.fragment_settings;
    }

    public void Initiate() {
        if (Splash.thermostatParser == null) {
            return;
        }
        setupTopbar(R.string.settings, true);

        // This must be set before setupSwitch runs, because setScaleSwitchOnOff reads on to choose
        // the highlighted side.
        on = Config.SCALE == Config.Scale.FAHRENHEIT;

        RelativeLayout rlLanguage = (RelativeLayout) getView().findViewById(R.id.settings_language_layout);
        rlLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToFragment(new Language());
            }
        });
        LinearLayout llLogout = (LinearLayout) getView().findViewById(R.id.settings_log_out_layout);
        llLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving demo mode keeps the stored login. A real logout clears the parser and
                // the saved login, password and session, both in Config and in the "Torvilia"
                // preferences.
                if (Config.demoMode) {
                    Config.demoMode = false;
                } else {
                    Splash.thermostatParser = null;
                    SharedPreferences prefs = getActivity().getSharedPreferences(
                            Config.PREFERENCES, Activity.MODE_PRIVATE);
                    Config.LOGIN = "";
                    Config.PASSWORD = "";
                    Config.SESSION_ID = "";
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(Config.PREFERENCES_LOGIN, Config.LOGIN);
                    edit.putString(Config.PREFERENCES_PASSWORD, Config.PASSWORD);
                    edit.putString(Config.PREFERENCES_SESSION_ID, Config.SESSION_ID);
                    // commit writes synchronously, so the emptied values are saved before
                    // MainActivity starts.
                    edit.commit();
                }
                // A fresh MainActivity is started and this activity is finished, so Back cannot
                // return to the settings screen.
                Intent i = new Intent(getActivity(), MainActivity.class);
                getActivity().startActivity(i);
                getActivity().finish();
            }
        });

        TextView tvVersion = (TextView) getView().findViewById(R.id.settings_version);
        tvVersion.setText(Config.appVersion);




        setupSwitch();
    }

    /**
     * True when the scale is Fahrenheit. It drives which half of the switch is highlighted.
     */
    boolean on;

    public void Update(String serial) {

    }

    private void setupSwitch() {
        setScaleSwitchOnOff();
        LinearLayout switchTemp = (LinearLayout) getView().findViewById(R.id.switch_temp);
        switchTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap flips the flag and redraws first, then updates the global scale and
                // saves it by enum name under PREFERENCES_SCALE.
                on = !on;
                setScaleSwitchOnOff();
                Config.SCALE = (on)?Config.Scale.FAHRENHEIT:Config.Scale.CELSIUS;
                getActivity().getSharedPreferences(Config.PREFERENCES, Activity.MODE_PRIVATE).edit()
                        .putString(Config.PREFERENCES_SCALE, Config.SCALE.name()).commit();
            }
        });
    }

    private void setScaleSwitchOnOff() {
        TextView rtvSwitchLeft = (TextView) getView().findViewById(R.id.switch_left);
        TextView rtvSwitchRight = (TextView) getView().findViewById(R.id.switch_right);
        // When on is true, the left half gets the "on" background and black text and the right
        // half is shown as off. Otherwise the two halves are reversed.
        if (on) {
            rtvSwitchLeft.setTextColor(getActivity().getResources().getColor(R.color.nh_black));
            rtvSwitchRight.setTextColor(getActivity().getResources().getColor(R.color.nh_white));

            rtvSwitchLeft.setBackgroundResource(R.drawable.switch_left_on);
            rtvSwitchRight.setBackgroundResource(R.drawable.switch_right_off);
        } else {
            rtvSwitchLeft.setTextColor(getActivity().getResources().getColor(R.color.nh_white));
            rtvSwitchRight.setTextColor(getActivity().getResources().getColor(R.color.nh_black));

            rtvSwitchLeft.setBackgroundResource(R.drawable.switch_left_off);
            rtvSwitchRight.setBackgroundResource(R.drawable.switch_right_on);
        }
    }
}
