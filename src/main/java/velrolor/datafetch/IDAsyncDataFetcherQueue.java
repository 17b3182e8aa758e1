/*
 * Runs queued HTTP requests with at most MAX_CONNECTIONS in flight through one shared instance.
 * push adds a content to a priority queue and starts a task when fewer than three are active. Each
 * DownloadTask builds the request off the main thread, executes it with an Apache HttpClient, and
 * decodes gzip or deflate bodies. It then sends the body to a stream parser or a file, or returns
 * it as bytes. onPostExecute runs on the UI thread: it stores the result, calls OnFail or
 * OnSucces, removes the content from activeTasks and calls startNext. So each finished request
 * pulls in the next queued one.
 */
package velrolor.datafetch;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class IDAsyncDataFetcherQueue
{
  /**
   * Lazily created by getInstance; there is no other way to obtain an instance.
   */
  private static IDAsyncDataFetcherQueue  asyncDataFetcher;  
  /**
   * push starts a task only while fewer than this many are active; each completion then starts at
   * most one more.
   */
  protected int                           MAX_CONNECTIONS = 3;
  /**
   * Holds the contents whose tasks are running; a content is added in startNext and removed in
   * onPostExecute.
   */
  private Queue<IDAsyncDataFetcherContent> activeTasks    = new LinkedBlockingQueue<IDAsyncDataFetcherContent>();
  /**
   * Ordered by compareTo, so poll returns the HIGH-priority content that was created earliest.
   */
  private PriorityQueue<IDAsyncDataFetcherContent> queuedTasks                 = new PriorityQueue<IDAsyncDataFetcherContent>();
  
  private IDAsyncDataFetcherQueue()
  {   
    
  }
  
  public static IDAsyncDataFetcherQueue getInstance()
  {
    if (asyncDataFetcher == null)
      asyncDataFetcher = new IDAsyncDataFetcherQueue();
    
    return asyncDataFetcher;
  }
  
  /**
   * Drops only waiting requests; running tasks continue and still notify their handlers.
   */
  public void cancelAll()
  {
    queuedTasks.clear();
  }
  
  /**
   * Example: with three tasks active, the content just waits here until a finishing task calls
   * startNext.
   */
  public void push(IDAsyncDataFetcherContent content)
  { 
    queuedTasks.add(content);
    if (activeTasks.size() < MAX_CONNECTIONS)
      startNext();
  }
  
  @SuppressLint("NewApi")
  public void startNext()
  {
    // Starts at most one task per call and does not check MAX_CONNECTIONS itself, so it relies on
    // push and onPostExecute to respect the limit.
    if (queuedTasks.isEmpty() == false)
    {
      IDAsyncDataFetcherContent next = queuedTasks.poll();
      activeTasks.add(next);
      
      DownloadTask dt = new DownloadTask();
      // On Honeycomb and later, plain execute runs AsyncTasks one after another, so the
      // thread-pool executor is needed for parallel downloads.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, next); 
      else
        dt.execute(next);
    }
  }
  
  private class DownloadTask extends AsyncTask<IDAsyncDataFetcherContent, Integer, byte[]>
  {
    HttpClient httpClient;
    IDAsyncDataFetcherContent content;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work finishes.
     */
    boolean failed;
    
    @Override
    protected byte[] doInBackground(IDAsyncDataFetcherContent... params)
    {
      // Allows 20 s to connect and 120 s between reads on the socket.
      BasicHttpParams httpParams =  new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 120000);
        httpClient = new DefaultHttpClient(httpParams);
      
      content = params[0];
      
      try
      {
        HttpUriRequest request = null;
        // Form pairs are URL-encoded as UTF-8; otherwise a string body is used, and with neither,
        // POST or PUT is sent without a body.
        switch (content.getRequestMode())
        {
          case GET:
            request = new HttpGet(content.getUrlConnection());
            break;
          case POST:
            request = new HttpPost(content.getUrlConnection());
            
            if (content.getPostData() != null)
            {
              UrlEncodedFormEntity postentity = new UrlEncodedFormEntity(content.getPostData(), "UTF8");
              ((HttpPost)request).setEntity(postentity);
            }
            else if (content.getPostString() != null)
            {
              ((HttpPost)request).setEntity(new StringEntity(content.getPostString(), "UTF8"));
            }
            break;
          case PUT:
            request = new HttpPut(content.getUrlConnection());
            if (content.getPostData() != null)
            {
              UrlEncodedFormEntity putentity = new UrlEncodedFormEntity(content.getPostData(), "UTF8");
              ((HttpPut)request).setEntity(putentity);
            }
            else if (content.getPostString() != null)
            {
              ((HttpPut)request).setEntity(new StringEntity(content.getPostString(), "UTF8"));
            }
            break;
          case DELETE:
            request = new HttpDelete(content.getUrlConnection());
            break;
        }
        request.addHeader("Accept-Encoding", "gzip, deflate, sdch");
        
        // addHeader appends, so a caller header with the same name is added alongside
        // Accept-Encoding rather than replacing it.
        if (content.getHeaders() != null)
          for (NameValuePair nvp : content.getHeaders())
            request.addHeader(nvp.getName(), nvp.getValue());

        HttpResponse response = httpClient.execute(request);
        
        
        if (response != null)
        {
          int statusCode = response.getStatusLine().getStatusCode();
          content.setStatusCode(statusCode);
          
          // On 304 Not Modified, the body is not read and the result is null. The status code is
          // already set, so the handler can tell this case apart from an empty body.
          if (statusCode == 304)
            return null;
          
          Header contentEncoding = response.getFirstHeader("Content-Encoding");
          // The encoding must equal exactly "gzip" or "deflate", ignoring case; any other value
          // leaves the stream as received.
          final boolean isZipped = ( contentEncoding != null
                               && contentEncoding.getValue().equalsIgnoreCase("gzip") );
          final boolean isDeflated = ( contentEncoding != null
                               && contentEncoding.getValue().equalsIgnoreCase("deflate") );
          final Header eTagHeader = response.getFirstHeader("ETag");
          final String eTag = (eTagHeader == null) ? null : eTagHeader.getValue();
          
          HttpEntity httpEntity = response.getEntity();
          // getContentLength returns a negative value when the length is unknown.
          long bufferLength = httpEntity.getContentLength();
          InputStream stream = httpEntity.getContent();
          
          if (isZipped)
          {
            stream = new GZIPInputStream(stream);
          }
          else if (isDeflated)
          {
            stream = new InflaterInputStream(stream);
          }
          
          // Set before the body is handled, so a stream parser can already read the ETag.
          content.setETag(eTag);

          // A parser takes precedence, then a file write. Both leave the result null, so only the
          // in-memory path fills fileData.
          if (content.hasStreamParser())
            content.getStreamParser().Parse(stream, content);
          else if (content.getPermissions().contains(IDAsyncDataFetcherContent.ContentPermissions.WRITE_FILE_TO_DISK))
          {
            writeFileToDisk(stream, bufferLength, content.getPath());
          }
          else
          {
            return inputstreamToByteArray(stream, bufferLength);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // Reported on the UI thread by onPostExecute, in place of OnSucces.
        failed = true;
      }
      finally
      {
        // Each task owns its own client, so shutting down its connection manager after the request
        // affects no other task.
        httpClient.getConnectionManager().shutdown();
      }
      return null;
    }
    
    
    
    @Override
    protected void onProgressUpdate(Integer... values)
    {
      super.onProgressUpdate(values);
      
      // Runs on the UI thread and forwards the first progress value with the content's view tag.
      content.getDownloadHandler().onProgressUpdate(content, values[0], content.getViewTag());
    }



    @Override
    protected void onPostExecute(byte[] result)
    {
      super.onPostExecute(result);
      // Overwritten even on failure, so a failed content ends with null fileData.
      content.setFileData(result);
      if (failed)
        content.getDownloadHandler().OnFail(content);
      else
        content.getDownloadHandler().OnSucces(content);
      
      // The content is removed only after the handler returns. A push made from the handler
      // therefore still counts this task as active, and the call to startNext below starts the
      // next task.
      activeTasks.remove(content);
      
      Log.i("TASK FINISHED", "timestamp: ");
      Log.i("DataFetcherQueue", "Active: "+activeTasks.size()+", Queued: "+queuedTasks.size());
      
      startNext();
    }
    
    /**
     * Copies the stream to the file in 8 KB chunks, replacing any existing file. Both streams are
     * closed even when a read or write throws.
     */
    private void writeFileToDisk(InputStream input, long fileLength, String path) throws IOException
    {
      File file = new File(path);
      try (InputStream in = input; OutputStream output = new FileOutputStream(file))
      {
        byte data[] = new byte[8192];
        int count;
        
        while ((count = in.read(data)) != -1)
        {
          output.write(data, 0, count);
        }

        output.flush();
      }
    }
    
  }
  
  /**
   * Reads the whole stream into memory in 8 KB chunks and closes it.
   */
  private byte[] inputstreamToByteArray(InputStream input, long bufferLength) throws IOException
  {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int nRead;
    byte[] data = new byte[8192];

    try (InputStream in = input)
    {
      while ((nRead = in.read(data, 0, data.length)) != -1)
      {
        buffer.write(data, 0, nRead);
      }
    }
    buffer.flush();
    
    return buffer.toByteArray();
  }
  
  /**
   * Child index 0 is the first visible row. For example, with rows 4 to 9 visible, i runs from 0
   * to 5 over six children. Each child's tag is cast to String and compared with targetTag.
   */
  private View getViewByTag(ListView list, String targetTag)
  {
    View view;
    
    for (int i=0; i<=list.getLastVisiblePosition()-list.getFirstVisiblePosition(); i++)
    {
      view = list.getChildAt(i);
      String tag = (String) view.getTag();
      if (tag != null)
        if (targetTag.compareTo(tag)==0)
          return view;
    } 
    return null;
  }

}
