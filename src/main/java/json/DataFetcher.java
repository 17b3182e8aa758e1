package json;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import velrolor.datafetch.IDAsyncDataFetcherContent;
import velrolor.datafetch.IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode;
import velrolor.datafetch.IDCustomStreamParser;
import velrolor.datafetch.IDDataController;
import velrolor.datafetch.IDDataController.IDDataControllerDataType;
import velrolor.datafetch.IDDownloadDelegateI;

import java.io.InputStream;
import java.util.ArrayList;

import json.NHAuthenticateGet.NHAuthenticateGetParser;
import json.NHEnergyUsageGet.NHEnergyUsageGetParser;
import json.NHNotificationGet.NHNotificationGetParser;
import json.NHShared.ThermostatSettings;
import json.NHThermostatGet.NHThermostatGetParser;
import json.NHThermostatPost.NHThermostatPostParser;
import json.NHThermostatsGet.NHThermostatsGetParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds requests for the server's JSON API and hands them to the controller; each method returns
 * whatever fetchJsonAndGetBoolean returns.
 */
public class DataFetcher {
	/** The service's address: the system property torvilia.server, else the public service. */
	public static final String TorviliaServer = System.getProperty("torvilia.server", "https://www.mynuheat.com");
	public static final String ContentType = "application/json; charset=utf-8";

	/**
	 * Request body for the authenticate call, serialized by Gson, so field names become the JSON
	 * keys and must stay as they are.
	 */
	private static class Authenticate {
		public Authenticate(String email, String password) {
			this.Email = email;
			// Confirm is always sent equal to Password.
			this.Confirm = password;
			this.Password = password;
		}
		
		String Email;
		String Password;
		String Confirm;
		/**
		 * Gson serializes this field too, so every login body carries Application = 2.
		 */
		int Application = 2;
		
		/**
		 * Returns null if Gson throws, and that null is then passed on as the request body.
		 */
		public String toJson() {
			String result;
            try {
				Gson gson = new Gson();
				
				result = gson.toJson(this);
			} catch (Exception e) {
				result = null;
				e.printStackTrace();
			}
            return result;
		}
	}
	
	/**
	 * Unlike the other calls, this one sends credentials as a JSON body over POST instead of query
	 * parameters.
	 */
	public static boolean NHAuthenticateGetFetch(String email, String password, final NHAuthenticateGetParser parser, IDDataController controller, IDDownloadDelegateI delegate) {
		String dataID = "authenticate";
		
		// The placeholder is replaced with TorviliaServer, so the path always starts with the https
		// host.
		String url = "$torviliaServer/api/authenticate/user";
		url = url.replace("$torviliaServer", TorviliaServer);

		AsyncDataFetcherRequestMode requestMode = AsyncDataFetcherRequestMode.POST;		
		
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		if (ContentType != null) {
			headers.add(new BasicNameValuePair("Content-Type", ContentType));
		}
		
		// Create data block
		Authenticate authenticate = new Authenticate(email, password);
		// No form pairs are sent; the body is the JSON string from toJson.
		ArrayList<NameValuePair> data = null;

		IDCustomStreamParser customParser = null;
		if (parser != null) {
			// Adapts the caller's parser to the controller callback; the content argument is
			// ignored. When parser is null no custom parser is passed.
			customParser = new IDCustomStreamParser() {
				public void Parse(InputStream data, IDAsyncDataFetcherContent content) {
					parser.Parse(data);
				}
			};
		}

		// This overload takes a JSON string body, then the local file path (none here).
		return controller.fetchJsonAndGetBoolean(url, authenticate.toJson(), null, dataID, headers, IDDataControllerDataType.JSON, requestMode, delegate, customParser);
	}
	
	public static boolean NHThermostatsGetFetch(String sessionid, final NHThermostatsGetParser parser, IDDataController controller, IDDownloadDelegateI delegate) {
		String dataID = "ThermostatsGet";
		
		// Create path
		String url = "$torviliaServer/api/thermostats";
		url = url.replace("$torviliaServer", TorviliaServer);

		AsyncDataFetcherRequestMode requestMode = AsyncDataFetcherRequestMode.GET;		
		
		// Create header block
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		if (ContentType != null) {
			headers.add(new BasicNameValuePair("Content-Type", ContentType));
		}
		
		// Create data block
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();	// Add data block
		// A null sessionid is left out of the query entirely rather than sent empty.
		if (sessionid != null) {
			data.add(new BasicNameValuePair("sessionid", sessionid));	// insert sessionid
		}
		
		// We are doing a GET or DELETE, so parameters should be passed through the query string
		if (requestMode == AsyncDataFetcherRequestMode.GET || requestMode == AsyncDataFetcherRequestMode.DELETE) {
			Uri.Builder uribuilder = Uri.parse(url).buildUpon();
			for (NameValuePair pair : data) {
				// appendQueryParameter encodes each value, so callers pass raw strings.
				uribuilder.appendQueryParameter(pair.getName(), pair.getValue());
			}
			url = uribuilder.build().toString();
			// Pairs are now in the URL; clearing data keeps the controller from sending them again
			// as a body.
			data = null;	// Do not pass through post data
		}

		IDCustomStreamParser customParser = null;
		if (parser != null) {
			customParser = new IDCustomStreamParser() {
				public void Parse(InputStream data, IDAsyncDataFetcherContent content) {
					parser.Parse(data);
				}
			};
		}

		// This overload has no JSON body argument.
		return controller.fetchJsonAndGetBoolean(url, data, dataID, headers, IDDataControllerDataType.JSON, requestMode, delegate, customParser);
	}
	
	public static boolean NHThermostatGetFetch(String sessionid, String serialNumber, final NHThermostatGetParser parser, IDDataController controller, IDDownloadDelegateI delegate) {
		String dataID = "ThermostatGet";
		
		// Create path
		String url = "$torviliaServer/api/thermostat";
		url = url.replace("$torviliaServer", TorviliaServer);

		AsyncDataFetcherRequestMode requestMode = AsyncDataFetcherRequestMode.GET;		
		
		// Create header block
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		if (ContentType != null) {
			headers.add(new BasicNameValuePair("Content-Type", ContentType));
		}
		
		// Create data block
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();	// Add data block
		if (sessionid != null) {
			data.add(new BasicNameValuePair("sessionid", sessionid));	// insert sessionid
		}
		if (serialNumber != null) {
			data.add(new BasicNameValuePair("serialnumber", serialNumber));	// insert serial number
		}
		
		// We are doing a GET or DELETE, so parameters should be passed through the query string
		if (requestMode == AsyncDataFetcherRequestMode.GET || requestMode == AsyncDataFetcherRequestMode.DELETE) {
			Uri.Builder uribuilder = Uri.parse(url).buildUpon();
			for (NameValuePair pair : data) {
				uribuilder.appendQueryParameter(pair.getName(), pair.getValue());
			}
			url = uribuilder.build().toString();
			data = null;	// Do not pass through post data
		}

		IDCustomStreamParser customParser = null;
		if (parser != null) {
			customParser = new IDCustomStreamParser() {
				public void Parse(InputStream data, IDAsyncDataFetcherContent content) {
					parser.Parse(data);
				}
			};
		}

		return controller.fetchJsonAndGetBoolean(url, data, dataID, headers, IDDataControllerDataType.JSON, requestMode, delegate, customParser);
	}
	
	public static boolean NHThermostatPostFetch(String sessionid, String serialNumber, ThermostatSettings thermSettings, final NHThermostatPostParser parser, IDDataController controller, IDDownloadDelegateI delegate) {
		String dataID = "ThermostatPost";
		
		// Create path
		String url = "$torviliaServer/api/thermostat?sessionid=$sessionid&serialnumber=$serialnumber";
		url = url.replace("$torviliaServer", TorviliaServer);

		AsyncDataFetcherRequestMode requestMode = AsyncDataFetcherRequestMode.POST;		// POST
		
		// Create header block
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		if (ContentType != null) {
			headers.add(new BasicNameValuePair("Content-Type", ContentType));
		}
		
		// We are POST, so parameters should be passed through the url
		url = url.replace("$sessionid", sessionid);									// Replace sessionid
		url = url.replace("$serialnumber", serialNumber);							// Replace serialnumber
		
		// Create data block
		String data = thermSettings.toJson();

		IDCustomStreamParser customParser = null;
		if (parser != null) {
			customParser = new IDCustomStreamParser() {
				public void Parse(InputStream data, IDAsyncDataFetcherContent content) {
					parser.Parse(data);
				}
			};
		}

		// Null pair list, because the settings are sent only as the JSON body.
		return controller.fetchJsonAndGetBoolean(url, data, null, dataID, headers, IDDataControllerDataType.JSON, requestMode, delegate, customParser);
	}
	
	public static boolean NHEnergyUsageGetFetch(String sessionid, String serialNumber, String view, String date, String history, final NHEnergyUsageGetParser parser, IDDataController controller, IDDownloadDelegateI delegate) {
		// Logs the raw arguments, which can be null, before any are checked.
		Log.d("Torvilia", "Fetching Energy: " + date + ", going back " + history + " for view " + view);
		
		String dataID = "EnergyUsageGet";
		
		// Create path
		String url = "$torviliaServer/api/energyusage";
		url = url.replace("$torviliaServer", TorviliaServer);
		
		AsyncDataFetcherRequestMode requestMode = AsyncDataFetcherRequestMode.GET;			// GET
		
		// Create header block
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		if (ContentType != null) {
			headers.add(new BasicNameValuePair("Content-Type", ContentType));
		}
		
		// Create data block
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();	// Add data block
		// Each parameter is optional; a null value leaves out that key, so the order in the query
		// follows the order of these checks.
		if (sessionid != null) {
			data.add(new BasicNameValuePair("sessionid", sessionid));	// insert sessionid
		}
		if (serialNumber != null) {
			data.add(new BasicNameValuePair("serialnumber", serialNumber));	// insert serialnumber
		}
		if (view != null) {
			data.add(new BasicNameValuePair("view", view));				// insert view parameter
		}
		if (date != null) {
			data.add(new BasicNameValuePair("date", date));				// insert date parameter
		}
		if (history != null) {
			data.add(new BasicNameValuePair("history", history));		// insert history parameter
		}

		// We are doing a GET or DELETE, so parameters should be passed through the query string
		if (requestMode == AsyncDataFetcherRequestMode.GET || requestMode == AsyncDataFetcherRequestMode.DELETE) {
			Uri.Builder uribuilder = Uri.parse(url).buildUpon();
			for (NameValuePair pair : data) {
				uribuilder.appendQueryParameter(pair.getName(), pair.getValue());
			}
			url = uribuilder.build().toString();
			data = null;	// Do not pass through post data
		}

		IDCustomStreamParser customParser = null;
		if (parser != null) {
			customParser = new IDCustomStreamParser() {
				public void Parse(InputStream data, IDAsyncDataFetcherContent content) {
					parser.Parse(data);
				}
			};
		}

		return controller.fetchJsonAndGetBoolean(url, data, dataID, headers, IDDataControllerDataType.JSON, requestMode, delegate, customParser);
	}
	
	/**
	 * sequencenr is passed as a string and added to the query only when non-null.
	 */
	public static boolean NHNotificationGetFetch(String sessionid, String sequencenr, final NHNotificationGetParser parser, IDDataController controller, IDDownloadDelegateI delegate) {
		String dataID = "NotificationGet";
		
		// Create path
		String url = "$torviliaServer/api/notification";
		url = url.replace("$torviliaServer", TorviliaServer);

		AsyncDataFetcherRequestMode requestMode = AsyncDataFetcherRequestMode.GET;		
		
		// Create header block
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		if (ContentType != null) {
			headers.add(new BasicNameValuePair("Content-Type", ContentType));
		}
		
		// Create data block
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();	// Add data block
		if (sessionid != null) {
			data.add(new BasicNameValuePair("sessionid", sessionid));	// insert sessionid
		}
		if (sequencenr != null) {
			data.add(new BasicNameValuePair("sequencenr", sequencenr));	// insert sequencenr
		}
		
		// We are doing a GET or DELETE, so parameters should be passed through the query string
		if (requestMode == AsyncDataFetcherRequestMode.GET || requestMode == AsyncDataFetcherRequestMode.DELETE) {
			Uri.Builder uribuilder = Uri.parse(url).buildUpon();
			for (NameValuePair pair : data) {
				uribuilder.appendQueryParameter(pair.getName(), pair.getValue());
			}
			url = uribuilder.build().toString();
			data = null;	// Do not pass through post data
		}

		IDCustomStreamParser customParser = null;
		if (parser != null) {
			customParser = new IDCustomStreamParser() {
				public void Parse(InputStream data, IDAsyncDataFetcherContent content) {
					parser.Parse(data);
				}
			};
		}

		return controller.fetchJsonAndGetBoolean(url, data, dataID, headers, IDDataControllerDataType.JSON, requestMode, delegate, customParser);
	}

}
