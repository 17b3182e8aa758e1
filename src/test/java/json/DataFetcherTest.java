/*
 * Runs DataFetcher's static fetches against a TorviliaStandIn fed from stubs/standin.json and
 * listening on the port of DataFetcher.TorviliaServer, so the library's requests reach it. Every
 * fetch reports to the shared done delegate, which stores the response status. await clears that
 * status and idles the main looper until it is set again, so each fetch finishes before the next
 * one starts. The single test logs in, reads and posts a thermostat, follows notifications by
 * sequence number, and ends with a rejected session.
 */
package json;

import static org.junit.Assert.assertEquals;

import com.torvilia.app.Phone;

import java.io.File;
import java.net.URI;

import json.NHAuthenticateGet.NHAuthenticateGetParser;
import json.NHNotificationGet.NHNotificationGetParser;
import json.NHShared.ThermostatSettings;
import json.NHThermostatGet.NHThermostatGetParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TorviliaStandIn;
import velrolor.datafetch.IDAsyncDataFetcherContent;
import velrolor.datafetch.IDDataController;
import velrolor.datafetch.IDDataSource;
import velrolor.datafetch.IDDownloadDelegateI;

/** DataFetcher's public fetches as a caller of the library makes them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataFetcherTest {
	TorviliaStandIn service;
	/**
	 * All callbacks are empty; results are read from the parsers and from status instead.
	 */
	final IDDataController controller = new IDDataController() {
		public void OnDataLoadSuccesfull(String dataID) { }
		public void OnDataLoadSuccesfull(IDAsyncDataFetcherContent content) { }
		public void OnDataLoadProgressUpdate(int percentage, String dataID) { }
		public void OnDataLoadFail() { }
		public String getNewestVersionForDataSource(IDDataSource source) { return null; }
	};
	/**
	 * Zero means no answer yet. Only OnSucces sets it, so a fetch that ends in OnFail leaves await
	 * waiting out its roughly five-second limit.
	 */
	int status;

	final IDDownloadDelegateI done = new IDDownloadDelegateI() {
		public void OnSucces(IDAsyncDataFetcherContent content) { status = content.getStatusCode(); }
		public void OnFail(IDAsyncDataFetcherContent content) { }
		public void onProgressUpdate(IDAsyncDataFetcherContent content, int percentage, String dataID) { }
	};

	@Before
	public void start() throws Exception {
		Phone.freshProcess();
		service = new TorviliaStandIn(new File("stubs/standin.json")).start(URI.create(DataFetcher.TorviliaServer).getPort());
	}

	@After
	public void stop() {
		service.stop();
	}

	void await() {
		// Without this reset, the status left by the previous fetch would end the wait at once.
		status = 0;
		Phone.idleUntil(() -> status != 0);
	}

	@Test
	public void oneThermostatAndTheNotificationOfItsChange() {
		NHAuthenticateGetParser login = new NHAuthenticateGetParser();
		DataFetcher.NHAuthenticateGetFetch("ben@example.com", "cosy-flat", login, controller, done);
		await();
		// This session id is passed to every later fetch except the last one.
		String session = login.getNHAuthenticateGet().getSessionId();

		NHThermostatGetParser one = new NHThermostatGetParser();
		DataFetcher.NHThermostatGetFetch(session, "TV-2001", one, controller, done);
		await();
		assertEquals(200, status);
		assertEquals("Lounge", one.getNHThermostatGet().getRoom());

		// The same settings object is posted twice, with only the set point changed between the
		// posts.
		ThermostatSettings settings = new ThermostatSettings();
		settings.setSetPointTemp(2250);
		settings.setScheduleMode(3);
		DataFetcher.NHThermostatPostFetch(session, "TV-2001", settings, null, controller, done);
		await();
		// A new poller sends 0 and gets only what comes after: it learns the newest number first.
		NHNotificationGetParser notification = new NHNotificationGetParser();
		DataFetcher.NHNotificationGetFetch(session, "0", notification, controller, done);
		await();
		settings.setSetPointTemp(2300);
		DataFetcher.NHThermostatPostFetch(session, "TV-2001", settings, null, controller, done);
		await();
		// Sending the sequence number from the first answer asks only for what came after it,
		// which is the second post; the parser is reused and its result is overwritten.
		DataFetcher.NHNotificationGetFetch(session, "" + notification.getNHNotificationGet().getSequenceNr(), notification, controller, done);
		await();
		assertEquals(2, notification.getNHNotificationGet().getAction());
		// The notification has to carry the value from the second post, not the first one.
		assertEquals(2300, notification.getNHNotificationGet().getThermostat().getSetPointTemp());

		// A session the login never returned must be refused. The 401 comes back through OnSucces,
		// since that is the only place status is set.
		DataFetcher.NHThermostatGetFetch("expired", "TV-2001", new NHThermostatGetParser(), controller, done);
		await();
		assertEquals(401, status);
	}
}
