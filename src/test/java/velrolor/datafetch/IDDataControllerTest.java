/*
 * Tests IDDataController against a local HttpServer on a free port. The server logs each request's
 * path and body and answers by path: /version gives a JSON map from source name to version, /rooms
 * gives valid JSON, /file gives plain text, and every other path gets text that does not parse.
 * Source is an in-memory IDDataSource that accepts a download only if it parses as a JSON object.
 * controller() wires a version source and records the controller's callbacks in loaded and the
 * delegate's reports in reports. The tests cover version-driven loading, failure reporting,
 * running without a version source, queue order with one connection, a file download, and
 * IDDataPersister.
 */
package velrolor.datafetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.torvilia.app.Phone;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDDataControllerTest {
	HttpServer server;
	String base;
	/**
	 * The lists are synchronized because the server's handler thread appends to them while the
	 * test thread reads.
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
	final List<String> reports = new ArrayList<String>();
	final List<String> loaded = new ArrayList<String>();

	@Before
	public void serve() throws Exception {
		Phone.freshProcess();
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			requests.add(path);
			// Every request body is kept in order, so a test can look up the body of a PUT by its
			// position.
			bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// For example, a request for /prices gets "not json {", which Source.setData rejects.
			String body = path.equals("/version") ? "{\"rooms\":\"2\",\"prices\":\"1\"}" : path.equals("/rooms") ? "{\"rooms\":[\"Hall\"]}"
					: path.equals("/file") ? "file body" : "not json {";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** A caller's data source: JSON kept in memory, checked by parsing. */
	class Source implements IDDataSource {
		final String url;
		String data, temp, version;
		/**
		 * Counts saveToTempFile calls, so a test can prove that a source was never downloaded.
		 */
		int downloads;

		Source(String path, String data, String version) {
			this.url = base + path;
			this.data = data;
			this.version = version;
		}

		public String getURL() { return url; }
		public IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode getRequestType() { return IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode.GET; }
		public ArrayList<NameValuePair> getHeaders() { return null; }
		public boolean hasData() { return data != null; }
		public String getDataVersion() { return version; }
		public boolean GetVersionCheck() { return true; }
		public boolean getSatisfiedWithCache() { return false; }
		public void saveToTempFile(byte[] bytes) { temp = new String(bytes, StandardCharsets.UTF_8); downloads++; }
		/**
		 * fromTempFile is ignored. Only the last download is parsed; on failure data keeps its
		 * previous value, so hasData does not change.
		 */
		public boolean setData(boolean fromTempFile) {
			try {
				JsonParser.parseString(temp).getAsJsonObject();
				data = temp;
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		public void renameTempFileToValidFile() { }
		/**
		 * Only the version is stored here, because setData has already replaced data.
		 */
		public void setDataAndSaveToFile(String version) { this.version = version; }
	}

	IDDataController controller(final Source versions) {
		IDDataController controller = new IDDataController() {
			public void OnDataLoadSuccesfull(String dataID) { }
			public void OnDataLoadSuccesfull(IDAsyncDataFetcherContent content) { loaded.add(content.getDataID()); }
			public void OnDataLoadProgressUpdate(int percentage, String dataID) { }
			public void OnDataLoadFail() { }
			// Looks up the source's path without the leading slash in the version source's JSON.
			// For example, base+"/rooms" gives the key "rooms", which returns "2" from the
			// /version answer.
			public String getNewestVersionForDataSource(IDDataSource source) {
				return JsonParser.parseString(versions.data).getAsJsonObject().get(((Source) source).url.substring(base.length() + 1)).getAsString();
			}
		};
		// Set here for every test; the test without a version source clears it afterwards.
		controller.setVersionSource(versions);
		controller.setCallbackDelegate(new IDDataControllerDelegateI() {
			public void dataLoadComplete() { reports.add("complete"); }
			public void dataLoadFromCacheComplete() { reports.add("from cache"); }
			public void dataLoadFailed() { reports.add("failed"); }
		});
		return controller;
	}

	@Test
	public void loadsChangedSourcesAfterTheVersionSourceAndKeepsUnchangedOnes() {
		// rooms has no version while the server lists "2"; prices holds version "1", the same as
		// the server's, so only rooms should be fetched.
		Source versions = new Source("/version", null, null);
		Source rooms = new Source("/rooms", null, null);
		Source prices = new Source("/prices", "{\"price\":3}", "1");
		IDDataController controller = controller(versions);
		controller.registerDataSource(rooms, "rooms");
		controller.registerDataSource(prices, "prices");
		controller.startGetData();
		Phone.idleUntil(() -> reports.contains("complete"));

		// Exact list equality also proves the order: the version source is fetched first, and
		// /prices is never requested.
		assertEquals(Arrays.asList("/version", "/rooms"), requests);
		assertEquals("{\"rooms\":[\"Hall\"]}", rooms.data);
		// The version from the version source reaches the source through setDataAndSaveToFile.
		assertEquals("2", rooms.version);
		assertEquals(0, prices.downloads);
		assertEquals("{\"price\":3}", prices.data);
		// Sources that are already current are reported as loaded from cache before the overall
		// completion.
		assertEquals(Arrays.asList("from cache", "complete"), reports);
	}

	@Test
	public void aSourceThatDoesNotParseOrCannotBeFetchedIsReportedAsFailed() {
		Source versions = new Source("/version", null, null);
		// prices has no cached data, and the server answers /prices with text that does not parse,
		// so setData fails.
		Source prices = new Source("/prices", null, null);
		IDDataController controller = controller(versions);
		controller.registerDataSource(prices, "prices");
		controller.startGetData();
		Phone.idleUntil(() -> reports.contains("failed"));
		assertFalse(prices.hasData());
		assertFalse(reports.contains("complete"));

		reports.clear();
		loaded.clear();
		// With the server stopped, even the version source cannot be fetched on the second run.
		server.stop(0);
		controller.startGetData();
		Phone.idleUntil(() -> reports.contains("failed"));
		// The extra idle gives any late callback time to arrive and break the exact list
		// comparison below.
		Phone.idle(300);
		// The cache report still comes first; a failure instead of completion, and no per-source
		// loads, are expected.
		assertEquals(Arrays.asList("from cache", "failed"), reports);
		assertTrue(loaded.isEmpty());
	}

	@Test
	public void withoutAVersionSourceTheSourcesLoadAtOnce() {
		// The version source is given data so that version lookups would work, then removed, so
		// loading must not depend on it.
		IDDataController controller = controller(new Source("/version", "{\"rooms\":\"2\"}", null));
		controller.setVersionSource(null);
		Source rooms = new Source("/rooms", null, null);
		controller.registerDataSource(rooms, "rooms");
		controller.startGetData();
		Phone.idleUntil(() -> reports.contains("complete"));
		assertEquals("{\"rooms\":[\"Hall\"]}", rooms.data);
	}

	@Test
	public void theQueueStartsHighPriorityFirstAndAPutSendsItsBody() {
		IDDataController controller = controller(new Source("/version", null, null));
		// With one connection the requests run one at a time, so the server's log shows the queue
		// order.
		controller.setMaxConnections(1);
		IDDownloadDelegateI ignore = new IDDownloadDelegateI() {
			public void OnSucces(IDAsyncDataFetcherContent content) { }
			public void OnFail(IDAsyncDataFetcherContent content) { }
			public void onProgressUpdate(IDAsyncDataFetcherContent content, int percentage, String dataID) { }
		};
		controller.fetchJsonAndGetBoolean(base + "/first", null, null, "first", null, IDDataController.IDDataControllerDataType.JSON, IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode.GET, ignore);
		controller.fetchJsonAndGetBoolean(base + "/put", "{\"a\":1}", null, "put", null, IDDataController.IDDataControllerDataType.JSON, IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode.PUT, ignore);
		controller.startGetData();
		Phone.idleUntil(() -> requests.size() == 3);
		// /version, asked for last by startGetData, goes ahead of the earlier /put; /first, queued
		// first, still goes before it.
		assertEquals(Arrays.asList("/first", "/version", "/put"), requests);
		// Index 2 is the /put request in the order asserted above.
		assertEquals("{\"a\":1}", bodies.get(2));
	}

	@Test
	public void aFileDownloadLandsOnDiskOnce() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.txt");
		IDDataController controller = controller(new Source("/version", null, null));
		// true shows that a download was queued; a null delegate is accepted.
		assertTrue(controller.fetchFileIfNeededAndGetBoolean(base + "/file", "file", file.getPath(), IDDataController.IDDataControllerDataType.IMAGE, IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode.GET, null));
		// The file appearing with a length above zero marks the finished download.
		Phone.idleUntil(() -> file.exists() && file.length() > 0);
		assertEquals("file body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// false shows that, with the file already on disk, no second download is queued.
		assertFalse(controller.fetchFileIfNeededAndGetBoolean(base + "/file", "file", file.getPath(), IDDataController.IDDataControllerDataType.IMAGE, IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode.GET, null));
	}

	@Test
	public void persisterSavesAndLoadsFilesAndPreferences() {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// init must run before the save and load calls. It takes the path kind, the directory, the
		// preferences and the context.
		IDDataPersister.init(IDDataPersister.IDDataPersisterPath.CACHE, dir, RuntimeEnvironment.getApplication().getSharedPreferences("test", 0), RuntimeEnvironment.getApplication());
		IDDataPersister.saveDataToFile("rooms.json", "{\"rooms\":2}".getBytes());
		assertEquals("{\"rooms\":2}", IDDataPersister.loadDataFromFile("rooms.json"));
		assertTrue(IDDataPersister.doesFileExistAtPath(new File(dir, "rooms.json").getPath()));
		IDDataPersister.saveToSharedPreferences("unit", "C");
		assertEquals("C", IDDataPersister.getFromSharedPreferences("unit"));
	}
}
