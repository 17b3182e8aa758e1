/*
 * Describes one queued HTTP request and carries its results back. It holds the URL, request mode,
 * body (as form pairs or a string), extra headers, target file path, optional stream parser and
 * the delegate to notify. The constructors choose the request mode and whether WRITE_FILE_TO_DISK
 * is granted. After a request runs, the queue writes the status code, ETag and body bytes into the
 * instance. A static counter gives each instance a creation number, and compareTo combines it with
 * priority. A PriorityQueue of these therefore serves HIGH before LOW, and first-come-first-served
 * within a priority.
 */
package velrolor.datafetch;

import java.util.ArrayList;
import java.util.EnumSet;

import org.apache.http.NameValuePair;

public class IDAsyncDataFetcherContent implements Comparable<IDAsyncDataFetcherContent>
{
  /**
   * Shared by all instances; each constructor takes the current value as its own number and then
   * increments it.
   */
  private static int ORDER = 0;
  /**
   * Creation sequence number; for example, the first three instances built get 0, 1 and 2.
   */
  private int THISORDER;
  /**
   * Set by the queue from the task result. It stays null after a 304, a file write, stream parsing
   * or a failure.
   */
  private byte[]                      fileData;
  
  /**
   * When it contains WRITE_FILE_TO_DISK, the queue streams the body to filePath instead of keeping
   * it in memory.
   */
  private EnumSet<ContentPermissions> permissions;
  
  public enum ContentPermissions
  {
    WRITE_FILE_TO_DISK
  }

  private IDDataController.IDDataControllerDataType dataType;
  private IDDownloadDelegateI     downloadHandler;
  /**
   * For POST and PUT, the queue sends postData when it is non-null and falls back to postString
   * only when it is null.
   */
  private ArrayList<NameValuePair> postData;
  private String                      postString;
  private String                      UrlConnection;
  private String                      dataID;
  private String                      viewTag;
  private String                      filePath;
  /**
   * Copied from the response's ETag header; null when the header is absent.
   */
  private String                      etag;
  private ArrayList<NameValuePair>    headerData;
  /**
   * When set, this parser receives the decoded body stream, taking precedence over the disk and
   * memory paths.
   */
  private IDCustomStreamParser        streamParser;
  /**
   * Remains 0 until a response arrives, so 0 means the request threw before a response came back.
   */
  private int                         statusCode;
  
  // Enums
  public enum AsyncDataFetcherRequestMode
  {
    GET(0), POST(1), PUT(2), DELETE(3);
    private int value;

    private AsyncDataFetcherRequestMode(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  }

  public enum AsyncDataFetcherQueuePriority
  {
    /**
     * compareTo relies on HIGH having the larger value.
     */
    LOW(0), HIGH(1);
    private int value;

    private AsyncDataFetcherQueuePriority(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  }

  public enum AsyncDataFetcherStatus
  {
    SUCCESS, FAIL
  }
  private AsyncDataFetcherRequestMode requestMode;

  /**
   * Queue priority
   */
  private AsyncDataFetcherQueuePriority priority;

  /**
   * Plain GET with no body and no file; the body is kept in memory.
   */
  public IDAsyncDataFetcherContent(String urlConnection, IDDataController.IDDataControllerDataType dataType, String dataID, AsyncDataFetcherQueuePriority priority, IDDownloadDelegateI downloadHandler)
  {
    this.THISORDER = ORDER++;
    this.UrlConnection = urlConnection;
    this.dataType = dataType;
    this.requestMode = AsyncDataFetcherRequestMode.GET;
    this.priority = priority;
    this.dataID = dataID;
    this.downloadHandler = downloadHandler;
    permissions = EnumSet.noneOf(ContentPermissions.class);
  }

  /**
   * Same as the first constructor, but the caller chooses the mode; no body is attached.
   */
  public IDAsyncDataFetcherContent(String urlConnection, IDDataController.IDDataControllerDataType dataType, String dataID, AsyncDataFetcherQueuePriority priority, IDDownloadDelegateI downloadHandler, AsyncDataFetcherRequestMode requestMode)
  {
    this.THISORDER = ORDER++;
    this.UrlConnection = urlConnection;
    this.dataType = dataType;
    this.requestMode = requestMode;
    this.priority = priority;
    this.dataID = dataID;
    this.downloadHandler = downloadHandler;
    permissions = EnumSet.noneOf(ContentPermissions.class);
  }
  
  /**
   * A string body with the given mode. A non-null file grants WRITE_FILE_TO_DISK, so the body goes
   * to that path; a null file keeps it in memory.
   */
  public IDAsyncDataFetcherContent(String urlConnection, IDDataController.IDDataControllerDataType dataType, String dataID, AsyncDataFetcherQueuePriority priority, IDDownloadDelegateI downloadHandler, String postString, String file, AsyncDataFetcherRequestMode requestMode)
  {
    THISORDER = ORDER++;
    
    UrlConnection = urlConnection;
    this.dataType = dataType;
    this.priority = priority;
    this.dataID = dataID;
    this.downloadHandler = downloadHandler;
    this.postString = postString;
    this.requestMode = requestMode;
    this.filePath = file;

    permissions = EnumSet.noneOf(ContentPermissions.class);
    if (file != null)
      permissions.add(ContentPermissions.WRITE_FILE_TO_DISK);
  }

  /**
   * Form pairs always make this a POST.
   */
  public IDAsyncDataFetcherContent(String urlconnection, IDDataController.IDDataControllerDataType dataType, String dataID, AsyncDataFetcherQueuePriority priority, IDDownloadDelegateI downloadHandler, ArrayList<NameValuePair> postData)
  {
    THISORDER = ORDER++;
    
    this.UrlConnection = urlconnection;
    this.dataType = dataType;
    this.priority = priority;
    this.dataID = dataID;
    this.downloadHandler = downloadHandler;
    this.postData = postData;
    requestMode = AsyncDataFetcherRequestMode.POST;

    permissions = EnumSet.noneOf(ContentPermissions.class);
  }

  /**
   * Form pairs with a caller-chosen mode; in this code the pairs are sent as a body only for POST
   * and PUT.
   */
  public IDAsyncDataFetcherContent(String urlconnection, IDDataController.IDDataControllerDataType dataType, String dataID, AsyncDataFetcherQueuePriority priority, IDDownloadDelegateI downloadHandler, ArrayList<NameValuePair> postData, AsyncDataFetcherRequestMode requestMode)
  {
    THISORDER = ORDER++;
    
    this.UrlConnection = urlconnection;
    this.dataType = dataType;
    this.priority = priority;
    this.dataID = dataID;
    this.downloadHandler = downloadHandler;
    this.postData = postData;
    this.requestMode = requestMode;

    permissions = EnumSet.noneOf(ContentPermissions.class);
  }
  
  /**
   * A GET that always grants WRITE_FILE_TO_DISK, so the body is written to filePath.
   */
  public IDAsyncDataFetcherContent(String urlconnection, String filePath, IDDataController.IDDataControllerDataType dataType, String dataID, AsyncDataFetcherQueuePriority priority, IDDownloadDelegateI downloadHandler)
  {
    THISORDER = ORDER++;
    
    this.UrlConnection = urlconnection;
    this.filePath = filePath;
    this.dataType = dataType;
    this.priority = priority;
    this.dataID = dataID;
    requestMode = AsyncDataFetcherRequestMode.GET;
    this.downloadHandler = downloadHandler;
    permissions = EnumSet.noneOf(ContentPermissions.class);
    permissions.add(ContentPermissions.WRITE_FILE_TO_DISK);
  }

  public String getUrlConnection()
  {
    return UrlConnection;
  }

  public IDDataController.IDDataControllerDataType getDataType()
  {
    return dataType;
  }

  public AsyncDataFetcherQueuePriority getPriority()
  {
    return priority;
  }

  public AsyncDataFetcherRequestMode getRequestMode()
  {
    return requestMode;
  }

  public ArrayList<NameValuePair> getPostData()
  {
    return postData;
  }

  public void setFileData(byte[] fileData)
  {
    this.fileData = fileData;
  }

  public byte[] getFileData()
  {
    return fileData;
  }

  public IDDownloadDelegateI getDownloadHandler()
  {
    return downloadHandler;
  }

  public String getViewTag()
  {
    return viewTag;
  }

  public void setViewTag(String tag)
  {
    viewTag = tag;
  }

  /**
   * Only changes where the body goes; the permission set is not updated, so a GET-to-memory
   * content stays in memory.
   */
  public void setFilePath(String path)
  {
    filePath = path;
  }
  
  public String getPath()
  {
    return filePath;
  }

  /**
   * Returns the live set, so any change a caller makes alters how the queue handles this content.
   */
  public EnumSet<ContentPermissions> getPermissions()
  {
    return permissions;
  }

  public String getDataID()
  {
    return dataID;
  }
  
  /**
   * HIGH priority goes first; within one priority, the order of creation.
   */
  @Override
  public int compareTo(IDAsyncDataFetcherContent another)
  {
    // Example: HIGH (1) against LOW (0) gives 0 - 1 = -1, so the HIGH content sorts first. With
    // equal priorities, numbers 2 and 5 give 2 - 5 = -3, so the older one comes first.
    if (another.getPriority().getValue() == this.getPriority().getValue())
    {
      return THISORDER - another.THISORDER;
    }
    
    return another.getPriority().getValue() - this.getPriority().getValue();
  }

  /**
   * These are added to the request after the Accept-Encoding header, without replacing it.
   */
  public void setHeaders(ArrayList<NameValuePair> headers)
  {
    headerData = headers; 
  }
  
  public ArrayList<NameValuePair> getHeaders()
  {
    return headerData;
  }
  
  public String getPostString()
  {
    return postString;
  }
  
  public void setStreamParser(IDCustomStreamParser iidCustomStreamParser)
  {
    streamParser = iidCustomStreamParser;
  }
  
  public IDCustomStreamParser getStreamParser()
  {
    return streamParser;
  }

  public boolean hasStreamParser()
  {
    return (streamParser != null);
  }

  public void setStatusCode(int statusCode)
  {
    this.statusCode = statusCode;
  }
  
  public int getStatusCode()
  {
    return statusCode;
  }
  
  public void setETag(String eTag)
  {
    this.etag = eTag;
  }
  
  public String getETag()
  {
    return etag;
  }
}
