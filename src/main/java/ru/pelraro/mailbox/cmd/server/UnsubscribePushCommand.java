/*
 * Unsubscribes an account from push notifications. It POSTs a URL-encoded form with the profile's
 * login as "account" to ss/unsubscribe_by_account on the push host. No API handler or mailbox
 * context is passed to the base class, the cookie hook is empty, and shouldAppendSecurityParams
 * returns false. processResult maps the HTTP status to a request status and then calls the empty
 * handleResponse.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.Log;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxProfile;

public class UnsubscribePushCommand extends ServerCommandBase {
	
	private final static Log logger = Log.getLog(SendPushSettingsCommand.class);

	private final MailboxProfile profile;
	
	public UnsubscribePushCommand(Context context, MailboxProfile profile) {
		// Built without an ApiHandler or MailboxContext, so the Context and profile are the only
		// inputs.
		super(context, null, null, new AuthUrlBuilder(context, "push",
				R.string.push_default_scheme, R.string.push_default_host));
		this.profile = profile;
	}
	
	@Override
	protected void applySessionCookie(URLConnection connection) {
		// do nothing
	}
	
	@Override
	protected void configureConnection(HttpURLConnection connection) {
		// The form is written inside configureConnection, after the method is set to POST.
		// Failures here are only printed.
		try {
			connection.setConnectTimeout(4000);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			writeForm(connection);
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Writing to the output stream sends the request. The stream is flushed before it is closed so
	 * that the whole form goes out. IO errors are printed and not rethrown.
	 */
	private void writeForm(HttpURLConnection connection)
			throws UnsupportedEncodingException {
		UrlEncodedFormEntity entity = createFormEntity();
		if (entity != null) {
			OutputStream os = null;
			try {
				os = connection.getOutputStream();
				entity.writeTo(os);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.flush();
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
	
	public UrlEncodedFormEntity createFormEntity() throws UnsupportedEncodingException {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The profile must be non-null. For example, login "user@x" is sent as account=user%40x.
		params.add(new BasicNameValuePair("account", profile.getLogin()));
		return new UrlEncodedFormEntity(params, "UTF-8");
	}

	@Override
	protected void handleResponse(HttpResult result) {
		
	}

	@Override
	protected void processResult(HttpResult result) {
		// The body is decoded before the status checks. 401 gives NO_AUTH, any other non-200 code
		// goes to handleErrorCode, and 200 gives OK. handleResponse runs in every case.
		result.decodeBody();
		if (result.getStatusCode() == 401) {
			setStatus(ServerRequest.Status.NO_AUTH);
		} else if (result.getStatusCode() != 200) {
			handleErrorCode(result.getStatusCode());
		} else {
			setStatus(ServerRequest.Status.OK);
		}
		handleResponse(result);
	}

	@Override
	protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
		builder.appendPath("ss").appendPath("unsubscribe_by_account");
		return builder.build();
	}
	
	@Override
	protected boolean shouldAppendSecurityParams() {
		return false;
	}
}
