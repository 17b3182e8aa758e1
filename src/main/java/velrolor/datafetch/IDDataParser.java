package velrolor.datafetch;

import java.io.InputStream;

/**
 * Turns JSON text, a stream or a file into the parser's model, and writes the model to a file.
 * Each call reports success by its return value.
 */
public interface IDDataParser {
	boolean Parse(String data);
	boolean Parse(InputStream data);
	boolean ReadFromFile(String location);
	boolean WriteToFile(String location);
}
