/*
 * Reads, writes, deletes, checks and locates files by name inside one of two directories kept in
 * static fields that init sets. Every method taking a persistent flag uses the persistent
 * directory only when the flag is true and that directory has been set, and falls back to the
 * cache directory otherwise. init must run first; with a null directory, java.io.File treats the
 * bare file name as the path.
 */
package velrolor.helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class LoadAndSaveFile {
	static File _cacheDir;
	static File _persistentDir;
	
	/**
	 * Leaves _persistentDir as it was, so persistent calls go to the cache directory unless a
	 * persistent directory was set earlier.
	 */
	public static void init(File cacheDir) {
		_cacheDir = cacheDir;
	}
	
	public static void init(File cacheDir, File persistentDir) {
		_cacheDir = cacheDir;
		_persistentDir = persistentDir;
	}
	
	public static File getCacheDir() {
		return _cacheDir;
	}
	
	public static File getPersistentDir() {
		return _persistentDir;
	}
	
	/**
	 * Load a file as text
	 * 
	 * @param fileName
	 * @return The content of the provided file
	 */
	public static String loadDataFile(String fileName) {
		return loadDataFile(fileName, false);
	}
	
	public static String loadDataFile(String fileName, boolean persistent) {
		String text = "";
		try {
			StringBuilder sb = new StringBuilder();
			File file = new File((persistent && _persistentDir != null ? _persistentDir : _cacheDir), fileName);
			if (file != null) {
				try (BufferedReader br = new BufferedReader(new FileReader(
							file))) {
					String line;

					while ((line = br.readLine()) != null) {
						// readLine strips line breaks and none are added back, so a file holding
						// "a\nb" loads as "ab"; a missing or unreadable file yields an empty
						// string.
						sb.append(line);
					}
				} catch (IOException e) {
				}
			}
			text = sb.toString();
		} catch (Exception exc) {
		}
		return text;
	}

	/**
	 * Save text to a file
	 * 
	 * @param data
	 * @param fileName
	 * @return Result
	 */
	public static boolean saveDataFile(String data, String fileName) {
		return saveDataFile(data, fileName, false);
	}
	
	public static boolean saveDataFile(String data, String fileName, boolean persistent) {
		boolean result = false;
		try {
			File _dataFile = new File((persistent && _persistentDir != null ? _persistentDir : _cacheDir), fileName);
			// The text is written in the platform default charset, replacing any existing content.
			try (OutputStream os = new FileOutputStream(_dataFile)) {
				os.write(data.getBytes());
			}
			// Reached only when the file opened, was written and closed without IOException;
			// otherwise false is returned.
			result = true;
		} catch (IOException e) {
		}
		return result;
	}
	
	/**
	 * Delete file
	 * 
	 * @param fileName
	 * @return Result
	 */
	public static boolean deleteDataFile(String fileName) {
		return deleteDataFile(fileName, false);
	}
	
	public static boolean deleteDataFile(String fileName, boolean persistent) {
		File _dataFile = new File((persistent && _persistentDir != null ? _persistentDir : _cacheDir), fileName);
		// False when the file does not exist or cannot be removed.
		return _dataFile.delete();
	}
	
	/**
	 * Check if file exists
	 * 
	 * @param fileName
	 * @return Result
	 */
	public static boolean existsDataFile(String fileName) {
		return existsDataFile(fileName, false);
	}

	public static boolean existsDataFile(String fileName, boolean persistent) {
		File _dataFile = new File((persistent && _persistentDir != null ? _persistentDir : _cacheDir), fileName);
		return _dataFile.exists();
	}
	
	/**
	 * Get file location
	 * 
	 * @param fileName
	 * @return Location
	 */
	public static String getDataFileLocation(String fileName) {
		return getDataFileLocation(fileName, false);
	}
	
	public static String getDataFileLocation(String fileName, boolean persistent) {
		File _dataFile = new File((persistent && _persistentDir != null ? _persistentDir : _cacheDir), fileName);
		// Builds the path only; it does not check that the file exists.
		return _dataFile.toString(); 
	}
}
