/*
 * Sends thermostat setting changes to the server one request at a time, and runs one background
 * thread that either simulates temperatures in demo mode or polls a notification endpoint. Upload
 * records the newest settings for each serial number in uploadMap and posts only when no request
 * is in flight. Its completion handler then resends the same serial if the settings changed
 * meanwhile, or moves on to another queued serial. Start creates the worker thread only when
 * runningThread is null, and Stop just clears the running flag that the loops check. The handler,
 * the worker and callers all share these static fields.
 */
package com.torvilia.app;

import android.util.Log;

import com.torvilia.app.activity.Splash;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import json.DataFetcher;
import json.NHNotificationGet.NHNotificationGetParser;
import json.NHShared.Thermostat;
import json.NHShared.ThermostatSettings;
import json.NHThermostatPost.NHThermostatPostParser;
import json.NHThermostatsGet.Groups;

public class NHNotification {

    /**
     * A copy of the settings being posted. While it is non-null a request is in flight, and
     * further Upload calls only update uploadMap.
     */
    static ThermostatSettings currentUpload;
    static String currentSerial;
    /**
     * Newest requested settings per serial number. A second put for the same serial replaces the
     * first, so only the latest change for each thermostat is ever sent.
     */
    static HashMap<String, ThermostatSettings> uploadMap = new HashMap<String, ThermostatSettings>();
    static boolean running = false;
    static Thread runningThread;
    /**
     * Set when a post fails for settings nobody changed meanwhile. It is cleared only when the
     * queue empties, so one failure stays visible for the rest of that batch.
     */
    public static boolean uploadError = false;

    /**
     * Queues the settings for a serial and starts a post if none is running. The callback chains
     * further posts by calling this method again until uploadMap is empty.
     */
    public static void Upload(final ThermostatSettings thermoSetting, String serialNumber) {
        uploadMap.put(serialNumber, thermoSetting);
        if (!Config.demoMode && !"".equals(Config.LOGIN)) {
            if (currentUpload == null) {
                currentSerial = serialNumber;
                currentUpload = new ThermostatSettings();
                currentUpload.setHoldSetPointDateTime(thermoSetting.getHoldSetPointDateTime());
                currentUpload.setScheduleMode(thermoSetting.getScheduleMode());
                currentUpload.setOperatingMode(thermoSetting.getOperatingMode());
                currentUpload.setSetPointTemp(thermoSetting.getSetPointTemp());
                currentUpload.setSchedules(thermoSetting.getSchedules());
                // This JSON snapshot is compared in the callback with the map's current entry to
                // detect edits made while the request was running.
                final String uploading = currentUpload.toJson();
                NHThermostatPostParser parser = new NHThermostatPostParser();
                DataFetcher.NHThermostatPostFetch(Config.SESSION_ID, serialNumber, currentUpload, parser, NHHelper.getDataController(), new NHDataFetcherHandler() {

                    public void Complete(boolean success) {
                        // The callback uses currentSerial, which is set before the post and
                        // cleared only inside this handler, so it names the serial that was sent.
                        Thermostat mThermostat = NHHelper.findThermostatFromSerialNumber(currentSerial);
                        if (success) {
                            mThermostat.setHoldSetPointDateTime(currentUpload.getHoldSetPointDateTime());
                            mThermostat.setScheduleMode(currentUpload.getScheduleMode());
                            mThermostat.setOperatingMode(currentUpload.getOperatingMode());
                            mThermostat.setSetPointTemp(currentUpload.getSetPointTemp());
                            mThermostat.setSchedules(currentUpload.getSchedules());
                        }

                        ThermostatSettings prevSetting = uploadMap.get(currentSerial);
                        // Example: the user sets 21.0, then 21.5 while the first post runs. The
                        // map now holds 21.5, its JSON differs, and the else branch resends it
                        // without rollback or a screen refresh.
                        if (prevSetting.toJson().equals(uploading)) {
                            if (!success && !Config.demoMode)
                            {
                                Log.d("ideal","ResetUpload");
                                // On failure the caller's settings object is rolled back to the
                                // thermostat's last confirmed values, and the screens show the
                                // "update failed" alert. The UI then shows what the server holds.
                                prevSetting.setHoldSetPointDateTime(mThermostat.getHoldSetPointDateTime());
                                prevSetting.setScheduleMode(mThermostat.getScheduleMode());
                                prevSetting.setOperatingMode(mThermostat.getOperatingMode());
                                prevSetting.setSetPointTemp(mThermostat.getSetPointTemp());
                                prevSetting.setSchedules(mThermostat.getSchedules());
                                uploadError = true;
                            }

                            NHFragment.UpdateCurrentFragment(currentSerial);

                            // These fields must be cleared before the recursive Upload, or that
                            // call would find currentUpload non-null and only re-queue.
                            uploadMap.remove(currentSerial);
                            currentUpload = null;
                            currentSerial = null;
                            if (uploadMap.isEmpty()) {
                                Log.d("ideal","EndUpload");
                                uploadError = false;
                            } else {
                                //restart upload
                                for (String key : uploadMap.keySet())
                                {
                                    Log.d("ideal","NewUpload");
                                    // Takes the first key in HashMap iteration order and stops.
                                    // Which waiting serial goes next is not defined.
                                    Upload(uploadMap.get(key), key);
                                    break;
                                }
                            }
                        } else {
                            //reupload
                            Log.d("ideal","ReUpload");
                            // The serial is kept locally because the fields are cleared before
                            // Upload reads them again.
                            String serial = currentSerial;
                            currentUpload = null;
                            currentSerial = null;
                            Upload(uploadMap.get(serial), serial);
                        }
                    }
                });
            }
        } else {
            // In demo mode or with no login, nothing is sent. The settings go straight into the
            // local thermostat, and nothing stays queued.
            uploadMap.remove(serialNumber);
            Thermostat mThermostat = NHHelper.findThermostatFromSerialNumber(serialNumber);
            mThermostat.setHoldSetPointDateTime(thermoSetting.getHoldSetPointDateTime());
            mThermostat.setScheduleMode(thermoSetting.getScheduleMode());
            mThermostat.setOperatingMode(thermoSetting.getOperatingMode());
            mThermostat.setSetPointTemp(thermoSetting.getSetPointTemp());
            mThermostat.setSchedules(thermoSetting.getSchedules());
            NHFragment.UpdateCurrentFragment(serialNumber);
        }
    }

    /**
     * Setting running before the null check means a Start after Stop, while the old thread is
     * still asleep, lets that same thread keep looping instead of starting a second one.
     */
    public static synchronized void Start() {
        running = true;
        if (runningThread == null) {
            runningThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (Config.demoMode) {
                            // Serials whose simulated temperature is currently rising. A serial
                            // not in the list falls.
                            ArrayList<String> goingup = new ArrayList<String>();
                            while (running && Config.demoMode) {
                                for (Groups g : Splash.thermostatParser.getNHThermostatsGet().getGroups()) {
                                    for (Thermostat t : g.getThermostats()) {
                                        int temperature = t.getTemperature();
                                        // Example: 2030 falling drops by 55 to 1975, below 2000,
                                        // so it is clamped to 2000 and marked rising. It then
                                        // gains 55 each minute until it passes 3000, is clamped to
                                        // 3000 and falls again.
                                        t.setTemperature(temperature + (goingup.contains(t.getSerialNumber()) ? 55 : -55));
                                        if (t.getTemperature() < 2000 && !goingup.contains(t.getSerialNumber())) {
                                            t.setTemperature(2000);
                                            goingup.add(t.getSerialNumber());
                                        } else if (t.getTemperature() > 3000 && goingup.contains(t.getSerialNumber())) {
                                            t.setTemperature(3000);
                                            goingup.remove(t.getSerialNumber());
                                        }
                                    }
                                }
                                NHFragment.UpdateCurrentFragment(null);
                                Thread.sleep(60000);
                            }
                            // If demo mode was switched off during the loop, execution falls
                            // through to polling. If the loop ended by Stop instead, the thread
                            // exits here.
                            if (Config.demoMode)
                            {
                                runningThread = null;
                                running = false;
                                return;
                            }
                        }
                        // The first poll sends 0. After that each poll echoes the sequence number
                        // from the last parsed response.
                        int sequencenr = 0;
                        NHNotificationGetParser parser = new NHNotificationGetParser();
                        while (running && !Config.demoMode) {
                            URL url = new URL(DataFetcher.TorviliaServer + "/api/notification?sessionid=" + Config.SESSION_ID + "&sequencenr=" + sequencenr);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("GET");
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            connection.setUseCaches(false);
                            connection.connect();
                            // If both reads of the response code throw, the code stays 0 and takes
                            // the error branch, which waits a minute.
                            int code = 0;
                            try {
                                code = connection.getResponseCode();
                            } catch (Exception e) {
                                try {
                                    code = connection.getResponseCode();
                                } catch (Exception e1) {
                                }
                            }
                            // Demo mode may have been switched on while the request was blocking,
                            // so the response is ignored in that case.
                            if (!Config.demoMode) {
                                if (code == HttpURLConnection.HTTP_OK && parser.Parse(connection.getInputStream())) {
                                    sequencenr = parser.getNHNotificationGet().getSequenceNr();
                                    // 1 and 2 update the thermostat, 3 removes it
                                    switch (parser.getNHNotificationGet().getAction()) {
                                        case 1:
                                        case 2:
                                            NHHelper.updateThermostat(parser.getNHNotificationGet().getThermostat());
                                            break;
                                        case 3:
                                            NHHelper.removeThermostat(parser.getNHNotificationGet().getThermostat());
                                            break;

                                    }
                                    // The screen is refreshed for whatever thermostat came back,
                                    // whatever the action number.
                                    if (parser.getNHNotificationGet().getThermostat() != null) {
                                        NHFragment.UpdateCurrentFragment(parser.getNHNotificationGet().getThermostat().getSerialNumber());
                                    }
                                } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED){
                                    connection.disconnect();
                                    NHDataFetcherHandler.ReAuthenticate();
                                    break;
                                } else {
                                    // For any other status or a failed parse, the next poll starts
                                    // again from 0 after a one-minute pause.
                                    sequencenr = 0;
                                    Thread.sleep(60000);
                                }
                            }
                            connection.disconnect();
                        }
                        runningThread = null;
                        running = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Clearing runningThread first lets the Start call below create a fresh
                        // thread. That call is made from this dying thread after a minute's wait.
                        runningThread = null;
                        try {
                            running = false;
                            Thread.sleep(60000);
                            Start();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            runningThread.start();
        }
    }

    /**
     * The thread is not interrupted. It notices the flag only after its current request or
     * one-minute sleep ends.
     */
    public static void Stop() {
        running = false;
    }
}
