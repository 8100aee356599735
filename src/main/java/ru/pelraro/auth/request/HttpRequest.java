/*
 * Runs one HTTP exchange per request object. execute builds the URL from the subclass's buildUri
 * plus fixed query parameters, opens an HttpURLConnection and lets prepareConnection configure it.
 * It then reads the whole body into a RawResponse and hands it to the subclass's handleResponse.
 * The status moves to ERROR or IO_ERROR on failure, and execute refuses to run unless the status
 * is still NEW. The connection is kept in a field so subclasses can read its headers, for example
 * through extractCookie, and it is disconnected when execute ends.
 */
package ru.pelraro.auth.request;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.UriBuilderProvider;

public abstract class HttpRequest extends Request
{

	
	/**
	 * Timeouts in milliseconds, 20 s to connect and 30 s between reads; prepareConnection applies
	 * both.
	 */
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int READ_TIMEOUT = 30000;
    /**
     * Supplies the base URI to buildUri and may be null, which buildUrl treats as the case for the
     * outside address.
     */
    private final UriBuilderProvider app;
    public static final String USER_AGENT = "User-Agent";
    public static final String OUTSIDE_ADDRESS = "mail.outside_address";

	


	protected HttpRequest(UriBuilderProvider uriProvider)
	{
		app = uriProvider;
	}

	protected abstract Uri buildUri(UriBuilderProvider provider);

	/**
	 * Set by execute and left in place after it returns, by then already disconnected by the
	 * finally block.
	 */
	private HttpURLConnection connection;

	public HttpURLConnection getConnection()
	{
		return connection;
	}

	@Override
	public void execute()
	{
        // buildUri is called here and again in buildUrl, so it runs twice per execute; the logged
        // URI lacks the parameters that configureBuilder adds.
        Log.i("SingleRequest", "executeRequest() - " + buildUri(app));

		// Any status other than NEW, including one left by an earlier run, throws before any
		// network work starts.
		if (getStatus() != ResponseStatus.NEW)
		{
			throw new IllegalStateException("Request '" + this + "' cannot be executed twice. Current status is " + getStatus());
		}

		InputStream responseStream = null;
		try
		{
			String url = buildUrl();
			connection = (HttpURLConnection) new URL(url).openConnection();
			prepareConnection(connection);
			connection.connect();

			// getResponseCode sends the request if needed and blocks until the status line
			// arrives, bounded by the read timeout.
			final int statusCode = connection.getResponseCode();
            Log.i("SingleRequest", "statusCode = " + statusCode);

			byte[] responseBytes = null;
            // There are three cases. A 200 reads the normal body. A status of 400 or above reads
            // the error body but marks ERROR first. Anything else, such as 201 or 304, marks ERROR
            // and returns without calling handleResponse. On 200 no status is set here, so that is
            // left to handleResponse.
            if (statusCode == 200) {
                responseStream = connection.getInputStream();
            }
            else if (statusCode >= 400) {
                responseStream = connection.getErrorStream();
                setStatus(ResponseStatus.ERROR);
            }
            else {
                setStatus(ResponseStatus.ERROR);
                return;
            }
            // getErrorStream() can return null, in which case an empty body is passed on.
            responseBytes = responseStream != null ? readAll(responseStream) : new byte[0];

			final RawResponse rawResponse = new RawResponse(statusCode, responseBytes);
			handleResponse(rawResponse);
		}
		catch (MalformedURLException e)
		{
			// This handler has to stay ahead of the IOException one, because MalformedURLException
			// is a subclass of IOException and a later catch would not compile.
			Log.e(getTag(), "MalformedURLException", e);
			setStatus(ResponseStatus.ERROR);
		}
		catch (IOException e)
		{
			// Network failures, including timeouts, get IO_ERROR so callers can tell them apart
			// from HTTP-level errors.
			setStatus(ResponseStatus.IO_ERROR);
			Log.e(getTag(), "IOException", e);
		}
		finally
		{
			// This also runs on the early return for other status codes, so the stream is closed
			// and the connection released on every path.
			if (responseStream != null)
			{
				try
				{
					responseStream.close();
				} catch (IOException e)
				{
					Log.e(getTag(), "Error while closing response stream", e);
				}
			}
			if (connection != null)
				connection.disconnect();
		}
	}

	
	private void drainStream(InputStream responseStream)
	{
		try
		{
			byte[] buf = new byte[4096];
			while (responseStream.read(buf) > 0)
				;
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (responseStream != null)
				try
				{
					responseStream.close();
				} catch (IOException e)
				{
					Log.e(getTag(), "Error while closing response stream", e);
				}
		}
	}

	protected String buildUrl()
	{
		// Starts from the subclass's URI; the scheme and authority may be replaced below, and
		// configureBuilder then appends its parameters.
		final Uri.Builder uri = buildUri(app).buildUpon(); 
		// A fixed outside address (no builder) goes to the host the setting
		// "mail.outside_address" (a system property) names, when it is set.
		if (app == null && System.getProperty(OUTSIDE_ADDRESS) != null)
			uri.scheme("http").encodedAuthority(System.getProperty(OUTSIDE_ADDRESS));
		
        configureBuilder(uri);

		return uri.build().toString();
	}

    /**
     * Adds mp=android and mmp=mail to every URL; an override that does not call super drops them.
     */
    protected void configureBuilder(Uri.Builder uriBuilder) {
        uriBuilder.appendQueryParameter("mp", "android").appendQueryParameter("mmp", "mail");
        Log.v(getTag(),uriBuilder.toString());
    }

	protected abstract void handleResponse(RawResponse response);

	/**
	 * Returns the value of the first Set-Cookie entry that matches name, or null when no header or
	 * entry matches.
	 */
	protected String extractCookie(HttpURLConnection connection, String name)
	{
		List<String> cookiesList = null;
		String result = null;
		
		final Map<String, List<String>> fields = connection.getHeaderFields();

		// The header name is looked up in the spellings servers send; a desktop JVM's connection
		// keeps the server's casing, Android's gives one of these.
		if (fields.containsKey("Set-cookie"))
			cookiesList = connection.getHeaderFields().get("Set-cookie");
		else if (fields.containsKey("Set-Cookie"))
			cookiesList = connection.getHeaderFields().get("Set-Cookie");
		else if (fields.containsKey("set-cookie"))
			cookiesList = connection.getHeaderFields().get("set-cookie");
		else
		{
			Log.w(getTag(), "neighter Set-cookie or set-cookie headers exist in connection");
		}

		if (cookiesList != null)
		{
			for (String cookie : cookiesList)
			{
				// matches() needs the whole entry to fit, so the entry must start with name and
				// the value must be followed by a semicolon. For name sid, "sid = abc; Path=/"
				// yields abc, while "sid=abc" with no semicolon or "xsid=abc;" yields nothing.
				Matcher m = Pattern.compile(name + "\\s*=\\s*(.*?);.*?").matcher(cookie);
				Log.v(getTag(),String.format("extract cookie %s", name));
				if (m.matches())
				{
					result = m.group(1);
					Log.d(getTag(),String.format("extracted cookie %s", name));
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Overrides should call super first so input and both timeouts stay set, as PostRequest does.
	 */
	protected void prepareConnection(HttpURLConnection connection) throws IOException
	{
		connection.setDoInput(true);
		
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
	}



	/**
	 * Reads until read returns -1; a zero-byte read is skipped rather than ending the loop, and an
	 * empty body gives an empty array.
	 */
	private byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		byte[] buf = new byte[4048];
		int size = 0;
		while (size != -1)
		{
			size = in.read(buf, 0, buf.length);
			if (size > 0)
			{
				dos.write(buf, 0, size);
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Can be overridden in subclasses.
	 */
	protected boolean shouldRetry() 
	{
		return true;
	}


    
    public UriBuilderProvider getApp() {
		return app;
	}
}
