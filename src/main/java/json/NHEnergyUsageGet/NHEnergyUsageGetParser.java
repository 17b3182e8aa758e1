/*
 * Turns JSON text, streams or files into an NHEnergyUsageGet object with Gson, and writes that
 * object back out as a string or a file. Each load method replaces the single stored object, and
 * the export methods serialize whatever that object is at the time. Failures are printed and
 * reported as false or null rather than thrown.
 */
package json.NHEnergyUsageGet;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import velrolor.datafetch.IDDataParser;
import velrolor.helpers.Helpers;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class NHEnergyUsageGetParser implements IDDataParser {
    private NHEnergyUsageGet NHEnergyUsageGet;

    public NHEnergyUsageGet getNHEnergyUsageGet() {
        return NHEnergyUsageGet;
    }

    public void setNHEnergyUsageGet(NHEnergyUsageGet NHEnergyUsageGet) {
        this.NHEnergyUsageGet = NHEnergyUsageGet;
    }

    public boolean Parse(String jsonData) {
        try {
            Gson gson = new Gson();
            // The field is replaced only once fromJson returns, so malformed input leaves the
            // previous object in place and the method returns false.
            NHEnergyUsageGet = gson.fromJson(jsonData, NHEnergyUsageGet.class);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean Parse(InputStream jsonStream) {
        try {
            // Helpers.inputStreamAsString turns the stream into a String before Gson sees it.
            String jsonData = Helpers.inputStreamAsString(jsonStream);
            Gson gson = new Gson();
            NHEnergyUsageGet = gson.fromJson(jsonData, NHEnergyUsageGet.class);
            // Closes the caller's stream after a successful parse, so the stream cannot be read
            // again.
            jsonStream.close();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean ReadFromFile(String fileLocation)
    {
        try {

            File fileProbe = new File(fileLocation);

            // A missing path returns false without printing anything.
            if (!fileProbe.exists()) return false;

            try (FileReader fileReader = new FileReader(fileLocation)) {
                /* see if we can use gson to get this done */
                JsonReader jsonReader = new JsonReader(fileReader);
                Gson gson = new Gson();

                NHEnergyUsageGet = gson.fromJson(jsonReader, NHEnergyUsageGet.class);
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public String ToJsonString() {
        try {
            Gson gson = new Gson();
            // If nothing has been loaded or set yet, Gson renders the null field as the text null.
            return gson.toJson(NHEnergyUsageGet);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean WriteToFile(String dstFile) {
        /* see if we can use gson to get this done */
        try (JsonWriter jsonWriter = new JsonWriter(new FileWriter(dstFile))) { // closes underlying writer
            Gson gson = new Gson();

            // FileWriter creates or truncates dstFile. Only IOException is caught, so other
            // runtime exceptions from Gson reach the caller.
            gson.toJson(NHEnergyUsageGet, NHEnergyUsageGet.class, jsonWriter);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }
}
