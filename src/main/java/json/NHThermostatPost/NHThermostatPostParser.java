/*
 * Satisfies the IDDataParser contract with no behaviour: every parse, read and write method
 * returns false without touching its argument.
 */
package json.NHThermostatPost;

import velrolor.datafetch.IDDataParser;

import java.io.InputStream;

public class NHThermostatPostParser implements IDDataParser
{

	@Override
	public boolean Parse(String jsonData)
	{
		return false;
	}

	@Override
	public boolean Parse(InputStream jsonStream)
	{
		return false;
	}

	@Override
	public boolean ReadFromFile(String fileLocation)
	{
		return false;
	}

	
	@Override
	public boolean WriteToFile(String fileLocation)
	{
		return false;
	}

}
