/*
 * Coordinates loading a set of keyed data sources through the shared asynchronous fetcher queue,
 * and reports the outcome to an optional callback delegate and to the subclass hooks. A load
 * starts at startGetData. If a version source is set, its download is queued first and only its
 * successful, parsed result triggers startFetchData; otherwise startFetchData runs at once. Each
 * data source is then either queued for download or, when version checking finds its stored
 * version equal to the newest one, counted as done without a download. queuedDataSources counts
 * the sources still outstanding, and dataLoadComplete fires when it reaches zero. The class also
 * queues standalone file and JSON downloads.
 */
package velrolor.datafetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;

/**
 * Acts as its own download delegate: the queue calls back onProgressUpdate, OnSucces and OnFail
 * for any content created with this controller as handler.
 */
public abstract class IDDataController implements IDDownloadDelegateI {
	
	public enum IDDataControllerDataType {
		JSON,
		IMAGE,
		SOUND
	}
	
	public static final String TEMP_FILE_TAG = "ideal_temp";
	public static final String VERSION_TAG = "version";
	/**
	 * Keyed by the data ID that is also given to each queued content, so OnSucces can map a
	 * finished download back to its source through getDataID; registering a key twice replaces the
	 * earlier source.
	 */
	private HashMap<String, IDDataSource> dataSources = new HashMap<String, IDDataSource>();
	/**
	 * Singleton queue, so it is shared with every other user of IDAsyncDataFetcherQueue.
	 */
	private IDAsyncDataFetcherQueue fetcherQueue = IDAsyncDataFetcherQueue.getInstance();
	/**
	 * Stays -1 until the first startFetchData sets it to the number of registered sources; it is
	 * then decremented once for each source that is downloaded and parsed, or found unchanged.
	 */
	private int queuedDataSources = -1;
	private IDDataControllerDelegateI callbackDelegate;
	/**
	 * Set by startGetData to the number of sources that are satisfied with cache but have no data
	 * yet.
	 */
	private int sourcesFromCache = 0;
	private boolean dataLoadedFromCache = false;
	private IDDataSource versionSource;
	private String version;
	
    public IDDataSource getDataSource(String key) {
    	return this.dataSources.get(key);
    }
    
    public void registerDataSource(IDDataSource dataSource, String key) {
    	this.dataSources.put(key, dataSource);
    }
    
    public String getVersion() {
    	return this.version;
    }
    
    public void setVersionSource(IDDataSource source) {
    	this.versionSource = source;
    }
    
    public int getQueuedDataSources() {
    	return this.queuedDataSources;
    }
    
    public IDDataControllerDelegateI getCallbackDelegate() {
    	return this.callbackDelegate;
    }
    
    public void setCallbackDelegate(IDDataControllerDelegateI delegate) {
    	this.callbackDelegate = delegate;
    }
    
    public IDDataSource getVersionSource() {
    	return this.versionSource;
    }
    
    /**
     * Must run after all sources are registered, because the counter is taken from the map size
     * before the loop. Sources are visited in HashMap order, which is unspecified.
     */
    private void startFetchData() {
    	this.queuedDataSources = this.dataSources.size();
    	
    	if(this.dataSources.size() > 0) {
    		Set<Map.Entry<String, IDDataSource>> datasourceSet = this.dataSources.entrySet();
            Iterator<Map.Entry<String, IDDataSource>> iterator = datasourceSet.iterator();
            
            while(iterator.hasNext()) {
            	String dataID = iterator.next().getKey();
            	IDDataSource dataSource = this.dataSources.get(dataID);
            	
	            if(dataSource.hasData()) {
		              String dataSourceVersion = dataSource.getDataVersion();
		              
		              // Null versions on either side become empty strings so compareTo cannot
		              // throw; a null stored version and a null newest version therefore count as
		              // equal.
		              if(dataSourceVersion == null) {
		            	  dataSourceVersion = "";
		              }
		              
		              String fetchedVersion = this.getNewestVersionForDataSource(dataSource);
		              
		              if(fetchedVersion == null) {
		            	  fetchedVersion = "";
		              }

		              // Example: with version check on, a stored "2" and a newest "3" give a
		              // non-zero compareTo, so the source is queued; if both are "3" it takes the
		              // else branch instead. With version check off, a source that has data is
		              // always downloaded.
		              if(dataSource.GetVersionCheck() == false || dataSourceVersion.compareTo(fetchedVersion) != 0) {
		            	  IDAsyncDataFetcherContent content = new IDAsyncDataFetcherContent(dataSource.getURL(), IDDataControllerDataType.JSON, dataID, IDAsyncDataFetcherContent.AsyncDataFetcherQueuePriority.HIGH, this, dataSource.getRequestType());
		                  content.setHeaders(dataSource.getHeaders());
		                  this.fetcherQueue.push(content);
		              }
		              else if (dataSourceVersion.compareTo(fetchedVersion) == 0 && dataSource.GetVersionCheck() == true) {
		                //Data not changed
		                  this.queuedDataSources--;
		                  this.OnDataLoadSuccesfull(dataID);
		                  
		                  // If every source is unchanged, dataLoadComplete fires from inside this
		                  // loop, before startFetchData returns.
		                  if(this.queuedDataSources == 0 && this.callbackDelegate != null) {
		                	  this.callbackDelegate.dataLoadComplete();
		                  }
		              } 
		          } else {
		                // A source without data is downloaded whatever the versions are.
		                IDAsyncDataFetcherContent content = new IDAsyncDataFetcherContent(dataSource.getURL(), IDDataControllerDataType.JSON, dataID, IDAsyncDataFetcherContent.AsyncDataFetcherQueuePriority.HIGH, this, dataSource.getRequestType());
		                
		                content.setHeaders(dataSource.getHeaders());
		                this.fetcherQueue.push(content);
		            }
            }
    	}
    }

    /**
     * Entry point for a load. With a version source, the data source fetches only start once it
     * has downloaded, in OnSucces.
     */
    public void startGetData() {
    	// Both cache flags are reset on each call, so they describe only the latest load.
    	this.dataLoadedFromCache = false;
    	
    	this.sourcesFromCache = 0;
    	Iterator<IDDataSource> iterator = this.dataSources.values().iterator();
    	
    	while(iterator.hasNext()) {
    		IDDataSource currentSource = iterator.next();
    		
    		// When this count stays zero, dataLoadFromCacheComplete fires right away, before any
    		// download is queued.
    		if(currentSource.getSatisfiedWithCache() && !currentSource.hasData()) {
    			this.sourcesFromCache++;
    		}
    	}

    	if(this.sourcesFromCache == 0) {
    		this.dataLoadedFromCache = true;
    		
    		if(callbackDelegate != null) {
    			callbackDelegate.dataLoadFromCacheComplete();
    		}
    	}
    	
    	// Without a version source the data sources are fetched at once.
    	if(this.versionSource != null) {
    		// The version request uses VERSION_TAG as its data ID, and OnSucces checks for that ID
    		// to tell it apart from data source downloads.
    		IDAsyncDataFetcherContent content = new IDAsyncDataFetcherContent(versionSource.getURL(), IDDataControllerDataType.JSON, VERSION_TAG, IDAsyncDataFetcherContent.AsyncDataFetcherQueuePriority.HIGH, this);
    		this.fetcherQueue.push(content);
    	}
    	else
    		this.startFetchData();
    }
    
    @Override
    public void onProgressUpdate(IDAsyncDataFetcherContent content, int percentage, String dataID) {
    	// Forwards only the percentage and data ID to the subclass hook.
    	OnDataLoadProgressUpdate(percentage, dataID);
    }
    
    // This is called from the IDDownloadDelegateI when an request completed succesfully
    @Override
    public void OnSucces(IDAsyncDataFetcherContent content)
    {
    	// Version download: the data is staged in a temp file and parsed with setData(true). Only
    	// if parsing succeeds and the source then reports data is the temp file promoted and the
    	// data sources fetched. A null body does nothing here.
    	if (content.getDataID().compareTo(VERSION_TAG) == 0) {
    		if (content.getFileData() != null) {
        		// First try to write the data to an temporary file
        		this.versionSource.saveToTempFile(content.getFileData());
        		
        		// Try to update the data in the datasource. this return false if the data is parsed incorrectly or another error occured
        		boolean attemptUpdateDataResult = this.versionSource.setData(true);
        		
        		if(attemptUpdateDataResult) {
        			// Only move the temp file to a valid file if the data is valid
        			if(this.versionSource.hasData()) {
        				this.versionSource.renameTempFileToValidFile();
        				this.startFetchData();
        			}
        		} else if (this.callbackDelegate != null){
    	    		this.callbackDelegate.dataLoadFailed();
    	    	}
    		}
    	} else {
	    	// Non-JSON content, such as images or sounds queued by the fetchFile methods with this
	    	// controller as handler, skips the source update and only reaches the hook at the end.
	    	if(content.getDataType() == IDDataControllerDataType.JSON)
	    	{   		
	    		IDDataSource dataSource = this.dataSources.get(content.getDataID());
	    		// The newest version is read before saving so the stored copy is tagged with it,
	    		// and the next startFetchData compares against that tag.
	    		String version = getNewestVersionForDataSource(dataSource);
	    		
	    		// First try to put the new data to a temp file
	    		dataSource.saveToTempFile(content.getFileData());
	    		
	    		// Try to update the data in the datasource. this return false if the data is parsed incorrectly or another error occured
	    		boolean attemptUpdateDataResult = dataSource.setData(true);
	    		
	    		if(attemptUpdateDataResult) {
	    			// Only save the data to the valid file if the data is valid
	    			dataSource.setDataAndSaveToFile(version);
	    			// The counter drops only on a successful parse; a failed source leaves it
	    			// above zero, so dataLoadComplete does not fire for that load.
	    			this.queuedDataSources--;
	    			
	    			if(this.queuedDataSources == 0 && this.callbackDelegate != null) {
	    				this.callbackDelegate.dataLoadComplete();
	    			}
	    		} else {
	    			if(this.callbackDelegate != null) {
	    	    		this.callbackDelegate.dataLoadFailed();
	    	    	}
	    		}
	    	}
    	}
    	
    	// Runs for every success, including version downloads and failed parses.
    	OnDataLoadSuccesfull(content);
    }
    
    // This is called from the IDDownloadDelegateI when an request completed with an error
    @Override
    public void OnFail(IDAsyncDataFetcherContent content)
    {
    	// Any failed download, whether version or data, reports failure; the counter is left
    	// unchanged.
    	if(this.callbackDelegate != null) {
			this.callbackDelegate.dataLoadFailed();
		}
    	
    	OnDataLoadFail();
    }
    
    // Queues a download of the file if it doesn't exist yet and returns the filepath for the specified filename.
    public String fetchFileIfNeededAndGetFilePathName(String urlString, String dataID, String localFilePathWithFilename, IDDataControllerDataType fetchedDataType, IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode requestMode, IDDownloadDelegateI completitionHandler)
    {
    	// A null URL returns a null path and queues nothing.
    	if (urlString == null) {
    		localFilePathWithFilename = null;
    		return localFilePathWithFilename;
    	}
    	
        // An empty URL or dataID queues nothing but still returns the given path, and dataID must
        // be non-null here. An existing file also skips the download, so the returned path can
        // name a file that is still being fetched.
        if (urlString.compareTo("") != 0 && dataID.compareTo("") != 0) {
        	if (IDDataPersister.doesFileExistAtPath(localFilePathWithFilename) == false) {
        		
        		if(completitionHandler == null) {
        			this.fetcherQueue.push(new IDAsyncDataFetcherContent(urlString, localFilePathWithFilename, fetchedDataType, dataID, IDAsyncDataFetcherContent.AsyncDataFetcherQueuePriority.LOW, this));
        		} else {
        			this.fetcherQueue.push(new IDAsyncDataFetcherContent(urlString, localFilePathWithFilename, fetchedDataType, dataID, IDAsyncDataFetcherContent.AsyncDataFetcherQueuePriority.LOW, completitionHandler));
        		}       
        	}
        }
        
        return localFilePathWithFilename;
    }
    
    public boolean fetchFileIfNeededAndGetBoolean(String urlString, String dataID, String localFilePathWithFilename, IDDataControllerDataType fetchedDataType, IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode requestMode, IDDownloadDelegateI completitionHandler) {
    	boolean result = false;
    	
    	if (urlString != null && urlString.compareTo("") != 0 && dataID.compareTo("") != 0) {
        	if (IDDataPersister.doesFileExistAtPath(localFilePathWithFilename) == false) {       			
        		// Same checks as the method above, but returns true only when a download was
        		// queued; a null handler falls back to this controller.
        		this.fetcherQueue.push(new IDAsyncDataFetcherContent(urlString, localFilePathWithFilename, fetchedDataType, dataID, IDAsyncDataFetcherContent.AsyncDataFetcherQueuePriority.LOW, completitionHandler == null ? this : completitionHandler));
    			result = true;
        	}
        }
    	
    	return result;
    }
    
    public boolean fetchJsonAndGetBoolean(String urlString, String paramsString, String localFilePathWithFilename, String dataID, ArrayList<NameValuePair> headers, IDDataControllerDataType fetchedDataType, IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode requestMode, IDDownloadDelegateI completitionHandler) {
    	return this.fetchJsonAndGetBoolean(urlString, paramsString, localFilePathWithFilename, dataID, headers, fetchedDataType, requestMode, completitionHandler, null);
    }
    
    /**
     * Requires a non-null handler; without one, nothing is queued and false is returned. The
     * dataID is not checked.
     */
    public boolean fetchJsonAndGetBoolean(String urlString, String paramsString, String localFilePathWithFilename, String dataID, ArrayList<NameValuePair> headers, IDDataControllerDataType fetchedDataType, IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode requestMode, IDDownloadDelegateI completitionHandler, IDCustomStreamParser customParser) {
    	boolean result = false;
    	
    	if (urlString != null && urlString.compareTo("") != 0 && completitionHandler != null) {
    		IDAsyncDataFetcherContent newContent = new IDAsyncDataFetcherContent(urlString, fetchedDataType, dataID, IDAsyncDataFetcherContent.AsyncDataFetcherQueuePriority.LOW, completitionHandler, paramsString, localFilePathWithFilename, requestMode);
    		newContent.setStreamParser(customParser);
    		newContent.setHeaders(headers);
    		
			this.fetcherQueue.push(newContent);
			result = true;
        }
    	
    	return result;
    }
    
    public boolean fetchJsonAndGetBoolean(String urlString, ArrayList<NameValuePair> nameValuePairs, String dataID, ArrayList<NameValuePair> headers, IDDataControllerDataType fetchedDataType, IDAsyncDataFetcherContent.AsyncDataFetcherRequestMode requestMode, IDDownloadDelegateI completitionHandler, IDCustomStreamParser customParser) {
    	boolean result = false;
    	
    	if (urlString != null && urlString.compareTo("") != 0 && completitionHandler != null) {
    		// Same as the overload above, but sends form parameters as name/value pairs instead of
    		// a params string.
    		IDAsyncDataFetcherContent newContent = new IDAsyncDataFetcherContent(urlString, fetchedDataType, dataID, IDAsyncDataFetcherContent.AsyncDataFetcherQueuePriority.LOW, completitionHandler, nameValuePairs, requestMode);
    		newContent.setStreamParser(customParser);
    		newContent.setHeaders(headers);
    		this.fetcherQueue.push(newContent);
			result = true;
        }
    	
    	return result;
    }
    
    public void setMaxConnections(int maxConnections) {
    	// Values below 1 are ignored. The field belongs to the shared singleton queue, so a change
    	// affects every user of it.
    	if (maxConnections >= 1) {
    		this.fetcherQueue.MAX_CONNECTIONS = maxConnections;
    	}
    }
    
    public boolean hasDataLoadedFromCache() {
    	return this.dataLoadedFromCache;
    }
    
    public abstract void OnDataLoadSuccesfull (String dataID);
    public abstract void OnDataLoadSuccesfull (IDAsyncDataFetcherContent content);
    public abstract void OnDataLoadProgressUpdate (int percentage, String dataID);
    public abstract void OnDataLoadFail ();
    public abstract String getNewestVersionForDataSource(IDDataSource dataSource);
}
