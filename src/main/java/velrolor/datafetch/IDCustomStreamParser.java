package velrolor.datafetch;

import java.io.InputStream;

/**
 * Reads a response body straight from the stream, in place of buffering it as file data.
 */
public interface IDCustomStreamParser {
	void Parse(InputStream data, IDAsyncDataFetcherContent content);
}
