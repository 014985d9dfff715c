package com.soldanor.ls_client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/*
 * Class used to surround BufferedReader.
 */
class MyLineReader {

	/* Fields */
	private final BufferedReader impl;
	
	/* Ctor */
	protected MyLineReader() {
		// Leaves impl null, so readLine and close here depend on a subclass overriding them.
		impl = null;
	}
	
	/* Ctor */
	public MyLineReader(final InputStream stream, final int suggestedBufferSize)  {
		// InputStreamReader decodes with the platform default charset.
		impl = new BufferedReader(new InputStreamReader(stream), suggestedBufferSize);		
	}
	
	/* Ctor */
	public MyLineReader(final Reader reader, final int suggestedBufferSize)  {
		impl = new BufferedReader(reader, suggestedBufferSize);
	}
	
	/**
	 * Every failure surfaces as PushConnException; a null return at end of stream is passed
	 * through unchanged.
	 */
	public String readLine() throws PushConnException {
	  try {
	    return impl.readLine();
	  } catch(IOException e) {
	    throw new PushConnException(e);
	  } catch(NumberFormatException nfe) {
	    // on Dalvik this is treated as a connection end
	    String osname = null;
	    try {
	      // A security manager may deny the property. osname then stays null and the generic error
	      // is thrown.
	      osname = System.getProperty("java.vm.name");
	    } catch (SecurityException se) {
	      // we cannot check the environment
	    }
	    if (osname != null && osname.equals("Dalvik")) {
	      throw new PushConnException("Connection end (NFE, Dalvik bug?)");
	    } else {
	      throw new PushConnException("Unexpected error while reading", nfe);
	    }
	  } catch(Throwable t) {
	    // Just in case something unexpected comes out
	    throw new PushConnException("Unexpected error while reading", t);
	  }
	}
	
	public void close() throws Throwable {
		impl.close();
	}

}
