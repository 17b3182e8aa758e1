/*
 * Holds app-wide settings as mutable static fields: preference key names, the saved login,
 * password and session id, the chosen language and temperature scale, screen size and the file
 * save location. Other classes read and write these fields directly.
 */
package com.torvilia.app;

public class Config {
	public static final String DAY="day",WEEK="week",YEAR="year";
	
	public static boolean demoMode=false;
	public static boolean isTablet=false;
	public static boolean is24HourFormat=true;
	
	/**
	 * languages and langCodes are parallel arrays, so index i of one matches index i of the other;
	 * LanguageAdapter relies on this to tick the active language.
	 */
	public static String[] languages={"English","Espanol","Francais"};
	public static String[] langCodes={"en","es","fr"};

	public static final String PREFERENCES="Torvilia",PREFERENCES_LOGIN="nh_login",PREFERENCES_PASSWORD="nh_password",PREFERENCES_SESSION_ID="nh_session_id",PREFERENCES_LANGUAGE="nh_language",PREFERENCES_SCALE="nh_scale";
	public static String LOGIN="",PASSWORD="",SESSION_ID="";
	
	public static String LANGUAGE="",appVersion,lastThermostatUpdate;
	
	public static enum Scale {CELSIUS,FAHRENHEIT}; 
	public static Scale SCALE=Scale.CELSIUS;
	
	public static int WIDTH=0,HEIGHT=0;
	public static String SAVE_LOCATION;
	
	public static final int CELCIUSADD=50,FARENHEITADD=55;
	
	public static final boolean DEBUG=false;
	
	public static String LOG_TAG="torvilia";
	public static int bottomWidth=-1;
}
