package velrolor.datafetch;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * A data set that IDDataController keeps up to date: where it is fetched from, which version it
 * holds, and how a downloaded copy is checked and kept. The caller of the library implements it.
 */
public interface IDDataSource {
	String getURL();
	IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode getRequestType();
	ArrayList<NameValuePair> getHeaders();
	boolean hasData();
	String getDataVersion();
	boolean GetVersionCheck();
	boolean getSatisfiedWithCache();
	/**
	 * Puts the downloaded bytes where setData(true) reads them.
	 */
	void saveToTempFile(byte[] data);
	/** Loads the data, from the temp file when fromTempFile is set; false if it does not parse. */
	boolean setData(boolean fromTempFile);
	void renameTempFileToValidFile();
	void setDataAndSaveToFile(String version);
}
