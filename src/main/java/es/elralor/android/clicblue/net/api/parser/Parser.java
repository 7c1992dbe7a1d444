/*
 * Contract shared by the parsers: set a listener, then call parse with the stream, and call
 * stopParsing to end a parse early.
 */
package es.elralor.android.clicblue.net.api.parser;

import java.io.InputStream;

/**
 * A streaming parser: each item is handed to the listener as soon as it is complete, on the
 * thread that runs parse().
 */
public interface Parser<T>
{
	public interface IParserListener<T>
	{
		void onElementParsed(T item);
	}
	
	void setListener(IParserListener<T> listener);
	
	/**
	 * Reading or format errors are not caught by the contract and reach the caller.
	 */
	void parse(InputStream is) throws Exception;
	
	/**
	 * Makes a running parse() return after the current item.
	 */
	void stopParsing();
}
