/*
 * Loads one Thermostat from JSON text, a stream or a file into a single held field, and writes
 * that field back out as a JSON string or file. Each successful read replaces the held object, so
 * a later write or ToJsonString reflects the most recent read or setter call. Every method prints
 * the stack trace and returns false or null on failure instead of throwing.
 */
package json.NHThermostatGet;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import velrolor.datafetch.IDDataParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import json.NHShared.Thermostat;

public class NHThermostatGetParser implements IDDataParser {

	private Thermostat NHThermostatGet;

	public Thermostat getNHThermostatGet() {
		return NHThermostatGet;
	}

	public void setNHThermostatGet(Thermostat nHThermostatGet) {
		this.NHThermostatGet = nHThermostatGet;
	}

	@Override
	public boolean Parse(String jsonData) {
		try {
			Gson gson = new Gson();
			// Gson returns null for empty input, so an empty string still returns true but leaves
			// the field null.
			NHThermostatGet = gson.fromJson(jsonData, Thermostat.class);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	@Override
	public boolean Parse(InputStream jsonStream) {
		try {
			InputStreamReader streamReader = new InputStreamReader(jsonStream);
			JsonReader reader = new JsonReader(streamReader);
			Gson gson = new Gson();
			NHThermostatGet = gson.fromJson(reader, Thermostat.class);
			// The caller's stream is closed here once reading finishes.
			jsonStream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean ReadFromFile(String fileLocation) {
		try {
			File f = new File(fileLocation);
			// A missing file returns false without printing anything.
			if (!f.exists())
				return false;
			try (FileReader freader = new FileReader(fileLocation)) {
				JsonReader reader = new JsonReader(freader);
				Gson gson = new Gson();
				NHThermostatGet = gson.fromJson(reader, Thermostat.class);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public String ToJsonString() {
		try {
			Gson gson = new Gson();
			// A null field serializes as the text null rather than failing.
			return gson.toJson(NHThermostatGet);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean WriteToFile(String fileLocation) {
		try (JsonWriter writer = new JsonWriter(new FileWriter(fileLocation))) {
			Gson gson = new Gson();
			gson.toJson(NHThermostatGet, Thermostat.class, writer);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
