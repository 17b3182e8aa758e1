/*
 * Runs the login screen, which offers two ways into the thermostat list. The login button sends
 * the typed email and password for authentication. On error code 0 it stores the credentials and
 * session id in Config and in shared preferences, then fetches thermostats with that session id.
 * The demo button parses the bundled data.json asset instead. Both paths put their parser in
 * Splash.thermostatParser, set Config.demoMode and switch to a Thermostats fragment. The isLoading
 * flag and the overlay view keep a login request from being started twice.
 */
package com.torvilia.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torvilia.app.Config;
import com.torvilia.app.NHDataFetcherHandler;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.R;
import com.torvilia.app.activity.Splash;

import velrolor.helpers.Helpers;

import java.io.IOException;
import java.io.InputStream;

import json.DataFetcher;
import json.NHAuthenticateGet.NHAuthenticateGetParser;
import json.NHThermostatsGet.NHThermostatsGetParser;

public class Welcome extends NHFragment
{
  /**
   * Set when a login request starts and cleared when it completes; while it is true, both buttons
   * ignore taps.
   */
  private boolean isLoading;
  
  @Override
  protected int getLayout()
  {
    return R.layout.fragment_welcome;
  }

  @Override
  public void Initiate()
  {
    // Login button
    View vLogin = getActivity().findViewById(R.id.welcome_login);
    vLogin.setOnClickListener(new View.OnClickListener(){

      @Override
      public void onClick(View v)
      {
        // The check and the set run together on the UI thread, so a second tap during a request
        // returns here.
        if (isLoading) return;
        isLoading = true;
        
        // The overlay stays visible until the completion callback hides it, whatever the outcome.
        getActivity().findViewById(R.id.overlay).setVisibility(View.VISIBLE);
        
        // Fetch authentication
        final NHAuthenticateGetParser parser = new NHAuthenticateGetParser();
        // The email and password are read from the fields at tap time, and the handler's
        // Complete(hasData) receives the outcome.
        DataFetcher.NHAuthenticateGetFetch( Helpers.getText(getView(), R.id.welcome_email),
                                            Helpers.getText(getView(), R.id.welcome_password),
                                            parser,
                                            NHHelper.getDataController(),
                                            new NHDataFetcherHandler()
        {
          @Override
          public void Complete(boolean hasData)
          {
            if (hasData)
            {
              // Error code 0 means success, 1 shows the email-failure text, 2 the wrong-password
              // text, and any other value the generic failure text.
              int errorCode = parser.getNHAuthenticateGet().getErrorCode();
              if (errorCode == 0)
              {
                // If the fragment's view is already gone, this returns before the overlay is
                // hidden and before isLoading is cleared.
                if (getView() == null) return;
                
                // Save authentication
                Config.LOGIN     = Helpers.getText(getView(), R.id.welcome_email);
                Config.PASSWORD  = Helpers.getText(getView(), R.id.welcome_password);
                Config.SESSION_ID = parser.getNHAuthenticateGet().getSessionId();
                // commit() writes synchronously, so the credentials and session id are stored
                // before the thermostat fetch starts.
                SharedPreferences prefs = getActivity().getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE);
                prefs.edit().putString(Config.PREFERENCES_LOGIN, Config.LOGIN)
                            .putString(Config.PREFERENCES_PASSWORD, Config.PASSWORD)
                            .putString(Config.PREFERENCES_SESSION_ID, Config.SESSION_ID)
                            .commit();
                // This must follow the assignment of Config.SESSION_ID, because fetchThermostats
                // sends that value.
                fetchThermostats();
              }
              else if (errorCode == 1)
              {
                popUp(R.string.login_failed_title, R.string.login_failed_email);
              }
              else if (errorCode == 2)
              {
                popUp(R.string.login_failed_title, R.string.login_failed_incorrect_password);
              }
              else 
              {
                popUp(R.string.login_failed_title, R.string.login_failed_unknown);
              }
            }
            else
            {
              popUp(R.string.login_failed_title, R.string.login_failed_unknown);
            }
            // On success this runs right after the thermostat fetch is started, so the overlay is
            // hidden while thermostats still load.
            getActivity().findViewById(R.id.overlay).setVisibility(View.GONE);
            isLoading = false;
          }
        });
      }
    });
    
    // Demo mode button
    View btnDemo = getActivity().findViewById(R.id.welcome_demo_mode);
    btnDemo.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v)
      {
        if (isLoading) return;
        // This path does not set isLoading, so a login tap can still be accepted while it runs.
        getActivity().findViewById(R.id.overlay).setVisibility(View.VISIBLE);
        
        // An IOException from opening the asset is only printed; the code continues to Parse
        // either way.
        AssetManager am = getActivity().getAssets();
        InputStream is = null;
        try
        {
          is = am.open("data.json");
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        // This is the same shared static that a successful login fills, so Thermostats receives
        // data the same way in both modes.
        Splash.thermostatParser = new NHThermostatsGetParser();
        Splash.thermostatParser.Parse(is);
        
        Config.demoMode = true;
        
        getActivity().findViewById(R.id.overlay).setVisibility(View.GONE);
        Thermostats fragment = new Thermostats();
        switchToFragment(fragment, false);
      }
    });
    
    // One listener serves both text fields. It scrolls the form at once and again 100 ms later.
    // Returning false leaves the touch unconsumed, so the field still gets focus and the keyboard.
    View.OnTouchListener otl = new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        final ScrollView sv = (ScrollView) getActivity().findViewById(R.id.welcome_scrollview);
        // 70 dp is converted to pixels for the screen density, so the scroll offset is the same
        // physical distance on every device.
        final int scrollExtraY = Helpers.convertDipToPixels(getActivity(), 70.0F);
        
        Handler h = new Handler();
        h.postDelayed(new Runnable(){
          @Override
          public void run()
          {
            sv.scrollTo(0, scrollExtraY);
          }
        }, 100L);
        
        sv.scrollTo(0, scrollExtraY);
        return false;
      }
    };
    
    EditText etEmail = (EditText) getActivity().findViewById(R.id.welcome_email);
    etEmail.setOnTouchListener(otl);
    
    EditText etPassword = (EditText) getActivity().findViewById(R.id.welcome_password);
    etPassword.setOnTouchListener(otl);
    
    // On tablets, the layout width is overridden with Config.bottomWidth.
    if (Config.isTablet)
    {
      RelativeLayout rlWelcome = (RelativeLayout) getView().findViewById(R.id.welcome_layout);
      rlWelcome.getLayoutParams().width = Config.bottomWidth;
    }
  }
  
  /**
   * Hides the keyboard, then requests the thermostat list for Config.SESSION_ID. On data it hands
   * the parser to Splash, clears the form and switches fragments; otherwise it shows the generic
   * failure popup.
   */
  private void fetchThermostats()
  {
    // Remove keyboard, if it's shown
    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
    // getCurrentFocus is null when no view has focus, and hiding the keyboard needs a focused
    // view's window token.
    if (getActivity().getCurrentFocus() != null)
      inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    
    final NHThermostatsGetParser parser = new NHThermostatsGetParser();
    DataFetcher.NHThermostatsGetFetch(Config.SESSION_ID, parser, NHHelper.getDataController(),
        new NHDataFetcherHandler(){
          @Override
          public void Complete(boolean hasData)
          {
            if (hasData)
            { // switch to the thermostats fragment
              Splash.thermostatParser = parser;
              Thermostats nextFragment = new Thermostats();
              Config.demoMode = false;
              // The fields are cleared so the form is empty if the user comes back to this screen.
              Helpers.setText(getView(), R.id.welcome_email, "");
              Helpers.setText(getView(), R.id.welcome_password, "");
              switchToFragment(nextFragment, false);
            }
            else
            { // Error popup
              popUp(R.string.login_failed_title, R.string.login_failed_unknown);
            }
          }
        });
  }

  /**
   * Deliberately empty; this screen shows nothing for an individual serial.
   */
  @Override
  public void Update(String serial)
  {
    
  }
}
