/*
 * Static file and preference storage for the data fetch code, configured once through init with a
 * cache directory and a SharedPreferences instance. File reads and writes resolve names against
 * that directory and throw UnsupportedOperationException until init has run; the preference
 * helpers and doesFileExistAtPath do not check this. The class holds only static state and cannot
 * be instantiated.
 */
package velrolor.datafetch;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class IDDataPersister {
	
	public enum IDDataPersisterPath {
		CACHE
	}
	
	/**
	 * Selected storage type; CACHE is the only constant.
	 */
	private static IDDataPersisterPath path;
	private static boolean hasBeenInitialized = false;
	private static File _cacheDir;
	private static SharedPreferences sharedPreferences;
	
	private IDDataPersister() {
		
	}
	
	/**
	 * Only the CACHE branch stores anything; calling init again replaces the earlier directory and
	 * preferences.
	 */
	public static void init(IDDataPersisterPath path, File cacheDir, SharedPreferences sharedPreferences, Context context)
	{
		switch(path)
		{
			case CACHE:
				IDDataPersister._cacheDir = cacheDir;
				IDDataPersister.hasBeenInitialized = true;
				IDDataPersister.path = IDDataPersisterPath.CACHE;
				IDDataPersister.sharedPreferences = sharedPreferences;
				
				break;
			default:
				break;
		}
	}
	
	/**
	 * Both branches return the cache directory, since only one path type exists.
	 */
	public static String getDirectoryForPathType(IDDataPersisterPath path) {
		if(IDDataPersister.hasBeenInitialized == false) {
			throw new UnsupportedOperationException("The data persister has not been initialized");
		}
		
		switch(path) {			
			case CACHE:
				return IDDataPersister._cacheDir.getAbsolutePath();
				
			default:
				return IDDataPersister._cacheDir.getAbsolutePath();
		}
	}
	
	/**
	 * Both delete overloads always throw UnsupportedOperationException.
	 */
	public void deleteAllFilesInDirectory(IDDataPersisterPath path) {
		throw new UnsupportedOperationException();
	}
	
	public void deleteAllFilesInDirectory(IDDataPersisterPath path, int ageInDays) {
		throw new UnsupportedOperationException();
	}

	public static void saveDataToFile(String fileName, byte[] data) {
		if(IDDataPersister.hasBeenInitialized == false) {
			throw new UnsupportedOperationException("The data persister has not been initialized");
		}
		
		switch(path) {
			case CACHE:
				IDDataPersister.saveDataToCache(fileName, data);
				break;
				
			default:
				break;
		}
	}
	
	public static String loadDataFromFile(String fileName) {
		String result = null;
		
		if(IDDataPersister.hasBeenInitialized == false) {
			throw new UnsupportedOperationException("The data persister has not been initialized");
		}
		
		switch(path) {
			case CACHE:
				result = IDDataPersister.loadDataFromCache(fileName);
				break;
				
			default:
				break;
		}
		
		return result;
	}
	
	// Store a value for the specific key in the shared preferences of the app.
	public static void saveToSharedPreferences(String keyName, String value) {
		// Before init, sharedPreferences is null, so this and getFromSharedPreferences throw
		// NullPointerException. commit writes synchronously.
		SharedPreferences.Editor editor = IDDataPersister.sharedPreferences.edit();
		
		// Combine the key/value
		editor.putString(keyName, value);
		
		// Commit the content in the shared preferences
		editor.commit();
	}
	
	// Returns the string associated with the key which in the parameter
	public static String getFromSharedPreferences(String keyName)
	{
		// Returns null when the key is absent.
		return IDDataPersister.sharedPreferences.getString(keyName, null);
	}
	
	// Return the persistence path type currently used 
	public static IDDataPersisterPath getStorageType() {
		return path;
	}
	
	private static String loadDataFromCache(String fileName) {
		String result = null;
	
		try {
			StringBuilder text = new StringBuilder();           
			File file = new File(_cacheDir, fileName);
			
			if (file != null) {
				// Lines are joined without separators, so a multi-line file loses its line breaks.
				// A missing or unreadable file is swallowed and yields an empty string rather than
				// null.
				try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				    String line;
	
				    while ((line = br.readLine()) != null) {
				        text.append(line);
				    }
				} catch (IOException e) {
			    
				}
			}
			
			result = text.toString();
		} catch (Exception e) {
			
		}
		
		return result;
	}
	
	/**
	 * Overwrites any existing file of that name; returns true only if the write completed.
	 */
	private static boolean saveDataToCache(String fileName, byte[] data) {
		boolean result = false;
		
		try
		{
			File dataFile = new File(_cacheDir, fileName);
			
			try (OutputStream os = new FileOutputStream(dataFile)) {
				os.write(data);
			}
			result = true;
		}
		catch (IOException e)
		{
			
		}
		
		return result;
	}
	
	public static boolean doesFileExistAtPath(String path) {
		// A null path throws NullPointerException from the File constructor.
		return new File(path).exists();
	}
	
	public static boolean hasBeenInitialized() {
		return IDDataPersister.hasBeenInitialized;
	}
}
