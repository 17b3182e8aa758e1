/*
 * Loads an NHNotificationGet from a JSON string, stream or file through Gson, and serializes it
 * back to a string or a file. Every loader overwrites the one stored object and every exporter
 * reads it, so getNHNotificationGet reflects the last successful load or set call. Errors are
 * printed, then signalled by false or null.
 */
package json.NHNotificationGet;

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

public class NHNotificationGetParser implements IDDataParser {
    private NHNotificationGet NHNotificationGet;

    public NHNotificationGet getNHNotificationGet() {
        return NHNotificationGet;
    }

    public void setNHNotificationGet(NHNotificationGet NHNotificationGet) {
        this.NHNotificationGet = NHNotificationGet;
    }

    public boolean Parse(String jsonData) {
        try {
            Gson gson = new Gson();
            // Assignment happens only after fromJson succeeds, so a failed parse keeps the earlier
            // object.
            NHNotificationGet = gson.fromJson(jsonData, NHNotificationGet.class);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean Parse(InputStream jsonStream) {
        try {
            // No charset is given, so the stream is decoded with the platform default charset and
            // parsed incrementally by JsonReader.
            InputStreamReader inputReader = new InputStreamReader(jsonStream);
            JsonReader jsonReader = new JsonReader(inputReader);
            Gson gson = new Gson();
            NHNotificationGet = gson.fromJson(jsonReader, NHNotificationGet.class);
            // The caller's stream is closed here once parsing has succeeded.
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

            // Returns false quietly for a missing path; other read or parse errors go through the
            // catch below.
            if (!fileProbe.exists()) return false;

            // Try-with-resources closes the FileReader even when Gson throws; FileReader decodes
            // with the platform default charset.
            try (FileReader fileReader = new FileReader(fileLocation)) {
                /* see if we can use gson to get this done */
                JsonReader jsonReader = new JsonReader(fileReader);
                Gson gson = new Gson();

                NHNotificationGet = gson.fromJson(jsonReader, NHNotificationGet.class);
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
            return gson.toJson(NHNotificationGet);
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

            // Passing the class makes Gson serialize by the declared type; an IOException from
            // opening or writing the file yields false.
            gson.toJson(NHNotificationGet, NHNotificationGet.class, jsonWriter);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }
}
