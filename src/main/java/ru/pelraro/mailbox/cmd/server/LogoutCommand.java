/*
 * Sends a logout request to the server's cgi-bin/logout path using a cookie supplied by the caller
 * instead of the profile's stored session. applySessionCookie wraps that cookie in a new Session,
 * installs it as the command's session and sends it as the Cookie header. processResult maps HTTP
 * 200 to OK and every other code to ERROR, and keeps the raw result for getResponse. The response
 * body is neither read nor parsed.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Session;

@Log.LogConfig(level = Log.Level.I, tag = "LogoutRequestCommand")
public class LogoutCommand extends GzipServerCommand {

	/**
	 * Raw cookie value for the request; the tests pass a real session value, an empty string and
	 * arbitrary text.
	 */
	protected final String cookie;

	private ServerCommandBase.HttpResult response;

	public LogoutCommand(Context context, ApiHandler dispatchHandler,
			MailboxContext mailboxContext, String cookie) {
		super(context, dispatchHandler, mailboxContext);
		this.cookie = cookie;
	}

	@Override
	protected void applySessionCookie(URLConnection connection) {
		Session session = new Session();
		session.setCookieValue(cookie);
		if (session != null) {
			setSession(new Session(null, session.getCookieValue()));
			connection.setRequestProperty("Cookie", session.getCookieHeader());

		}
	}

	@Override
	protected void handleResponse(HttpResult result) {

	}

	@Override
	protected byte[] readResponse(InputStream responseBody) throws IOException {
		return new byte[0];
	}

	@Override
	protected void processResult(HttpResult result) {
		response = result;
		// Only the status code decides the outcome; for example, 302 and 500 both give ERROR.
		switch (result.getStatusCode()) {
		case 200:
			setStatus(ServerRequest.Status.OK);
			break;
		default:
			setStatus(ServerRequest.Status.ERROR);
		}
	}

	@Override
	protected void configureConnection(HttpURLConnection connection)
			throws BadSessionException {
		super.configureConnection(connection);
		// Allows 5 seconds to connect and 10 seconds per read. These are set after the base
		// configuration, so they are the values in effect.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
	}

	/**
	 * Null until processResult has run.
	 */
	public HttpResult getResponse() {
		return response;
	}

	@Override
	protected Uri buildUri(Uri.Builder builder) {
		return builder.appendPath("cgi-bin").appendPath("logout").build();

	}

}
