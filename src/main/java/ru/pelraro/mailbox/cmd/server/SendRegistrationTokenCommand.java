/*
 * Second step of the registration chain: asks the server to send a signup code by phone.
 * buildEntity posts a reg_token JSON object (id, target user/signup, format only_code, transport
 * phone, address) plus an email field to /api/v1/tokens/send. handleResponse reads "status" and
 * "body" from the JSON reply and reports to the owning RegistrationChainCommand through setStatus
 * and setErrors. onResult hands this command to the chain's visitor.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.registration.AccountData;
import ru.pelraro.registration.ErrorValues;

public class SendRegistrationTokenCommand extends RegistrationCommand implements ResultCallback {
	/**
	 * The chain that receives this command's status and errors.
	 */
	private RegistrationChainCommand listener;
	private final static String tokenSendPath = "/api/v1/tokens/send";
	private final static String emailKey = "email";
	private final static String regTokenKey = "reg_token";
	private AccountData accountData;
	private final static String idKey = "id";
	private final static String targetKey = "target";
	private final static String formatKey = "format";
	private final static String transportKey = "transport";
	private final static String addressKey = "address";
    private final static String signupTarget = "user/signup";
    private final static String onlyCodeFormat = "only_code";
    private final static String phoneTransport = "phone";

	public SendRegistrationTokenCommand(AccountData accountData,
			RegistrationChainCommand actionListener, Context context,
			ApiHandler handler, MailboxContext mailboxContext) {
		super(accountData, context, handler, mailboxContext);
		listener = actionListener;
		this.accountData = accountData;
	}

	/**
	 * Returns null when getPassword is null, and then no form is supplied. Otherwise the id comes
	 * from getPassword and the address from getCity. If a put fails, nothing has been added to
	 * params yet, and an empty form is returned. A successful call gives
	 * reg_token={"id":...,"target":"user/signup",...}&email=..., URL-encoded as UTF-8.
	 */
	@Override
	public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		JSONObject jSendTokenObject = new JSONObject();
		try {
			if (accountData.getPassword() == null) {
				return null;
			}else{
				jSendTokenObject.put(idKey, accountData.getPassword());
				jSendTokenObject.put(targetKey, signupTarget);
				jSendTokenObject.put(formatKey, onlyCodeFormat);
				jSendTokenObject.put(transportKey, phoneTransport);
				jSendTokenObject.put(addressKey, accountData.getCity());
				
				params.add(new BasicNameValuePair(regTokenKey, jSendTokenObject
						.toString()));
				params.add(new BasicNameValuePair(emailKey, accountData
						.getEmail()));
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}
		

		return new UrlEncodedFormEntity(params, "UTF-8");

	}

	/**
	 * Reduces the reply to "OK" for status 200 or "REACH_LIMIT" for status 429; any other status
	 * also passes as "OK", so that handleResponse maps its errors. Unparsable JSON gives "".
	 */
	@Override
	protected String extractBody(String body) {
		try {
			JSONObject jObject = new JSONObject(body);
			int code = jObject.getInt("status");
			if(code==200)
				return "OK";
			else
				if(code==429)
					return "REACH_LIMIT";
			return "OK";
			} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	@Override
	protected void handleResponse(HttpResult result) {
		// Logs the raw reply at debug level under the tag "TAG".
		Log.d("TAG", "handleResponse: " + result.getBodyString());
		try {
			// The reply must be an object with "status" and "body". A missing key throws a
			// JSONException, which is printed and leaves the listener's status as it was.
			JSONObject jObject = new JSONObject(result.getBodyString());
			String body = jObject.getString("body");
			int status = jObject.getInt("status");
			if (status == 200) {
				listener.setStatus(ServerRequest.Status.OK);
			} else {
				
				// Status 400 always sets ERROR, even when parseErrors finds no entries. Any other
				// status goes through buildErrorsForCode. An unmapped code, such as 401, gives an
				// empty list and leaves the status unchanged. For example, 503 sets ERROR with
				// [SERVERUNAVAILABLE].
				if(status==400){
					listener.setStatus(ServerRequest.Status.ERROR);
					List<ErrorValues> errors=parseErrors(body);
					listener.setErrors(errors);
	
				}else{
					List<ErrorValues> errors=buildErrorsForCode(status, body);
					if(errors.size()>0){
						listener.setStatus(ServerRequest.Status.ERROR);
						listener.setErrors(errors);
					}
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Uri buildUri(Uri.Builder builder) throws BadSessionException {
		// encodedPath replaces whatever path the builder had with the fixed token path.
		builder.encodedPath(tokenSendPath);
		return builder.build();
	}

	/**
	 * Dispatches to the visitor overload that takes SendRegistrationTokenCommand, which is
	 * onError.
	 */
	@Override
	public void onResult(RegistrationCommandVisitor action) {
		action.onError(this);
	}
}
