/*
 * Loads an NHThermostatsGet object from JSON text, a stream or a file into a single held field,
 * and writes it back as a JSON string or file, following the same pattern as the single-thermostat
 * parser. Reads overwrite the field, and writes serialize whatever it currently holds. Errors are
 * printed and reported as false or null.
 */
package json.NHThermostatsGet;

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

public class NHThermostatsGetParser implements IDDataParser {

	private NHThermostatsGet NHThermostatsGet;

	public NHThermostatsGet getNHThermostatsGet() {
		return NHThermostatsGet;
	}

	public void setNHThermostatsGet(NHThermostatsGet nHThermostatsGet) {
		this.NHThermostatsGet = nHThermostatsGet;
	}

	@Override
	public boolean Parse(String tempFileName) {
		try {
			Gson gson = new Gson();
			// The argument is handed to Gson as JSON text to deserialize, not opened as a file.
			NHThermostatsGet = gson
					.fromJson(tempFileName, NHThermostatsGet.class);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	@Override
	public boolean Parse(InputStream fileStream) {
		try {
			InputStreamReader freader = new InputStreamReader(fileStream);
			JsonReader reader = new JsonReader(freader);
			Gson gson = new Gson();
			NHThermostatsGet = gson.fromJson(reader, NHThermostatsGet.class);
			fileStream.close();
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
			if (!f.exists())
				return false;
			try (FileReader freader = new FileReader(fileLocation)) {
				JsonReader reader = new JsonReader(freader);
				Gson gson = new Gson();
				// Leaving the try-with-resources block closes the FileReader that the JsonReader
				// reads from.
				NHThermostatsGet = gson.fromJson(reader, NHThermostatsGet.class);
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
			return gson.toJson(NHThermostatsGet);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean WriteToFile(String fileLocation) {
		// FileWriter creates or truncates the target, and closing the JsonWriter flushes and
		// closes it. Only IOException is caught here, so other Gson errors propagate to the
		// caller.
		try (JsonWriter writer = new JsonWriter(new FileWriter(fileLocation))) {
			Gson gson = new Gson();
			gson.toJson(NHThermostatsGet, NHThermostatsGet.class, writer);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

}
