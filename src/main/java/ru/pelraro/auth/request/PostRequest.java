/*
 * Turns a request into a POST whose body comes from the subclass's createEntity. The body is
 * written while the connection is being prepared, before execute connects.
 */
package ru.pelraro.auth.request;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.apache.http.entity.StringEntity;

import ru.pelraro.UriBuilderProvider;

abstract class PostRequest extends HttpRequest
{

	/**
	 * The body is written inside prepareConnection because execute calls connect and
	 * getResponseCode right after it; a ProtocolException from setRequestMethod is only logged.
	 */
	@Override
	protected void prepareConnection(HttpURLConnection connection) throws IOException
	{
		super.prepareConnection(connection);
		try
		{
			connection.setDoOutput(true);

			connection.setRequestMethod("POST");
			writeBody(connection);
		}
		catch (ProtocolException e)
		{
			Log.e(getTag(), "ProtocolException", e);
		}
	}

	/**
	 * A null entity sends no body. An UnsupportedEncodingException marks ERROR and is not
	 * rethrown.
	 */
	protected void writeBody(HttpURLConnection connection) throws IOException
	{
		try
		{
			final StringEntity entity = createEntity();
			if (entity != null)
			{
				OutputStream os = null;
				try
				{
					os = connection.getOutputStream();
					entity.writeTo(os);
				} finally
				{
					if (os != null)
					{
						try
						{
							// Flushes before closing; a failure in either is logged, not thrown.
							os.flush();
							os.close();
						} catch (IOException e)
						{
							Log.e(getTag(), "IOException while writing request body", e);
						}
					}

				}

			}
		}
		catch (UnsupportedEncodingException e)
		{
			setStatus(ResponseStatus.ERROR); 
			Log.e(getTag(), "UnsupportedEncodingException", e);
		}
	}

	protected abstract StringEntity createEntity() throws UnsupportedEncodingException;

	protected PostRequest(UriBuilderProvider app)
	{
		super(app);
	}

}
