/*
 * Robolectric tests of demo mode: each test starts MainActivity fresh, taps Welcome's demo button,
 * and then drives the screens through the Phone helpers the way a user would. Assertions read both
 * the texts on screen and the app's Thermostat objects, found by serial number through NHHelper,
 * so a change made on screen is checked in the data the app holds. Temperatures in that data are
 * hundredths of a degree Celsius, and the helpers turn them into the texts the screens print.
 * currentAndNextEvent works out from the schedule which event should be in force, to check hold
 * and resume.
 */
package com.torvilia.app;

import static com.torvilia.app.Phone.click;
import static com.torvilia.app.Phone.clickRow;
import static com.torvilia.app.Phone.idle;
import static com.torvilia.app.Phone.press;
import static com.torvilia.app.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.torvilia.app.activity.MainActivity;
import com.torvilia.app.fragment.EnergyOverview;
import com.torvilia.app.fragment.Program;
import com.torvilia.app.fragment.Welcome;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import json.NHShared.Events;
import json.NHShared.Schedules;
import json.NHShared.Thermostat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import velrolor.views.SwipeItemView;

/** Every screen in demo mode, driven from Welcome's demo button as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {
	MainActivity main;

	@Before
	public void openDemo() {
		// Each test begins on the demo thermostat list reached from Welcome.
		main = Phone.start();
		click(main, R.id.welcome_demo_mode);
	}

	static Thermostat thermostat(String serial) {
		// Looks the thermostat up in the data the app currently holds, so later reads see the
		// changes the screens made.
		return NHHelper.findThermostatFromSerialNumber(serial);
	}

	static String fahrenheit(int temperature) {
		// Turns hundredths of a degree Celsius into whole Fahrenheit degrees as the screens print
		// them: 2100 is 21 °C, 69.8 °F, printed "70°".
		return String.format(Locale.US, "%.0f°", temperature / 100f * 9 / 5 + 32);
	}

	/** The schedule's event in force now ([0]) and the next one ([1]), at the thermostat's clock. */
	static Events[] currentAndNextEvent(Thermostat t, Calendar now) {
		// Calendar numbers Sunday 1 to Saturday 7; adding 5 modulo 7 makes Monday 0 and Sunday 6,
		// the order of the schedule list: Monday (2) gives 0, Sunday (1) gives 6.
		int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Minutes since midnight, compared with each event's clock.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		List<Events> events = t.getSchedules().get(today).getEvents();
		Events current = null, next = null;
		for (Events e : events) {
			if (!e.getActive()) continue;
			// The clock begins "HH:mm", so "06:00:00Z" gives 360.
			int at = Integer.parseInt(e.getClock().substring(0, 2)) * 60 + Integer.parseInt(e.getClock().substring(3, 5));
			// With events in time order, the last active one strictly before now is current and
			// the first active one from now on is next.
			if (at < minute) current = e;
			else if (next == null) next = e;
		}
		// When nothing active has started yet today, the last active event of yesterday ((today +
		// 6) % 7, Sunday for a Monday) is still in force and today's first event comes next; when
		// nothing is left today, the next event is tomorrow's first.
		if (current == null) {
			for (Events e : t.getSchedules().get((today + 6) % 7).getEvents())
				if (e.getActive()) current = e;
			next = events.get(0);
		} else if (next == null)
			next = t.getSchedules().get((today + 1) % 7).getEvents().get(0);
		return new Events[] { current, next };
	}

	/**
	 * The list shows the groups with their thermostats plus Ungrouped, leaves out Guest room, and
	 * prints each temperature in Fahrenheit.
	 */
	@Test
	public void demoListsConfirmedThermostatsByGroupAndBackLeavesDemoMode() {
		List<String> texts = Phone.texts(main);
		assertTrue(texts.containsAll(Arrays.asList("Ground floor", "Living room", "Kitchen", "Ungrouped", "Bathroom", "First floor", "Bedroom")));
		assertFalse(texts.contains("Guest room"));
		assertTrue(texts.contains(fahrenheit(thermostat("DEMO-001").getTemperature())));

		// Back from the demo list clears Config.demoMode, and the activity Phone.follow returns
		// shows Welcome.
		main.onBackPressed();
		assertFalse(Config.demoMode);
		assertTrue(Phone.current(Phone.follow(main)) instanceof Welcome);
	}

	/**
	 * Walks a temporary set-point change: ScheduleMode 2 while it lasts, ending at the next
	 * scheduled event, and ScheduleMode 1 again after Resume.
	 */
	@Test
	public void upHalfRaisesTheSetPointUntilTheNextEventAndResumeReturnsToTheSchedule() throws Exception {
		clickRow(main, R.id.thermostats_list, "Living room");
		Thermostat living = thermostat("DEMO-001");
		assertEquals(fahrenheit(living.getTemperature()), text(main, R.id.thermostat_temperature1));
		assertEquals("Auto", text(main, R.id.thermostat_until));
		assertEquals("Online", text(main, R.id.thermostat_online_text));
		assertEquals(View.VISIBLE, main.findViewById(R.id.thermostat_heating).getVisibility());
		int setPoint = living.getSetPointTemp();

		// The press does not change the set point at once; the change lands only after the
		// control's delay, hence the idle before the next check.
		press(main.findViewById(R.id.thermostat_up_down), true);
		assertEquals(setPoint, living.getSetPointTemp());
		idle(1500);
		// One step up adds 55 hundredths of a degree Celsius, about one Fahrenheit degree.
		assertEquals(setPoint + 55, living.getSetPointTemp());
		assertEquals(2, living.getScheduleMode());
		assertTrue(text(main, R.id.thermostat_until).startsWith("Until "));
		// The thermostat's local time, kept to find the next event now and the current event after
		// Resume.
		Calendar now = NHHelper.getThermostatCalendar(living);
		// The hold end is stored as a UTC time in this fixed pattern.
		SimpleDateFormat hold = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
		hold.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
		// Read in the thermostat's own zone, the hold end's HH:mm must equal the clock of the next
		// event.
		clock.setTimeZone(TimeZone.getTimeZone("GMT" + living.getTZOffset()));
		Date until = hold.parse(living.getHoldSetPointDateTime());
		assertEquals(currentAndNextEvent(living, now)[1].getClock().substring(0, 5), clock.format(until));
		// The hold must also end within the coming 24 hours.
		assertTrue(until.getTime() > System.currentTimeMillis() && until.getTime() < System.currentTimeMillis() + 86400000L);

		click(main, R.id.fragment_thermostat_resume);
		assertEquals(1, living.getScheduleMode());
		// Resume puts the set point back to the TempFloor of the event in force.
		assertEquals(currentAndNextEvent(living, now)[0].getTempFloor(), living.getSetPointTemp());
		assertEquals("Auto", text(main, R.id.thermostat_until));
	}

	/**
	 * After a step down the hold count reads 1; twenty-three steps up come back to 1, so the count
	 * cycles through 23 values, and two more steps give 3.
	 */
	@Test
	public void holdForHoursWrapsUpStopsDownAndHoldsPermanently() throws Exception {
		clickRow(main, R.id.thermostats_list, "Kitchen");
		click(main, R.id.fragment_thermostat_hold);
		View upDown = main.findViewById(R.id.hold_up_down);
		press(upDown, false);
		assertEquals("1", text(main, R.id.hold_hours_no));
		for (int i = 0; i < 23; i++)
			press(upDown, true);
		assertEquals("1", text(main, R.id.hold_hours_no));
		press(upDown, true);
		press(upDown, true);
		assertEquals("3", text(main, R.id.hold_hours_no));
		click(main, R.id.hold_ok);

		Thermostat kitchen = thermostat("DEMO-002");
		assertEquals(2, kitchen.getScheduleMode());
		SimpleDateFormat hold = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
		hold.setTimeZone(TimeZone.getTimeZone("GMT"));
		long until = hold.parse(kitchen.getHoldSetPointDateTime()).getTime();
		// The hold must end three hours from now, give or take two minutes.
		assertTrue(Math.abs(until - System.currentTimeMillis() - 3 * 3600000L) < 120000L);
		assertTrue(text(main, R.id.thermostat_until).startsWith("Until "));

		// A second hold with Permanent ticked sets ScheduleMode 3 and the label "Permanent".
		click(main, R.id.fragment_thermostat_hold);
		click(main, R.id.hold_permanent_hold);
		click(main, R.id.hold_ok);
		assertEquals(3, kitchen.getScheduleMode());
		assertEquals("Permanent", text(main, R.id.thermostat_until));
	}

	@Test
	public void energyUseShowsDayWeekAndYearPagesWithTheirHeadlines() {
		clickRow(main, R.id.thermostats_list, "Living room");
		click(main, R.id.fragment_thermostat_energy_use);
		// The swiping view is the first child of the swipe parent.
		SwipeItemView<?> swipe = (SwipeItemView<?>) ((FrameLayout) main.findViewById(R.id.show_ad_swipeparent)).getChildAt(0);
		Calendar c = Calendar.getInstance();
		// The day view has eight pages; the title shows today's date, and page 6 shows
		// yesterday's.
		assertEquals(8, swipe.GetItems().size());
		assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(c.getTime()), text(main, R.id.topbar_title));
		swipe.setCurrentItem(6, false);
		idle(200);
		c.add(Calendar.DAY_OF_YEAR, -1);
		assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(c.getTime()), text(main, R.id.topbar_title));

		click(main, R.id.energy_use_week);
		c = Calendar.getInstance();
		// Days since Monday, as in currentAndNextEvent; stepping back that many days gives the
		// week's Monday, which the week title starts with.
		int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DAY_OF_YEAR, -today);
		assertTrue(text(main, R.id.topbar_title).startsWith(new SimpleDateFormat("MM/dd/yy").format(c.getTime()) + " - "));
		// The graph keeps its bars in a private values field, read by reflection: days up to today
		// show use above zero, later days none.
		int[] week = ReflectionHelpers.getField(swipe.getCurrentView().findViewById(R.id.thermostat_graph), "values");
		for (int day = 0; day < 7; day++)
			assertEquals("day " + day, day <= today, week[day] > 0);

		// The month button shows three pages titled by year, the current year first and the year
		// before on page 1.
		click(main, R.id.energy_use_month);
		assertEquals(3, swipe.GetItems().size());
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals("" + year, text(main, R.id.topbar_title));
		swipe.setCurrentItem(1, false);
		idle(200);
		assertEquals("" + (year - 1), text(main, R.id.topbar_title));
	}

	@Test
	public void energyOverviewShowsHoursPerGroupAndThermostat() {
		click(main, R.id.thermostats_btn_energy_overview);
		assertTrue(Phone.current(main) instanceof EnergyOverview);
		List<String> texts = Phone.texts(main);
		// Group totals are the sums of their thermostats: Ground floor's 140 hours is Living
		// room's 90 plus Kitchen's 50.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ground floor", "140 hours", "Living room", "90 hours",
				"Kitchen", "50 hours", "Bathroom", "25 hours", "First floor", "Bedroom", "121 hours")));
	}

	/**
	 * ViewPager holds only the pages it has built, so this searches its current children for the
	 * one whose days label matches, and fails the test when none does.
	 */
	View page(String days) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.program_pager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (days.equals(((android.widget.TextView) pager.getChildAt(i).findViewById(R.id.schedule_details_days)).getText().toString()))
				return pager.getChildAt(i);
		throw new AssertionError("no page " + days);
	}

	/** A view of an event row on the weekdays' page, looked up again as the page is rebuilt. */
	View weekday(String event, int id) {
		// "wake" selects the wake row; any other word selects the leave row.
		int row = event.equals("wake") ? R.id.schedule_details_wake : R.id.schedule_details_leave;
		return page("Monday, Tuesday, Wednesday, Thursday, Friday").findViewById(row).findViewById(id);
	}

	/**
	 * The weekdays page edits Monday to Friday together: switching the leave event off shows on
	 * Monday (0) and Friday (4), and a time change on Wednesday (2).
	 */
	@Test
	public void programSwitchesEventsAndEditsTheirTimeAndTemperature() {
		Phone.openSetting(main, "Living room", R.id.thermostat_settings_program_layout);
		Thermostat living = thermostat("DEMO-001");
		// Taken before any edit; the last check needs this object's temperature still to be the
		// value from before the change.
		Events mondayLeave = living.getSchedules().get(0).getEvents().get(1);
		// The wake event's switch is hidden, so only the leave event can be switched off.
		assertEquals(View.INVISIBLE, weekday("wake", R.id.schedule_details_item_switch).getVisibility());

		weekday("leave", R.id.schedule_details_item_switch).performClick();
		idle(300);
		assertFalse(living.getSchedules().get(0).getEvents().get(1).getActive());
		assertFalse(living.getSchedules().get(4).getEvents().get(1).getActive());
		weekday("leave", R.id.schedule_details_item_switch).performClick();
		idle(300);
		assertTrue(living.getSchedules().get(0).getEvents().get(1).getActive());

		weekday("leave", R.id.schedule_details_item_time).performClick();
		idle(200);
		// One step up on minutes and one on hours turn the leave time shown at hour 08 into 09:45.
		assertEquals("08", text(main, R.id.change_time_hours));
		press(main.findViewById(R.id.change_time_minutes_up_down), true);
		press(main.findViewById(R.id.change_time_hours_up_down), true);
		assertEquals("09:45", text(main, R.id.change_time_hours) + ":" + text(main, R.id.change_time_minutes));
		// Two AM/PM taps return to AM, so the saved time stays 09:45.
		click(main, R.id.change_time_ampm);
		assertEquals(View.VISIBLE, main.findViewById(R.id.change_time_pm).getVisibility());
		click(main, R.id.change_time_ampm);
		assertEquals(View.VISIBLE, main.findViewById(R.id.change_time_am).getVisibility());
		click(main, R.id.change_time_ok);
		idle(300);
		assertEquals("09:45", living.getSchedules().get(2).getEvents().get(1).getClock().substring(0, 5));

		weekday("leave", R.id.schedule_details_item_temperature).performClick();
		idle(200);
		press(main.findViewById(R.id.change_temperature_up_down), true);
		click(main, R.id.change_temperature_ok);
		idle(300);
		// A temperature step here is the same 55 hundredths as on the thermostat screen.
		assertEquals(mondayLeave.getTempFloor() + 55, living.getSchedules().get(0).getEvents().get(1).getTempFloor());
	}

	@Test
	public void newProgramWizardCoversAllDaysThenProgramUploadsIt() {
		Phone.openSetting(main, "Living room", R.id.thermostat_settings_program_layout);
		// Cancel returns to Program both from the wizard's start and after a day has been picked
		// and two steps taken.
		click(main, R.id.program_new_program);
		click(main, R.id.program_new_cancel);
		assertTrue(Phone.current(main) instanceof Program);
		click(main, R.id.program_new_program);
		click(main, R.id.program_new_monday);
		click(main, R.id.program_new_next);
		click(main, R.id.program_new_next);
		click(main, R.id.program_new_cancel);
		assertTrue(Phone.current(main) instanceof Program);

		click(main, R.id.program_new_program);
		// Next with no day picked shows the "No new day" dialog instead of moving on.
		click(main, R.id.program_new_next);
		assertEquals("No new day", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The weekdays become group 1 and the help text lists them; Saturday and Sunday then
		// become group 2.
		for (int id : new int[] { R.id.program_new_monday, R.id.program_new_tuesday, R.id.program_new_wednesday, R.id.program_new_thursday, R.id.program_new_friday })
			click(main, id);
		click(main, R.id.program_new_next);
		assertEquals("Monday, Tuesday, Wednesday, Thursday, Friday", text(main, R.id.program_new_help_text));
		click(main, R.id.program_new_next);
		click(main, R.id.program_new_saturday);
		click(main, R.id.program_new_sunday);
		click(main, R.id.program_new_next);
		click(main, R.id.program_new_next);
		assertEquals(View.VISIBLE, main.findViewById(R.id.program_new_done_block).getVisibility());
		click(main, R.id.program_new_ok);
		idle(300);

		assertTrue(Phone.current(main) instanceof Program);
		List<Schedules> week = thermostat("DEMO-001").getSchedules();
		// Friday is in group 1 and Saturday in group 2; the new program gives Monday's first event
		// 06:00 and Sunday's first event a TempFloor of 2777.
		assertEquals(1, week.get(4).getWeekDayGrpNo());
		assertEquals(2, week.get(5).getWeekDayGrpNo());
		assertEquals("06:00:00Z", week.get(0).getEvents().get(0).getClock());
		assertEquals(2777, week.get(6).getEvents().get(0).getTempFloor());
	}

	@Test
	public void copyScheduleCopiesToTheTickedThermostatOnly() {
		Phone.openSetting(main, "Living room", R.id.thermostat_settings_copy_schedule_layout);
		// Copy with nothing ticked leaves the done layout hidden.
		click(main, R.id.copy_schedule_copy);
		assertEquals(View.GONE, main.findViewById(R.id.copy_schedule_done_layout).getVisibility());

		// Kitchen's schedule is saved as JSON first, to show an unticked thermostat is left as it
		// was.
		String kitchenBefore = new Gson().toJson(thermostat("DEMO-002").getSchedules());
		clickRow(main, R.id.copy_schedule_list, "Bedroom");
		click(main, R.id.copy_schedule_copy);
		assertEquals("Bedroom now follow the schedule of Living room.", text(main, R.id.copy_schedule_status));
		click(main, R.id.copy_schedule_ok);
		Gson gson = new Gson();
		// Gson output compares whole schedules: Bedroom (DEMO-005) now equals Living room
		// (DEMO-001).
		assertEquals(gson.toJson(thermostat("DEMO-001").getSchedules()), gson.toJson(thermostat("DEMO-005").getSchedules()));
		assertEquals(kitchenBefore, gson.toJson(thermostat("DEMO-002").getSchedules()));
	}

	@Test
	public void unitSwitchTurnsTemperaturesToCelsiusAndBackAndIsStored() {
		Context prefs = main;
		click(main, R.id.topbar_button_right);
		click(main, R.id.switch_temp);
		// The choice is kept under nh_scale in the Torvilia preferences.
		assertEquals("CELSIUS", prefs.getSharedPreferences("Torvilia", 0).getString("nh_scale", ""));
		main.onBackPressed();
		idle(300);
		int t = thermostat("DEMO-001").getTemperature();
		// Celsius text is rounded to half a degree: 2130 / 50 = 42.6, rounded 43, halved 21.5,
		// printed "21.5°".
		assertTrue(Phone.texts(main).contains(String.format(Locale.US, "%.1f°", Math.round(t / 50.0) / 2.0)));

		click(main, R.id.topbar_button_right);
		click(main, R.id.switch_temp);
		assertEquals("FAHRENHEIT", prefs.getSharedPreferences("Torvilia", 0).getString("nh_scale", ""));
		main.onBackPressed();
		idle(300);
		assertTrue(Phone.texts(main).contains(fahrenheit(thermostat("DEMO-001").getTemperature())));
	}

	@Test
	public void languageSwitchesStringsAtOnceAndTheNextStartKeepsIt() {
		click(main, R.id.topbar_button_right);
		click(main, R.id.settings_language_layout);
		clickRow(main, R.id.languages_list, "Espanol");
		// The Espanol row changes the title at once and stores "es" under nh_language; a fresh
		// start then shows Spanish text.
		assertEquals("Idioma", text(main, R.id.topbar_title));
		assertEquals("es", main.getSharedPreferences("Torvilia", 0).getString("nh_language", ""));

		MainActivity again = Phone.start();
		assertTrue(Phone.texts(again).contains("Iniciar sesión"));
	}

	@Test
	public void logOutInDemoModeReturnsToWelcome() {
		// Log out from Settings also clears demo mode and leads back to Welcome.
		click(main, R.id.topbar_button_right);
		click(main, R.id.settings_log_out_layout);
		assertFalse(Config.demoMode);
		assertTrue(Phone.current(Phone.follow(main)) instanceof Welcome);
	}
}
