/*
 * Deletes an uploaded attachment by POSTing to the attach_upload2 CGI path on the auth host.
 * buildUri puts the function name and a two-element data array of file id and message into the
 * query, then appends bounce security tokens. configureConnection sets up the POST and writes a
 * form body that repeats the message and file id. handleResponse is empty, so no reply data is
 * read here.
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

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;

@Log.LogConfig(level = Log.Level.D, tag = "RemoveAttachmentCmd")
public class RemoveAttachmentCommand extends ServerCommandBase {
	
	private static final Log logger = Log.getLog(RemoveAttachmentCommand.class);

	private final String message;
	protected final String fileId;
	
	public RemoveAttachmentCommand(Context context, ApiHandler apiHandler,
			MailboxContext mailboxContext, String message, String fileId) {
		super(context, apiHandler, mailboxContext, new AuthUrlBuilder(context,
				"attach", R.string.auth_default_scheme, R.string.auth_default_host));
		this.message = message;
		this.fileId = fileId;
	}
	
	
	
	/**
	 * Order matters. The body is built before the headers so that Content-Length matches its byte
	 * count. The body is written last, because opening the output stream sends the request, and
	 * headers set after that no longer apply. Protocol and encoding failures are only printed.
	 */
	@Override
	protected void configureConnection(HttpURLConnection connection)
		    throws BadSessionException {
		    try {
		    connection.setConnectTimeout(4000);
		    connection.setDoOutput(true);
		    connection.setUseCaches(false);
		    connection.setRequestMethod("POST");
		    
		    applySessionCookie(connection);

		    byte[] data = buildBody();
		    
		    connection.setRequestProperty("User-Agent", "mobmail android " + getContext().getString(R.string.app_version));
		    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    connection.setRequestProperty("Content-Length", Integer.toString(data.length));
		    applySessionCookie(connection);
		    writeBody(connection, data);
		    } catch (ProtocolException e) {
		      e.printStackTrace();
		    } catch (UnsupportedEncodingException e) {
		      e.printStackTrace();
		    } 
		  }
	
	/**
	 * Values are appended without URL encoding, and the file id gets a "-" prefix. For example,
	 * message "abc" and fileId "f1" give "ajax_call=1&message=abc&data=-f1", which is 32 bytes.
	 * The length counts UTF-8 bytes, not characters.
	 */
	private byte[] buildBody() throws UnsupportedEncodingException{
		StringBuilder builder = new StringBuilder("ajax_call=1");
		builder.append("&message=").append(message);
		builder.append("&data=-").append(fileId);
		return builder.toString().getBytes("UTF-8");
	}

	@Override
	protected void handleResponse(HttpResult result) {
		
	}
	
	@Override
	protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
		
		// A new token set is made for each call and appended after the other query parameters.
		SecurityTokens securityTokens = new BounceSecurityTokens();

		builder.appendPath("cgi-bin").appendPath("attach_upload2");
		builder.appendQueryParameter("ajax_call", String.valueOf(1));
		builder.appendQueryParameter("func_name", "cbHardDeleteFile");
		// Concatenation gives ["<fileId>","message=<message>"]; appendQueryParameter then encodes
		// it for the URL.
		builder.appendQueryParameter("data", "[\"" + fileId + "\",\"message="
				+ message + "\"]");
		securityTokens.appendTo(builder);
		return builder.build();
	}
	
	/**
	 * The stream is closed in finally whenever it was opened. Write and close failures are printed
	 * and not rethrown.
	 */
	private void writeBody(HttpURLConnection connection,byte[] data){
		OutputStream os = null;
		try {
			os = connection.getOutputStream();
			os.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
