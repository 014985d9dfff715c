package com.soldanor.ls_client;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Class that establishes the HTTP connection to the server.
 */
class HttpProvider {
    
    /**
    * Static flag that determines if the "asyncIO" property should still be checked
    * before sending the request for data.
    */
    public static volatile boolean asyncEnablable = true;
    /**
     * asyncEnablable says whether the property must still be read; asyncEnabled holds the outcome
     * of the last read.
     */
    public static volatile boolean asyncEnabled = false;
    /** Async I/O factory method */
    private static volatile Method asyncConnfactoryMethod = null;

    /**
     * Utility! Returns a property related to push, 
     * adding System property name prefix.
     */
    private static String getProp(String name)
    {
        try
        {
          // All properties carry the "soldanor.client." prefix. A property the security
          // manager denies is treated as unset.
          return System.getProperty("soldanor.client."+name);
        }
        catch(AccessControlException ace)
        {
          return null;
        }
    }
    
    /** Utility: check whether async I/O is enabled. */
    public static synchronized void checkAsyncProp() {
        // Once the property is missing or true, the choice is final and is not read again.
        if (!asyncEnablable)
        {
            return;
        }
        String async = getProp("asyncIO");
        if (async == null){
            //not set - async not an option
            asyncEnabled = false;
            //avoid further checks
            asyncEnablable = false;
        } else if (async.equalsIgnoreCase("true")){
            asyncEnabled = true;
            //avoid further checks
            asyncEnablable = false;
        } else {
            // Any value other than "true", in any case, disables async I/O for this connection
            // only. The property is read again on the next data connection.
            asyncEnabled = false;
            //successively, check again on some other connection
            asyncEnablable = true;
        }
    }
    
    /**
     * Connection that can be used to send data asynchronously to the server.
     */
    interface AsyncConnection {
        void connect(InetSocketAddress isa) throws IOException;
        void wrap(HttpURLConnection conn);
        InputStream getInputStream() throws IOException;
        OutputStream getOutputStream() throws IOException;
        void disconnect() throws IOException;
    }
    
    interface LineConsumer {
        boolean consume();
    }
    
    interface AsyncStream {
        MyLineReader getLineReader();
        void startAsync(LineConsumer c);
    }
    
    HttpProvider(String address) {
        this.address = address;
    }
    
    /** Appends the parameters as a new line of the request, unless the given limit would be exceeded. */
    protected boolean addLine(HashMap<String, String> params, int limit)
    throws PushConnException
    {
        // Lines are joined with CRLF. On overflow the request is left unchanged and false is
        // returned; a request of 90 characters plus 20 new ones gives 112, over a limit of 100.
        String parameters = hashToString(params);
        String newRequest;

        if( request == null )
        {
            newRequest = parameters;
        }
        else
        {
            newRequest = request + "\r\n" + parameters;
        }
        
        // A limit of zero or less means no limit.
        if (limit > 0 && newRequest.length() > limit)
        {
            return false;
        }

        request = newRequest;
        
        return true;
    }
    
    private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");
    private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");
    
    /** Opens a connection and posts the request to the server. */
    private HttpURLConnection sendPost()
    throws Throwable
    {
        streamLogger.finer("Opening connection to "+address);
        URL url = new URL(address);
        HttpURLConnection undConnection = (HttpURLConnection) url.openConnection();
        if (undConnection == null)
        {
            streamLogger.finer("Failed connection to "+address);
            throw new IOException("Connection failed");
        }
        if (undConnection instanceof HttpsURLConnection) {
            String sslTestEnabled = getProp("isSSLTest");
            // SSL test mode is on only for the exact value "true".
            if (sslTestEnabled != null &&
                    sslTestEnabled.equals("true"))
            {
                configureSSLTest((HttpsURLConnection) undConnection);
            }
        }

        undConnection.setRequestMethod("POST");
        undConnection.setUseCaches(false);
        undConnection.setDoOutput(true);
        undConnection.setDoInput(true);
        undConnection.setAllowUserInteraction(false);
        String readTimeout = getProp("defaultReadTimeout");
        if (readTimeout != null)
        {
            try {
                int timeout = Integer.parseInt(readTimeout);
                undConnection.setReadTimeout(timeout);
            } catch (NumberFormatException nfe) {
                streamLogger.warning("Default read timeout property incorrect");
            }
        }
        String connTimeout = getProp("defaultConnectTimeout");
        if (connTimeout != null)
        {
            try {
                int timeout = Integer.parseInt(connTimeout);
                undConnection.setConnectTimeout(timeout);
            } catch (NumberFormatException nfe) {
                streamLogger.warning("Default connect timeout property incorrect");
            }
        }
    
        // writeBytes sends the low byte of each character, which holds because the parameter
        // values are URL-encoded.
        DataOutputStream out = new DataOutputStream(undConnection.getOutputStream());
        if (request != null) {
            if (streamLogger.isLoggable(Level.FINEST))
            {
                streamLogger.finest("Posting data: "+request);
            }
            out.writeBytes(request);
        }
        out.flush();
        out.close();
        return undConnection;
    }
    
    /** Opens an asynchronous connection and posts the request to the server. */
    private AsyncConnection sendPostForAsync()
    throws Throwable
    {
        AsyncConnection connection; 
        try {
            // The factory method is looked up once and cached in a static; any failure in lookup
            // or invocation is reported as an IOException.
            if (asyncConnfactoryMethod == null) {
                //the proxy class is looked up by name, as it may not be included
                String name = getClass().getPackage().getName() + ".MyAsyncConnectionProxy";
                Class asyncConnProxyClass = Class.forName(name);
                asyncConnfactoryMethod = asyncConnProxyClass.getDeclaredMethod("getInstance");
            }
            Object asyncConnProxy = asyncConnfactoryMethod.invoke(null);
            connection = (AsyncConnection) asyncConnProxy;
        } catch (Throwable t) {
            throw new IOException("Asynchronous sockets handlers not included");
        }
        // In SSL test mode the async path posts through HttpURLConnection and wraps that
        // connection.
        String sslTestEnabled = getProp("isSSLTest");
        if (sslTestEnabled != null && sslTestEnabled.equals("true"))
        {
            //fall back to Java http implementation
            HttpURLConnection undConnection = sendPost();
            connection.wrap(undConnection);
        } else {
            streamLogger.finer("Opening connection to "+address);
            URL url = new URL(address);
            InetSocketAddress isa = new InetSocketAddress(url.getHost(),
                url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
            connection.connect(isa);
            
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // A hand-written HTTP/1.0 request; unlike sendPost, this path needs a non-null
            // request.
            out.writeBytes("POST " + url.getPath() + " HTTP/1.0\r\n");
            // The length in characters equals the byte count only because writeBytes writes one
            // byte per character.
            out.writeBytes("content-length: " + request.length() + "\r\n");
            out.writeBytes("\r\n");
            if (streamLogger.isLoggable(Level.FINEST))
            {
                streamLogger.finest("Posting data: "+request);
            }
            out.writeBytes(request);
            out.flush();
        }
        return connection;
    }

    /**
     * Adds the parameters to the request, posts it to the server and returns the answer stream.
     */
    InputStream doPost(HashMap<String, String> params, boolean forData)
    throws PushConnException
    {
        addLine(params, 0);
        return connectAndGetAnswer(forData);
    }

    /**
     * Connect to the server and get an input stream on the connection to read the results.
     */
    protected InputStream connectAndGetAnswer(boolean forData)
    throws PushConnException
    {
        // The async property is read only for data connections and only while still undecided.
        if (forData && asyncEnablable)
        {
            checkAsyncProp();
        }
        if (forData && asyncEnabled) {
            AsyncConnection connection;
            try {
                connection = sendPostForAsync();
            } catch (IOException ioe) {
                throw new PushConnException(ioe);
            } catch (Throwable e) {
                throw new PushConnException("Unexpected error while connecting", e);
            }
            try {
                return connection.getInputStream();
            } catch (IOException ioe) {
                // A disconnect failure is only logged; the caller gets the original error.
                try {
                    connection.disconnect();
                } catch (IOException ioe1) {
                    protLogger.log(Level.FINE, "Error while disconnecting upon connection issues", ioe1);
                }
                throw new PushConnException(ioe);
            } catch (Throwable e) {
                throw new PushConnException("Unexpected error while connecting", e);
            }
        }
        HttpURLConnection connection;
        try {
            connection = sendPost();
        } catch (IOException ioe) {
            throw new PushConnException(ioe);
        } catch (Throwable e) {
            throw new PushConnException("Unexpected error while connecting", e);
        }
        try {
            return connection.getInputStream();
        } catch (IOException ioe) {
            connection.disconnect();
            throw new PushConnException(ioe);
        } catch (Throwable e) {
            throw new PushConnException("Unexpected error while connecting", e);
        }
    }

    /** Formats the parameters as a URL-encoded query string. */
    private String hashToString(HashMap<String, String> parameters)
    throws PushConnException {
        // Parameters come out in HashMap iteration order, not insertion order. Null values are
        // sent as empty strings, and names are not encoded.
        StringBuffer out = new StringBuffer();
        Iterator<String> i = parameters.keySet().iterator();
        while (i.hasNext()) {
            String name = i.next();
            String value = parameters.get(name);
            if (value == null) {
                value = "";
            }
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (Throwable e) {
                protLogger.log(Level.FINER, "Error sending command", e);
                throw new PushConnException("Encoding error");
            }
            if (out.length() != 0) {
                out.append("&");
            }
            out.append(name);
            out.append("=");
            out.append(value);
        }
        return out.toString();
    }
    
    /** Sets the platform default host name verifier; only used when the "isSSLTest" property is set. */
    private static void configureSSLTest(HttpsURLConnection sslConn)
    {          
        // Runs only in SSL test mode and sets the platform default host name verifier on this
        // connection.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        sslConn.setHostnameVerifier(verifier); 
    }

    /** Protocol based information */
    private String request;
    private String address;

}
