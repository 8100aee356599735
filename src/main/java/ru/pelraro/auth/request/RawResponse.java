/*
 * Holds a status code and the body bytes; getBodyText turns the bytes into a string once, using
 * the platform default charset, and caches it.
 */
package ru.pelraro.auth.request;

class RawResponse
{

	private int statusCode;
	private byte[] bodyBytes;
	private String bodyText;

	public RawResponse(int statusCode, byte[] bodyBytes)
	{
		this.statusCode = statusCode;
		this.bodyBytes = bodyBytes;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public byte[] getBodyBytes()
	{
		return bodyBytes;
	}

	public String getBodyText()
	{
		// After the first call the bytes are replaced by an empty array, so getBodyBytes returns
		// nothing from then on; null bytes give an empty string.
		if (bodyBytes != null && bodyText == null)
		{
			bodyText = new String(bodyBytes);
			bodyBytes = new byte[0];
		} else if (bodyBytes == null)
		{
			return new String();
		}
		return bodyText;
	}

}
