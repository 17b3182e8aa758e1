package velrolor.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helper funktions
 */
@SuppressLint("DefaultLocale")
public class Helpers {
	/**
	 * German grouping, so 1234567 is formatted as "1.234.567" whatever the device locale is.
	 */
	static NumberFormat formatter = NumberFormat.getInstance(Locale.GERMANY);

	static String _dateFormat = "dd-MM-yyyy HH:mm";
	/**
	 * These SimpleDateFormat instances are shared and not synchronized, so they should only be
	 * used from one thread at a time. Month and weekday names follow the default locale in effect
	 * when the class is loaded.
	 */
	static SimpleDateFormat _sdf = new SimpleDateFormat(_dateFormat);
	static String _dateFormatWeekday = "EEEE";
	static SimpleDateFormat _sdfDay = new SimpleDateFormat(_dateFormatWeekday);
	static String _dateFormatDayAndMonth = "dd. MMMM";
	static SimpleDateFormat _sdfDayAndMonth = new SimpleDateFormat(_dateFormatDayAndMonth);
	static String _dateFormatWeekdayDayAndMonth = "EEEE d. MMMM";
	static SimpleDateFormat _sdfWeekdayDayAndMonth = new SimpleDateFormat(_dateFormatWeekdayDayAndMonth);
	static String _dateFormatMonth = "MMMM";
	static SimpleDateFormat _sdfMonth = new SimpleDateFormat(_dateFormatMonth);
	static String _dateFormatDayMonthYear = "d. MMMM yyyy";
	static SimpleDateFormat _sdfDayMonthYear = new SimpleDateFormat(_dateFormatDayMonthYear);
	static String _dateFormatWeekdayDayMonthYear = "EEEE, d. MMMM yyyy";
	static SimpleDateFormat _sdfWeekdayDayMonthYear = new SimpleDateFormat(_dateFormatWeekdayDayMonthYear);
	static String _dateFormatTime = "HH:mm";
	static SimpleDateFormat _sdfTime = new SimpleDateFormat(_dateFormatTime);

	/**
	 * Format a number for regional display
	 * 
	 * @param number
	 * @return Formatted number
	 */
	public static String numberFormat(int number){
		return formatter.format(number);
	}
	
	/**
	 * Get json data from url
	 * 
	 * @param url
	 * @return Json data
	 */
	public static String GetJsonAsStringFromUrl(String url) {

		// Returns an empty string when the URL is malformed or reading fails, so callers cannot
		// tell an error from an empty body.
		String json = "";
		URL theUrl;
		InputStream is;

		try {
			theUrl = new URL(url);
			is = theUrl.openStream();
			// Closed here as well, for when reading fails part way.
			try {
				json = inputStreamAsString(is);
			} finally {
				is.close();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Check if param is anything but empty
	 * 
	 * @param param
	 */
	public static boolean isSet(String param) {
		return param != null && param.length() != 0;
	}

	/**
	 * Create a string from an inputstream
	 * 
	 * @param stream
	 */
	public static String inputStreamAsString(InputStream stream)
			throws IOException {
		BufferedReader br = new BufferedReader(
				new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// Every line, including the last, gets a trailing "\n", so "a" is returned as "a\n". The
		// platform default charset is used.
		while ((line = br.readLine()) != null) {
			sb.append(line + "\n");
		}
		br.close();
		return sb.toString();
	}

	/**
	 * Show toast with text
	 * 
	 * @param whatToShow
	 * @param act
	 */
	public static void showMessage(final String whatToShow, final Activity act) {
		// Posted to the UI thread so it can be called from background threads.
		act.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(act.getApplicationContext(), whatToShow,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Get a calendar instance from a date in dd-MM-yyyy HH:mm format
	 * 
	 * @param date
	 * @return Calendar instance
	 */
	public static Calendar getDate(String date) {
		Calendar calendar = Calendar.getInstance();
		try {
			// Reads fixed character positions of "dd-MM-yyyy HH:mm", for example "05-03-2024
			// 14:07" gives day 5, month 3, year 2024, hour 14, minute 7. A shorter string, null or
			// non-digits leave the calendar at the current time, since every exception is
			// swallowed.
			int year = Integer.parseInt(date.substring(6, 10));
			// Months start with 0 in Calendar
			int month = Integer.parseInt(date.substring(3, 5));
			int day = Integer.parseInt(date.substring(0, 2));
			int hour = Integer.parseInt(date.substring(11, 13));
			int min = Integer.parseInt(date.substring(14, 16));
			// Seconds are set to 0 here and milliseconds below, so two calls with the same string
			// give equal calendars.
			calendar.set(year, month - 1, day, hour, min, 0);
			// Clear up precision (ms)
			calendar.set(Calendar.MILLISECOND, 0);
		} catch (Exception exc) {

		}
		return calendar;
	}

	/**
	 * Get date in dd-MM-yyyy HH:mm format
	 * 
	 * @param calendar
	 * @param toUpper
	 *            Format as uppercase
	 * @return Date as string
	 */
	public static String getCalendarAsString(Calendar calendar, boolean toUpper) {
		Date date = calendar.getTime();
		return (toUpper ? _sdf.format(date).toUpperCase() : _sdf.format(date));
	}

	/**
	 * Get weekday in EEEE format
	 * 
	 * @param calendar
	 * @param toUpper
	 *            Format as uppercase
	 * @return Weekday as string
	 */
	public static String getWeekday(Calendar calendar, boolean toUpper) {
		Date date = calendar.getTime();
		return (toUpper ? _sdfDay.format(date).toUpperCase() : _sdfDay
				.format(date));
	}

	/**
	 * Get day and month in dd. MMMM format
	 * 
	 * @param calendar
	 * @param toUpper
	 *            Format as uppercase
	 * @return Date as string
	 */
	public static String getDayAndMonth(Calendar calendar, boolean toUpper) {
		Date date = calendar.getTime();
		return (toUpper ? _sdfDayAndMonth.format(date).toUpperCase()
				: _sdfDayAndMonth.format(date));
	}

	/**
	 * Get weekday, day and month in EEEE d. MMMM format
	 * 
	 * @param calendar
	 * @param toUpper
	 *            Format as uppercase
	 * @return Date as string
	 */
	public static String getWeekdayDayAndMonth(Calendar calendar, boolean toUpper) {
		Date date = calendar.getTime();
		return (toUpper ? _sdfWeekdayDayAndMonth.format(date).toUpperCase()
				: _sdfWeekdayDayAndMonth.format(date));
	}

	/**
	 * Convert dip to pixels, rounded to the nearest pixel
	 * 
	 * @param context
	 * @param dip
	 * @return Pixels
	 */
	public static int convertDipToPixels(Context context, float dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values, for
		// example 10dip at density 1.5 gives 15.5 and then 15. The sp version below truncates
		// instead.
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * Convert sp to pixels
	 * 
	 * @param context
	 * @param sp
	 * @return Pixels
	 */
	public static int convertSpToPixels(Context context, float sp) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scaledDensity);
	}
	
	/**
	 * Get full month name lowercase
	 * 
	 * @param calendar
	 * @return current month
	 */
	public static String getMonthAsString(Calendar calendar) {
		Date date = calendar.getTime();
		return _sdfMonth.format(date).toLowerCase();
	}
	
	/**
	 * Get date as d. MMMM yyyy format
	 * 
	 * @param calendar
	 * @return Date as string
	 */
	public static String getDayMonthYearAsFormattedString(Calendar calendar) {
		Date date = calendar.getTime();
		return _sdfDayMonthYear.format(date);
	}
	
	/**
	 * Get date as EEEE, d. MMMM yyyy format
	 * 
	 * @param calendar
	 * @return Date as string
	 */
	public static String getWeekdayDayMonthYearFormattedString(Calendar calendar) {
		Date date = calendar.getTime();
		return _sdfWeekdayDayMonthYear.format(date);
	}

	/**
	 * Get time as HH:mm format
	 * 
	 * @param calendar
	 * @return Current calendar time as string
	 */
	public static String getTimeAsFormattedString(Calendar calendar) {
		Date date = calendar.getTime();
		return _sdfTime.format(date);
	}
	
	/**
	 * Get time as HH:mm format
	 * 
	 * @param date
	 * @return Current date time as string
	 */
	public static String getTimeAsFormattedString(Date date) {
    	return _sdfTime.format(date);
	}
	
	public static void showAlertDialog(int title, int msg, int btnCaption,
			final Activity act) {
		showAlertDialog(act.getString(title), act.getString(msg), act.getString(btnCaption), act);
	}
	
	/**
	 * Show alert dialog
	 * 
	 * @param title
	 * @param msg
	 * @param btnCaption
	 * @param act
	 */
	public static void showAlertDialog(String title, String msg, String btnCaption,
			final Activity act) {
		// Passes a listener that does nothing, so the neutral button only dismisses the dialog.
		showAlertDialog(title, msg, btnCaption, act, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}
	
	public static void showAlertDialog(int title, int msg, int btnCaption,
			final Activity act, final android.content.DialogInterface.OnClickListener clickListener) {
		showAlertDialog(act.getString(title), act.getString(msg), act.getString(btnCaption), act, clickListener);
	}

	/**
	 * Show alert dialog
	 * 
	 * @param title
	 * @param msg
	 * @param btnCaption
	 * @param act
	 * @param clickListener
	 */
	public static void showAlertDialog(final String title, final String msg, final String btnCaption,
			final Activity act, final android.content.DialogInterface.OnClickListener clickListener) {
		act.runOnUiThread(new Runnable() {
			public void run() {
					AlertDialog pushAlert = new AlertDialog.Builder(act).create();
					pushAlert.setTitle(title);
					pushAlert.setMessage(msg);
					pushAlert.setButton(DialogInterface.BUTTON_NEUTRAL, btnCaption,
							clickListener);
					// show() can throw when the activity window is no longer valid; the message is
					// then shown as a toast instead, without the title.
					try {
						pushAlert.show();
					} catch (Exception exc) {
						// Fall back to toast
						showMessage(msg, act);
					}
			}
		});
	}
	
	/**
	 * Get application info
	 * 
	 * @param context
	 * @return Application info or "(no info)"
	 */
	public static String getAppInfo(Context context){
		PackageManager pm = context.getPackageManager();
		
		String appInfo = "(no info)";
		
		try {
			PackageInfo appInfoData = pm.getPackageInfo(
					context.getPackageName(), 0);
			// Gives for example "(com.example, 12, 1.2)"; "(no info)" remains when the package
			// cannot be found.
			appInfo = "(" + appInfoData.packageName + ", " + appInfoData.versionCode + ", " + appInfoData.versionName +  ")";
		} catch (PackageManager.NameNotFoundException excp) {
		}
		
		return appInfo;
		
	}

	/**
	 * Perform calculation on a calendar and return whats most likely the next apparence of a given weekday
	 * 
	 * @param weekday Weekday number starting with 0 for sunday
	 * @param hours
	 * @param minutes
	 * @return next occurence
	 */
	public static Calendar getNextOccurrence(int weekday, int hours, int minutes) {
		Calendar cal = Calendar.getInstance();
		// weekday arrives 0-based with 0 for Sunday and is shifted to Calendar's 1-based
		// DAY_OF_WEEK, so 0 becomes SUNDAY (1) and 6 becomes SATURDAY (7), whatever day the
		// locale's week starts on.
		weekday = weekday + 1;
		// Steps forward one day at a time from today, so a weekday matching today stays on today
		// and at most six steps are taken for a value in range 1..7.
		while (cal.get(Calendar.DAY_OF_WEEK) != weekday) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// If the requested time on the matched day has already passed, for example today at 08:00
		// when it is now 09:30, the result moves one week on so it always lies in the future.
		if (cal.getTimeInMillis() < System.currentTimeMillis()) {
			cal.add(Calendar.DAY_OF_YEAR, 7);
		}
		return cal;
	}

	/**
	 * Set text on a textview with a fade
	 * 
	 * @param view
	 * @param text
	 * @param duration
	 */
	public static void SetTextWithFade(final TextView view, final String text,
			final int duration) {
		// Each half of the fade gets duration / 2 in integer division, so an odd duration loses 1
		// ms.
		final int durationHalf = duration / 2;
		AlphaAnimation Fade1 = new AlphaAnimation(1, 0);
		Fade1.setDuration(durationHalf);
		Fade1.setFillAfter(true);
		Fade1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The text is swapped only after the fade out ends, while the view is invisible,
				// and is then faded back in.
				AlphaAnimation fade2 = new AlphaAnimation(0, 1);
				fade2.setDuration(durationHalf);
				fade2.setFillAfter(true);

				// A null text is replaced by a single space.
				String _text = text == null ? " " : text;

				view.setText(_text);

				view.startAnimation(fade2);
			}
		});
		view.startAnimation(Fade1);
	}
	
	/**
	 * Check internet connectivity
	 * 
	 * @param act
	 * @return connected
	 */
	public static boolean isNetworkAvailable(Activity act) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Connected means an active network exists and reports itself connected; internet
	    // reachability is not checked.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	@Deprecated
	public static void setTextViewText(View view, int resourceId, String format, Object... params) {
		setTextOnView(view.findViewById(resourceId), format, params);
	}
	
	@Deprecated
	public static void setTextViewText(final View view, final String format, final Object... params) {
		setTextOnView(view, format, params);
	}
	
	public static void setTextOnView(final View control, final String format, final Object... params) {
		if (control != null) {
			String m_format = format == null ? "" : format;
			
			// EditText extends TextView, so the first branch handles both and the EditText branch
			// is never reached. A null control is ignored.
			if (control instanceof TextView) {
				((TextView)control).setText(String.format(m_format, params));
			}
			else if (control instanceof EditText) {
				((EditText)control).setText(String.format(m_format, params));
			}
		}
	}
	
	public static void setTextOnView(final View control, final int format, final Object... params) {
		// Unlike the String overloads, a null control throws here because its context is read
		// first.
		setTextOnView(control, control.getContext().getString(format), params);
	}
	
	public static void setText(View parent, int controlId, String format, Object... params) {
		setTextOnView(parent.findViewById(controlId), format, params);
	}
	
	public static void setText(View parent, int controlId, int format, Object... params) {
		setTextOnView(parent.findViewById(controlId), parent.getContext().getString(format), params);
	}
	
	public static String getText(View control) {
		String text = null;
		if (control != null) {
			if (control instanceof TextView) {
				text = ((TextView)control).getText().toString();
			}
			else if (control instanceof EditText) {
				text = ((EditText)control).getText().toString();
			}			
		}
		return text;
	}
	
	public static String getText(View parent, int controlId) {
		return getText(parent.findViewById(controlId));
	}
	
	/**
	 * Create md5 hash
	 * 
	 * @param s
	 * @return md5
	 */
	public static String md5(final String s) {		
		String md5 = "";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			byte[] bytes = s.getBytes();
			digest.update(bytes, 0, bytes.length);
			// Padded to 32 hex digits, as BigInteger drops leading zeros. The string is encoded
			// in the platform default charset.
			md5 = String.format("%032x", new BigInteger(1, digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5;
	}
	
	public static boolean isImageReady(final String imageLocation) {
		boolean imageReady = false;
		// Check if file exists
		if(new File(imageLocation).exists()){
			// Get the dimensions of the bitmap
	        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	        bmOptions.inJustDecodeBounds = true;
			// With inJustDecodeBounds only the size is read. A file that cannot be decoded leaves
			// outWidth and outHeight at -1 and counts as not ready.
			BitmapFactory.decodeFile(imageLocation, bmOptions);
			if (bmOptions.outWidth != -1 && bmOptions.outHeight != -1) {
				// Image is ready
				imageReady = true;
			}
		}
		
		return imageReady;
	}
}
