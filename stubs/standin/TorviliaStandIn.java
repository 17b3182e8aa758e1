package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Torvilia heating service, which can't be had here: it answers the app's calls
 * on this machine, from the accounts and thermostats in its data file (stubs/standin.json).
 * Sessions come from authenticate; a settings post changes the thermostat; every change, and
 * every thermostat the data file adds, changes or removes on disk, becomes a notification.
 * Energy use is computed from each thermostat's hourly heating profile.
 * Run: TorviliaStandIn [port] [data file]; it listens on 127.0.0.1.
 */
public class TorviliaStandIn {
	static final long HOLD_OPEN_MS = 2000;
	final Gson gson = new Gson();
	final File dataFile;
	HttpServer server;
	JsonArray accounts;
	long dataModified;
	/** Session id to the account's Email. */
	final Map<String, String> sessions = new HashMap<>();
	/** Notifications in order: each {SequenceNr, Action, Thermostat} and the account's Email. */
	final List<JsonObject> changes = new ArrayList<>();

	public TorviliaStandIn(File dataFile) throws IOException {
		this.dataFile = dataFile;
		accounts = read();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/standin.json");
		new TorviliaStandIn(data).start(port);
		System.out.println("Torvilia stand-in on http://127.0.0.1:" + port + " from " + data);
	}

	public TorviliaStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/api/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Forgets every session, as the service does when sessions expire. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** The thermostat as the service holds it now, or null. */
	public synchronized JsonObject thermostat(String serial) {
		for (JsonElement account : accounts)
			for (JsonObject t : thermostats(account.getAsJsonObject()))
				if (t.get("SerialNumber").getAsString().equals(serial))
					return t;
		return null;
	}

	synchronized JsonObject account(String sessionId) {
		for (JsonElement a : accounts)
			if (a.getAsJsonObject().get("Email").getAsString().equals(sessions.get(sessionId)))
				return a.getAsJsonObject();
		return null;
	}

	JsonArray read() throws IOException {
		dataModified = dataFile.lastModified();
		return JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
	}

	static List<JsonObject> thermostats(JsonObject account) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement group : account.getAsJsonArray("Groups"))
			for (JsonElement t : group.getAsJsonObject().getAsJsonArray("Thermostats"))
				list.add(t.getAsJsonObject());
		return list;
	}

	/** A thermostat as the app gets it: with its group's name, without the heating profile. */
	static JsonObject shown(JsonObject account, JsonObject thermostat) {
		JsonObject copy = thermostat.deepCopy();
		copy.remove("HeatingProfile");
		for (JsonElement group : account.getAsJsonArray("Groups"))
			if (group.getAsJsonObject().getAsJsonArray("Thermostats").contains(thermostat))
				copy.addProperty("GroupName", group.getAsJsonObject().has("GroupName") ? group.getAsJsonObject().get("GroupName").getAsString() : "");
		return copy;
	}

	void notify(JsonObject account, int action, JsonObject thermostat) {
		JsonObject n = new JsonObject();
		n.addProperty("SequenceNr", changes.size() + 1);
		n.addProperty("Action", action);
		n.add("Thermostat", shown(account, thermostat));
		n.addProperty("Email", account.get("Email").getAsString());
		changes.add(n);
		notifyAll();
	}

	/** Turns what the data file adds, changes and removes into notifications 1, 2 and 3. */
	synchronized void reloadIfChanged() throws IOException {
		if (dataFile.lastModified() == dataModified)
			return;
		JsonArray fresh = read();
		for (JsonElement a : fresh) {
			JsonObject account = a.getAsJsonObject();
			Map<String, JsonObject> before = new LinkedHashMap<>();
			for (JsonElement old : accounts)
				if (old.getAsJsonObject().get("Email").equals(account.get("Email")))
					for (JsonObject t : thermostats(old.getAsJsonObject()))
						before.put(t.get("SerialNumber").getAsString(), shown(old.getAsJsonObject(), t));
			for (JsonObject t : thermostats(account)) {
				JsonObject was = before.remove(t.get("SerialNumber").getAsString());
				if (was == null)
					notify(account, 1, t);
				else if (!was.equals(shown(account, t)))
					notify(account, 2, t);
			}
			for (JsonObject gone : before.values())
				notify(account, 3, gone);
		}
		accounts = fresh;
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object body;
		try {
			int recorded;
			synchronized (this) {
				recorded = changes.size();
			}
			reloadIfChanged();
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex);
			if (path.equals("/api/authenticate/user")) {
				body = authenticate(JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
			} else {
				JsonObject account = account(q.get("sessionid"));
				if (account == null) {
					status = 401;
					body = new JsonObject();
				} else if (path.equals("/api/notification")) {
					body = nextChange(account, Integer.parseInt(q.getOrDefault("sequencenr", "0")), recorded);
				} else if (path.equals("/api/thermostats")) {
					body = thermostatsReply(account);
				} else {
					JsonObject t = thermostat(q.get("serialnumber"));
					if (t == null || !thermostats(account).contains(t)) {
						status = 404;
						body = new JsonObject();
					} else if (path.equals("/api/thermostat") && ex.getRequestMethod().equals("POST")) {
						body = settings(account, t, JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
					} else if (path.equals("/api/thermostat")) {
						synchronized (this) {
							body = shown(account, t);
						}
					} else if (path.equals("/api/energyusage")) {
						body = energyUsage(account, t, q.get("view"), q.get("date"), Integer.parseInt(q.getOrDefault("history", "0")));
					} else {
						status = 404;
						body = new JsonObject();
					}
				}
			}
		} catch (Exception e) {
			status = 400;
			body = new JsonObject();
		}
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	synchronized JsonObject authenticate(JsonObject login) {
		JsonObject reply = new JsonObject();
		for (JsonElement a : accounts) {
			JsonObject account = a.getAsJsonObject();
			if (account.get("Email").getAsString().equalsIgnoreCase(login.get("Email").getAsString())) {
				if (!account.get("Password").getAsString().equals(login.get("Password").getAsString())) {
					reply.addProperty("ErrorCode", 2);
					return reply;
				}
				String id = UUID.randomUUID().toString();
				sessions.put(id, account.get("Email").getAsString());
				reply.addProperty("SessionId", id);
				reply.addProperty("ErrorCode", 0);
				return reply;
			}
		}
		reply.addProperty("ErrorCode", 1);
		return reply;
	}

	synchronized JsonObject thermostatsReply(JsonObject account) {
		JsonArray groups = new JsonArray();
		for (JsonElement g : account.getAsJsonArray("Groups")) {
			JsonObject group = new JsonObject();
			if (g.getAsJsonObject().has("GroupName"))
				group.add("GroupName", g.getAsJsonObject().get("GroupName"));
			JsonArray list = new JsonArray();
			for (JsonElement t : g.getAsJsonObject().getAsJsonArray("Thermostats"))
				list.add(shown(account, t.getAsJsonObject()));
			group.add("Thermostats", list);
			groups.add(group);
		}
		JsonObject reply = new JsonObject();
		reply.add("Groups", groups);
		return reply;
	}

	synchronized JsonObject settings(JsonObject account, JsonObject thermostat, JsonObject settings) {
		for (String key : new String[] { "SetPointTemp", "ScheduleMode", "OperatingMode", "HoldSetPointDateTime", "Schedules" })
			if (settings.has(key))
				thermostat.add(key, settings.get(key));
		notify(account, 2, thermostat);
		return new JsonObject();
	}

	/**
	 * The next change after sequenceNr for this account; held open a while when there is none.
	 * Sequence number 0 comes from a new poller, which has just fetched the whole list: it gets no
	 * change recorded before its request arrived, only those after the first {@code recorded}.
	 * The data file is read again at the start of each request, and the changes that this reading
	 * finds are new, so they still go to a poll with 0.
	 */
	synchronized JsonObject nextChange(JsonObject account, int sequenceNr, int recorded) throws InterruptedException {
		if (sequenceNr == 0)
			sequenceNr = recorded;
		long until = System.currentTimeMillis() + HOLD_OPEN_MS;
		while (true) {
			for (JsonObject n : changes)
				if (n.get("SequenceNr").getAsInt() > sequenceNr && n.get("Email").equals(account.get("Email"))) {
					JsonObject reply = n.deepCopy();
					reply.remove("Email");
					return reply;
				}
			long left = until - System.currentTimeMillis();
			if (left <= 0)
				break;
			wait(left);
		}
		JsonObject none = new JsonObject();
		none.addProperty("SequenceNr", Math.max(sequenceNr, changes.size()));
		none.addProperty("Action", 0);
		return none;
	}

	/** Heating minutes in one hour of one day: the profile, varied from day to day, none in the future. */
	static int minutes(JsonObject thermostat, LocalDate day, int hour, LocalDateTime now) {
		if (day.atTime(hour, 0).isAfter(now))
			return 0;
		double factor = 0.6 + 0.04 * ((day.getDayOfYear() * 37) % 11);
		return (int) Math.min(60, Math.round(thermostat.getAsJsonArray("HeatingProfile").get(hour).getAsInt() * factor));
	}

	static int dayMinutes(JsonObject thermostat, LocalDate day, LocalDateTime now) {
		int sum = 0;
		for (int h = 0; h < 24; h++)
			sum += minutes(thermostat, day, h, now);
		return sum;
	}

	synchronized JsonObject energyUsage(JsonObject account, JsonObject thermostat, String view, String date, int history) {
		boolean mondayFirst = account.get("MondayIsFirstDay").getAsBoolean();
		LocalDateTime now = LocalDateTime.now(ZoneOffset.of(thermostat.get("TZOffset").getAsString()));
		LocalDate day = date.length() == 4 ? LocalDate.of(Integer.parseInt(date), 1, 1) : LocalDate.parse(date.substring(0, 10));
		JsonArray periods = new JsonArray();
		for (int p = 0; p <= history; p++) {
			List<Integer> values = new ArrayList<>();
			if ("day".equals(view)) {
				LocalDate d = day.minusDays(p);
				for (int h = 0; h < 24; h++)
					values.add(minutes(thermostat, d, h, now));
			} else if ("week".equals(view)) {
				DayOfWeek first = mondayFirst ? DayOfWeek.MONDAY : DayOfWeek.SUNDAY;
				LocalDate start = day.minusDays((day.getDayOfWeek().getValue() - first.getValue() + 7) % 7).minusWeeks(p);
				for (int d = 0; d < 7; d++)
					values.add(dayMinutes(thermostat, start.plusDays(d), now));
			} else {
				int year = day.getYear() - p;
				for (int m = 1; m <= 12; m++) {
					int sum = 0;
					LocalDate d = LocalDate.of(year, m, 1);
					for (int i = 0; i < d.lengthOfMonth(); i++)
						sum += dayMinutes(thermostat, d.plusDays(i), now);
					values.add(sum);
				}
			}
			JsonArray usage = new JsonArray();
			for (int i = values.size() - 1; i >= 0; i--) {
				JsonObject u = new JsonObject();
				u.addProperty("Minutes", values.get(i));
				usage.add(u);
			}
			JsonObject period = new JsonObject();
			period.add("Usage", usage);
			periods.add(period);
		}
		JsonObject reply = new JsonObject();
		reply.add("EnergyUsage", periods);
		reply.addProperty("MondayIsFirstDay", mondayFirst);
		return reply;
	}
}
