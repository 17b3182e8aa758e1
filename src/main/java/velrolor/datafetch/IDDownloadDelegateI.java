package velrolor.datafetch;

/**
 * Receives the outcome of one queued request: OnSucces after the response was read (check the
 * status code), OnFail when the request threw.
 */
public interface IDDownloadDelegateI {
	void OnSucces(IDAsyncDataFetcherContent content);
	void OnFail(IDAsyncDataFetcherContent content);
	void onProgressUpdate(IDAsyncDataFetcherContent content, int percentage, String dataID);
}
