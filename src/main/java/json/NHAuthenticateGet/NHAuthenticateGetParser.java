/*
 * Converts the authenticate reply between JSON and an NHAuthenticateGet using Gson. The two Parse
 * overloads and ReadFromFile replace the one held object, while ToJsonString and WriteToFile
 * serialize whatever it currently holds. Failures print a stack trace and return false or null
 * rather than throwing.
 */
package json.NHAuthenticateGet;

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

public class NHAuthenticateGetParser implements IDDataParser {

	private NHAuthenticateGet NHAuthenticateGet;
	
	public NHAuthenticateGet getNHAuthenticateGet() {
		return NHAuthenticateGet;
	}
	public void setNHAuthenticateGet(NHAuthenticateGet nHAuthenticateGet) {
		NHAuthenticateGet = nHAuthenticateGet;
	}
	
	public boolean Parse(String data) {
        boolean result;
        try {
        	Gson gson = new Gson();
        	// If the JSON is malformed, Gson throws before the assignment, so the previous object
        	// is kept and false is returned.
        	NHAuthenticateGet = gson.fromJson(data, NHAuthenticateGet.class);
        	result = true;
        } catch (Exception e) {
			e.printStackTrace();
        	result = false;
        }
        return result;
	}
	
	public boolean Parse(InputStream data) {
        boolean result;
        try {
        	InputStreamReader streamReader = new InputStreamReader(data);
        	JsonReader jsonReader = new JsonReader(streamReader);
        	Gson gson = new Gson();
        	NHAuthenticateGet = gson.fromJson(jsonReader, NHAuthenticateGet.class);
            // The caller's stream is closed only after a successful parse; an exception skips this
            // line.
            data.close();
        	result = true;
        } catch (Exception e) {
			e.printStackTrace();
        	result = false;
        }
        return result;
	}

	public boolean ReadFromFile(String location) {
        boolean result;
        try {
        	File file = new File(location);
        	// A missing file returns false and leaves the held object unchanged.
        	if (!file.exists()) {
        		result = false;
        	} else {
	        	try (FileReader fileReader = new FileReader(location)) {
	        		JsonReader jsonReader = new JsonReader(fileReader);
	        		Gson gson = new Gson();
	        		NHAuthenticateGet = gson.fromJson(jsonReader, NHAuthenticateGet.class);
	        	}
	        	result = true;
        	}
        } catch (Exception e) {
			e.printStackTrace();
        	result = false;
        }		
		return result;
	}

	public String ToJsonString() {
		String result;
        try {
        	Gson gson = new Gson();
        	result = gson.toJson(NHAuthenticateGet);
        } catch (Exception e) {
			e.printStackTrace();
        	result = null;
        }
        return result;
	}
	
	public boolean WriteToFile(String location) {
        boolean result;
        // Try-with-resources closes the writer. Only IOException is caught, so a runtime exception
        // from Gson reaches the caller.
        try (JsonWriter jsonWriter = new JsonWriter(new FileWriter(location))) {
        	Gson gson = new Gson();
        	gson.toJson(NHAuthenticateGet, NHAuthenticateGet.class, jsonWriter);
        	result = true;
        } catch (IOException e) {
			e.printStackTrace();
        	result = false;
        }
        return result;
	}
	
}
