/*
 * Runs the app against a TorviliaStandIn service started on this machine for each test, on the
 * port of DataFetcher.TorviliaServer so the app's requests reach it. The service reads a temporary
 * copy of stubs/standin.json, and a test may rewrite that file to change thermostats under the
 * running app, moving its modified time ahead after each rewrite. Tests drive screens through
 * Phone, then read the result on the service's side through service.thermostat(serial) or in the
 * app's data through NHHelper. Phone.stopPoller runs before and after each test, so no poller from
 * another test keeps calling the service.
 */
package com.torvilia.app;

import static com.torvilia.app.Phone.click;
import static com.torvilia.app.Phone.clickRow;
import static com.torvilia.app.Phone.idle;
import static com.torvilia.app.Phone.press;
import static com.torvilia.app.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvilia.app.activity.MainActivity;
import com.torvilia.app.fragment.Thermostats;
import com.torvilia.app.fragment.Welcome;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import json.DataFetcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.TorviliaStandIn;
import velrolor.views.SwipeItemView;

/** The online jobs, against the stand-in for the heating service, started here on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	TorviliaStandIn service;
	File data;
	MainActivity main;

	@Before
	public void startService() throws Exception {
		Phone.stopPoller();
		data = File.createTempFile("standin", ".json");
		// createTempFile has already made an empty file, hence REPLACE_EXISTING.
		Files.copy(Paths.get("stubs/standin.json"), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		service = new TorviliaStandIn(data).start(URI.create(DataFetcher.TorviliaServer).getPort());
	}

	@After
	public void stopService() {
		Phone.stopPoller();
		// Stops the service and deletes its data file, which a test may have rewritten.
		service.stop();
		data.delete();
	}

	SharedPreferences prefs() {
		// The preferences file in which the app keeps its login, session and settings.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Torvilia", 0);
	}

	void loggedIn() {
		// Stores a login as if kept from an earlier start, then starts the app and gives it 500 ms
		// to log in and load the list.
		Phone.storeLogin("anna@example.com", "warm-home", "");
		main = Phone.start();
		idle(500);
	}

	static String alertMessage() {
		// Message of the latest alert dialog, where the app reports failures.
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The first start logs in with the stored login and stores a session id; a second start reuses
	 * it; once the service expires sessions, a start logs in again and stores a new one.
	 */
	@Test
	public void startUsesTheStoredLoginThenTheStoredSessionAndLogsInAgainWhenItIsStale() {
		loggedIn();
		assertTrue(Phone.current(main) instanceof Thermostats);
		List<String> texts = Phone.texts(main);
		assertTrue(texts.containsAll(Arrays.asList("Downstairs", "Living room", "Kitchen", "Upstairs", "Bedroom", "Ungrouped", "Study")));
		// Attic must not be listed.
		assertFalse(texts.contains("Attic"));
		String session = prefs().getString("nh_session_id", "");
		assertFalse(session.isEmpty());

		assertTrue(Phone.current(Phone.start()) instanceof Thermostats);
		assertEquals(session, prefs().getString("nh_session_id", ""));

		service.expireSessions();
		assertTrue(Phone.current(Phone.start()) instanceof Thermostats);
		assertNotEquals(session, prefs().getString("nh_session_id", ""));
	}

	/**
	 * Fills email and password on Welcome, taps Log in and waits 1500 ms for the reply.
	 */
	void logIn(String email, String password) {
		((EditText) main.findViewById(R.id.welcome_email)).setText(email);
		((EditText) main.findViewById(R.id.welcome_password)).setText(password);
		click(main, R.id.welcome_login);
		idle(1500);
	}

	@Test
	public void logInStoresTheLoginOrShowsWhyItFailed() {
		main = Phone.start();
		logIn("nobody@example.com", "warm-home");
		// Each failed login shows its reason and stays on Welcome; the working one opens
		// Thermostats and stores login, password and a session id.
		assertEquals("The email address is not known.", alertMessage());
		logIn("anna@example.com", "cold");
		assertEquals("The password is wrong.", alertMessage());
		assertTrue(Phone.current(main) instanceof Welcome);

		logIn("anna@example.com", "warm-home");
		assertTrue(Phone.current(main) instanceof Thermostats);
		assertEquals("anna@example.com", prefs().getString("nh_login", ""));
		assertEquals("warm-home", prefs().getString("nh_password", ""));
		assertFalse(prefs().getString("nh_session_id", "").isEmpty());
	}

	@Test
	public void setPointHoldAndResumeReachTheThermostat() {
		loggedIn();
		clickRow(main, R.id.thermostats_list, "Living room");
		int setPoint = service.thermostat("TV-1001").get("SetPointTemp").getAsInt();
		press(main.findViewById(R.id.thermostat_up_down), true);
		idle(2500);
		// The 2500 ms idle covers the control's delay and the upload; the service then holds the
		// set point 55 higher with ScheduleMode 2.
		assertEquals(setPoint + 55, service.thermostat("TV-1001").get("SetPointTemp").getAsInt());
		assertEquals(2, service.thermostat("TV-1001").get("ScheduleMode").getAsInt());

		click(main, R.id.fragment_thermostat_hold);
		click(main, R.id.hold_permanent_hold);
		click(main, R.id.hold_ok);
		idle(1500);
		// A permanent hold reaches the service as ScheduleMode 3, Resume as 1.
		assertEquals(3, service.thermostat("TV-1001").get("ScheduleMode").getAsInt());
		assertEquals("Permanent", text(main, R.id.thermostat_until));

		click(main, R.id.fragment_thermostat_resume);
		idle(1500);
		assertEquals(1, service.thermostat("TV-1001").get("ScheduleMode").getAsInt());
	}

	@Test
	public void programEditAndNewProgramReachTheThermostat() {
		loggedIn();
		Phone.openSetting(main, "Study", R.id.thermostat_settings_program_layout);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.program_pager);
		// Switches off the leave event on the last page the pager has built; the service then
		// shows Monday's event 1 inactive.
		pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.schedule_details_leave).findViewById(R.id.schedule_details_item_switch).performClick();
		idle(1500);
		JsonArray week = service.thermostat("TV-1005").getAsJsonArray("Schedules");
		assertFalse(week.get(0).getAsJsonObject().getAsJsonArray("Events").get(1).getAsJsonObject().get("Active").getAsBoolean());

		click(main, R.id.program_new_program);
		// Monday, Wednesday and Friday form group 1 and the other four days group 2, giving [1, 2,
		// 1, 2, 1, 2, 2] from Monday on, and Tuesday's first event gets 06:00.
		for (int id : new int[] { R.id.program_new_monday, R.id.program_new_wednesday, R.id.program_new_friday })
			click(main, id);
		click(main, R.id.program_new_next);
		click(main, R.id.program_new_next);
		for (int id : new int[] { R.id.program_new_tuesday, R.id.program_new_thursday, R.id.program_new_saturday, R.id.program_new_sunday })
			click(main, id);
		click(main, R.id.program_new_next);
		click(main, R.id.program_new_next);
		click(main, R.id.program_new_ok);
		idle(1500);
		week = service.thermostat("TV-1005").getAsJsonArray("Schedules");
		int[] groups = new int[7];
		for (int d = 0; d < 7; d++)
			groups[d] = week.get(d).getAsJsonObject().get("WeekDayGrpNo").getAsInt();
		assertEquals("[1, 2, 1, 2, 1, 2, 2]", Arrays.toString(groups));
		assertEquals("06:00:00Z", week.get(1).getAsJsonObject().getAsJsonArray("Events").get(0).getAsJsonObject().get("Clock").getAsString());
	}

	@Test
	public void copyScheduleSendsTheSourceScheduleToEachTickedThermostat() {
		loggedIn();
		Phone.openSetting(main, "Study", R.id.thermostat_settings_copy_schedule_layout);
		clickRow(main, R.id.copy_schedule_list, "Kitchen");
		clickRow(main, R.id.copy_schedule_list, "Bedroom");
		click(main, R.id.copy_schedule_copy);
		// The status names the ticked thermostats in tick order; each then gets Study's schedule
		// on the service, while unticked Living room keeps its own.
		assertEquals("Kitchen, Bedroom now follow the schedule of Study.", text(main, R.id.copy_schedule_status));
		click(main, R.id.copy_schedule_ok);
		idle(2500);
		JsonArray study = service.thermostat("TV-1005").getAsJsonArray("Schedules");
		assertEquals(study, service.thermostat("TV-1002").getAsJsonArray("Schedules"));
		assertEquals(study, service.thermostat("TV-1003").getAsJsonArray("Schedules"));
		assertNotEquals(study, service.thermostat("TV-1001").getAsJsonArray("Schedules"));
	}

	@Test
	public void aTickedThermostatRemovedBeforeCopyIsSkipped() throws Exception {
		loggedIn();
		Phone.openSetting(main, "Study", R.id.thermostat_settings_copy_schedule_layout);
		clickRow(main, R.id.copy_schedule_list, "Kitchen");
		clickRow(main, R.id.copy_schedule_list, "Bedroom");
		// BEDROOM matches Bedroom's thermostat line and the seven weekday schedule lines after it
		// in the data file; removing them takes Bedroom off the service.
		Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath()), "UTF-8").replaceFirst(BEDROOM, "").getBytes("UTF-8"));
		data.setLastModified(System.currentTimeMillis() + 5000);
		// Waits until the app's data no longer holds Bedroom; the copy then skips it and names
		// only Kitchen.
		await(() -> NHHelper.findThermostatFromSerialNumber("TV-1003") == null);
		idle(500);
		click(main, R.id.copy_schedule_copy);
		assertEquals("Kitchen now follow the schedule of Study.", text(main, R.id.copy_schedule_status));
	}

	@Test
	public void energyUseComesFromTheServiceAndIsCachedInFiles() throws Exception {
		loggedIn();
		// A cache file left half written is fetched anew.
		Files.write(Paths.get(EnergyUsageData.filename("TV-1001", "day")), "{\"EnergyUsage\":[{\"Usage\":[".getBytes("UTF-8"));
		clickRow(main, R.id.thermostats_list, "Living room");
		click(main, R.id.fragment_thermostat_energy_use);
		idle(1500);
		SwipeItemView<?> swipe = (SwipeItemView<?>) ((FrameLayout) main.findViewById(R.id.show_ad_swipeparent)).getChildAt(0);
		assertTrue(swipe.GetItems().size() >= 7);
		// The last page holds today's graph values.
		int[] hours = ReflectionHelpers.getField(swipe.getViewAtPosition(swipe.GetItems().size() - 1).findViewById(R.id.thermostat_graph), "values");
		String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// Today's usage is read straight from the service with the app's own session, to compute
		// the expected bars.
		JsonArray today = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(new java.net.URL(DataFetcher.TorviliaServer
				+ "/api/energyusage?serialnumber=TV-1001&view=day&history=0&date=" + day + "&sessionid=" + Config.SESSION_ID).openStream()))
				.getAsJsonObject().getAsJsonArray("EnergyUsage").get(0).getAsJsonObject().getAsJsonArray("Usage");
		// Bar h matches usage entry 23 - h; minutes scale so 60 gives 1000, e.g. 30 minutes gives
		// 500, capped at 1000.
		for (int h = 0; h < 24; h++)
			assertEquals("hour " + h, Math.min(1000, today.get(23 - h).getAsJsonObject().get("Minutes").getAsInt() * 1000 / 60), hours[h]);
		// Each view, once shown, leaves its cache file: day here, then week and year.
		assertTrue(new File(EnergyUsageData.filename("TV-1001", "day")).exists());

		click(main, R.id.energy_use_week);
		idle(1500);
		assertTrue(new File(EnergyUsageData.filename("TV-1001", "week")).exists());
		click(main, R.id.energy_use_month);
		idle(1500);
		assertTrue(new File(EnergyUsageData.filename("TV-1001", "year")).exists());
		assertEquals("" + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), text(main, R.id.topbar_title));

		// NHHelper's own energy cache fetches a view again after a failed fetch.
		service.expireSessions();
		// With nothing cached yet, the first call returns null and starts a fetch under the
		// expired session; after the wait a second call fetches again, and the third returns data.
		assertNull(NHHelper.GetEnergyUse("TV-1002", "week", false, main));
		idle(2500);
		NHHelper.GetEnergyUse("TV-1002", "week", false, main);
		idle(1500);
		assertFalse(NHHelper.GetEnergyUse("TV-1002", "week", false, main).isEmpty());
	}

	@Test
	public void notificationsAddChangeAndRemoveThermostatsOnTheList() throws Exception {
		loggedIn();
		// The rewrite renames Kitchen to Pantry, removes Bedroom with BEDROOM, and adds Hall
		// (TV-1006), a copy of Living room's entry, to the first group of the first account.
		String file = new String(Files.readAllBytes(data.toPath()), "UTF-8")
				.replace("\"Kitchen\"", "\"Pantry\"")
				.replaceFirst(BEDROOM, "");
		JsonArray accounts = com.google.gson.JsonParser.parseString(file).getAsJsonArray();
		JsonObject hall = service.thermostat("TV-1001").deepCopy();
		hall.addProperty("SerialNumber", "TV-1006");
		hall.addProperty("Room", "Hall");
		accounts.get(0).getAsJsonObject().getAsJsonArray("Groups").get(0).getAsJsonObject().getAsJsonArray("Thermostats").add(hall);
		Files.write(data.toPath(), accounts.toString().getBytes("UTF-8"));
		data.setLastModified(System.currentTimeMillis() + 5000);
		// applied checks all three changes in the app's data before the list is read.
		await(OnlineTest::applied);
		idle(500);

		List<String> texts = Phone.texts(main);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Pantry", "Hall", "Living room")));
		assertFalse(texts.contains("Kitchen"));
		assertFalse(texts.contains("Bedroom"));
	}

	/** The Bedroom thermostat's lines in the stand-in's data file. */
	static final String BEDROOM = "\\{\"SerialNumber\":\"TV-1003\"[^\n]*\n(\\{\"WeekDayGrpNo\"[^\n]*\n){7}";

	/** The poller applies changes on its own thread: waits for them without running the main looper. */
	static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 8 s; a RuntimeException while the poller is changing the
		// data counts as not done yet. On timeout it returns without error and the assertions that
		// follow report the failure.
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20))
			try {
				if (done.getAsBoolean())
					return;
			} catch (RuntimeException e) {
			}
	}

	/** Whether the app's own data shows Kitchen renamed, Hall added and Bedroom removed; false while the poller is changing it. */
	static boolean applied() {
		try {
			// Kitchen's serial keeps its entry under the new room name, Hall's serial appears and
			// Bedroom's is gone.
			return NHHelper.findThermostatFromSerialNumber("TV-1002").getRoom().equals("Pantry")
					&& NHHelper.findThermostatFromSerialNumber("TV-1006") != null && NHHelper.findThermostatFromSerialNumber("TV-1003") == null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Test
	public void aFailedUploadRollsBackAndShowsUpdateFailed() {
		loggedIn();
		clickRow(main, R.id.thermostats_list, "Living room");
		int setPoint = service.thermostat("TV-1001").get("SetPointTemp").getAsInt();
		// With the service stopped, the set-point upload cannot reach it.
		service.stop();
		press(main.findViewById(R.id.thermostat_up_down), true);
		idle(2500);

		// The app reports the failure, puts the old set point back both in its data and on screen,
		// and leaves NHNotification.uploadError false.
		assertEquals("The settings of Living room could not be updated.", alertMessage());
		assertEquals(setPoint, NHHelper.findThermostatFromSerialNumber("TV-1001").getSetPointTemp());
		assertTrue(text(main, R.id.thermostat_set_to).contains(NHHelper.getTemperature(setPoint, true, true, true)));
		assertFalse(NHNotification.uploadError);
	}

	@Test
	public void anExpiredSessionLeadsToANewLogin() {
		loggedIn();
		String session = Config.SESSION_ID;
		service.expireSessions();
		// The 4000 ms idle lets the app meet the expired session and log in again; the list still
		// shows, and a later change reaches the service.
		idle(4000);
		assertNotEquals(session, Config.SESSION_ID);
		assertTrue(Phone.texts(main).contains("Living room"));
		int setPoint = service.thermostat("TV-1001").get("SetPointTemp").getAsInt();
		clickRow(main, R.id.thermostats_list, "Living room");
		press(main.findViewById(R.id.thermostat_up_down), true);
		idle(2500);
		assertEquals(setPoint + 55, service.thermostat("TV-1001").get("SetPointTemp").getAsInt());
	}
}
