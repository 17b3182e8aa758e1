/*
 * Tests static helpers from Helpers and LoadAndSaveFile: date parsing and formatting, number
 * grouping, MD5, setting and reading text on views, finding the next weekday occurrence under a
 * locale whose week starts on Saturday, and saving, loading and deleting data files.
 */
package velrolor.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvilia.app.R;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Test
	public void datesFormattingMd5AndTextOnViews() {
		// The pattern is day-month-year hour:minute, so "05-03-2024" is 5 March.
		Calendar c = Helpers.getDate("05-03-2024 14:07");
		assertEquals(2024, c.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
		assertEquals(5, c.get(Calendar.DAY_OF_MONTH));
		assertEquals("05-03-2024 14:07", Helpers.getCalendarAsString(c, false));
		// Groups are separated by dots, giving 1.234.567 for the number.
		assertEquals("1.234.567", Helpers.numberFormat(1234567));
		// The digest is expected as lowercase hex of 32 characters.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Helpers.md5("abc"));

		LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
		TextView view = new TextView(RuntimeEnvironment.getApplication());
		view.setId(R.id.topbar_title);
		parent.addView(view);
		// The text is a format string filled with the arguments, so "%d rooms" with 3 gives "3
		// rooms".
		Helpers.setText(parent, R.id.topbar_title, "%d rooms", 3);
		assertEquals("3 rooms", Helpers.getText(parent, R.id.topbar_title));
		// The string resource thermostat_set_to is filled with "21" to give "Set to 21".
		Helpers.setTextOnView(view, R.string.thermostat_set_to, "21");
		assertEquals("Set to 21", Helpers.getText(view));
		assertTrue(Helpers.isSet("a"));
		assertFalse(Helpers.isSet(""));
	}

	@Test
	public void nextOccurrenceOfSaturdayWhereTheWeekStartsOnSaturday() throws Exception {
		Locale before = Locale.getDefault();
		// The fw-sat extension makes Saturday the first day of the week; the next line checks that
		// Calendar honours it before the real check runs.
		Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-sat"));
		try {
			assertEquals(Calendar.SATURDAY, Calendar.getInstance().getFirstDayOfWeek());
			final Calendar[] next = new Calendar[1];
			// The call runs on its own thread with a join timeout, so a loop that never ends fails
			// the test instead of hanging it; next[0] then stays null and the assertions fail.
			Thread t = new Thread(() -> next[0] = Helpers.getNextOccurrence(6, 10, 30));
			t.start();
			t.join(5000);
			t.stop();
			// Day 6 with 10 and 30 is expected to give a Saturday at 10 o'clock.
			assertEquals(Calendar.SATURDAY, next[0].get(Calendar.DAY_OF_WEEK));
			assertEquals(10, next[0].get(Calendar.HOUR_OF_DAY));
			long ahead = next[0].getTimeInMillis() - System.currentTimeMillis();
			// The result must lie after now and no more than seven days ahead.
			assertTrue(ahead > 0 && ahead <= 7 * 86400000L);
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void loadAndSaveFileSavesLoadsAndDeletes() {
		File cache = RuntimeEnvironment.getApplication().getCacheDir(), files = RuntimeEnvironment.getApplication().getFilesDir();
		LoadAndSaveFile.init(cache, files);
		// true puts the file in the files directory, as the check two lines down confirms.
		assertTrue(LoadAndSaveFile.saveDataFile("{\"a\":1}", "kept.json", true));
		assertEquals("{\"a\":1}", LoadAndSaveFile.loadDataFile("kept.json", true));
		assertTrue(new File(files, "kept.json").exists());
		// The one-argument check does not find the file kept with true.
		assertFalse(LoadAndSaveFile.existsDataFile("kept.json"));
		assertTrue(LoadAndSaveFile.deleteDataFile("kept.json", true));
		assertFalse(LoadAndSaveFile.existsDataFile("kept.json", true));
	}
}
