/*
 * Base for registration requests posted to a host built from the "registration" key and the
 * registration default scheme and host resources. Subclasses supply the form, either from
 * buildSignupParams or from their own buildEntity, and turn a failed reply into a list of
 * ErrorValues. buildErrorsForCode maps an HTTP status to one error. parseErrors reads per-field
 * errors from a JSON body and orders them with fieldOrder. The session cookie hook is empty, so
 * this class adds no cookie to the connection.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.registration.AccountData;
import ru.pelraro.registration.ErrorStatus;
import ru.pelraro.registration.ErrorValues;

public abstract class RegistrationCommand extends PostServerCommand {
	
	private final static String registrationKey = "registration";
	/**
	 * Source of the form values read by buildSignupParams.
	 */
	private AccountData accountData;
	private Context context4;
	/**
	 * JSON keys and values that parseErrors compares against. The field constants are the
	 * top-level keys under which the server reports a field's error.
	 */
	public final static String errorKey="error";
	public final static String requiredValue="required";
	public final static String invalidValue="invalid";
	public final static String phoneField="phones[0].phone";
	public final static String loginField="login";
	public final static String passwordField="password";
	public RegistrationCommand(AccountData data, Context context,
			ApiHandler handler, MailboxContext mailboxContext) {
		super(context, handler, mailboxContext, new AuthUrlBuilder(context,
				registrationKey, R.string.registration_default_scheme,
				R.string.registration_default_host));
		accountData=data;
		context4=context;
	}

	/**
	 * Returns null here; subclasses that post a form, such as SendRegistrationTokenCommand,
	 * override it.
	 */
	@Override
	public UrlEncodedFormEntity buildEntity() throws UnsupportedEncodingException {
		return null;
	}

	@Override
	protected void applySessionCookie(URLConnection connection)
			throws BadSessionException {
		
	}
	
	/**
	 * Each handled status gives a one-entry list. Only 500 keeps the server text as the message;
	 * the others carry an empty message. Any other code, such as 200, 400 or 401, gives an empty
	 * list, which callers test with size() > 0. For example, 429 gives [LIMITEXCEEDMIN, ""].
	 */
	List<ErrorValues> buildErrorsForCode(int code, String textError){
		List<ErrorValues> list=new ArrayList<ErrorValues>();
		switch (code) {
		case 403:
			list.add(new ErrorValues(ErrorStatus.ACCESSDENIED, ""));
			break;
		case 404:
			list.add(new ErrorValues(ErrorStatus.METHODUNAVAILABLE, ""));
			break;
		case 503:
			list.add(new ErrorValues(ErrorStatus.SERVERUNAVAILABLE, ""));
			break;
		case 500:
			list.add(new ErrorValues(ErrorStatus.SERVERERROR, textError));
			break;
		case 429:
			list.add(new ErrorValues(ErrorStatus.LIMITEXCEEDMIN, ""));
			break;
		case 449:
			list.add(new ErrorValues(ErrorStatus.LIMITEXCEED, ""));
			break;
		default:
			break;
		}
		return list;
	}
	/**
	 * Walks the top-level keys of the body. A key whose value is not a JSON object is skipped. An
	 * object without an "error" string makes getString throw, and the JSONException propagates to
	 * the caller. The generic "required" and "invalid" checks run for every field, and then the
	 * field-specific codes run for phone, login and password. For example,
	 * {"login":{"error":"exists"}} gives one EXISTS entry whose message is "login". "invalid_weak"
	 * on the password does not equal "invalid", so it gives only a WEAK entry.
	 */
	List<ErrorValues> parseErrors(String body) throws JSONException{
		List<ErrorValues> values=new ArrayList<ErrorValues>();
    	JSONObject jObject=new JSONObject(body);
    	Iterator<String> iter=jObject.keys();
    	String key;
    	while(iter.hasNext()){
    		key=iter.next();
    		JSONObject jOb = null;
    		if(jObject.get(key) instanceof JSONObject)
    			jOb = (JSONObject) jObject.get(key);
    		if(jOb!=null){
    	    	if(jOb.getString(errorKey).equals(requiredValue)){
    	    		values.add(new ErrorValues(ErrorStatus.REQUIRED, key));
    	    	}else{
    	    		if(jOb.getString(errorKey).equals(invalidValue)){
    	    			values.add(new ErrorValues(ErrorStatus.INVALID, key));
    	    		}
    	    	}
    		 
    		 if(key.equals(phoneField)){
    			 if(jOb.getString(errorKey).equals("reached_accounts")){
    				 values.add(new ErrorValues(ErrorStatus.REACHED_ACCOUNTS, key));
    			 }
    		 }
    		 if(key.equals(loginField)){
    			 if(jOb.getString(errorKey).equals("exists")){
    				 values.add(new ErrorValues(ErrorStatus.EXISTS, key));
    			 }
    		 }
    		 if(key.equals(passwordField)){
    			 if(jOb.getString(errorKey).equals("invalid_only_digits")){
    				 values.add(new ErrorValues(ErrorStatus.DIGISTS, key));
    			 }else if(jOb.getString(errorKey).equals("invalid_as_username")){
    				 values.add(new ErrorValues(ErrorStatus.ASUSERNAME, key));
    			 }else if(jOb.getString(errorKey).equals("invalid_as_secret")){
    				 values.add(new ErrorValues(ErrorStatus.ASSECRET, key));
    			 }else if(jOb.getString(errorKey).equals("invalid_weak")){
    				 values.add(new ErrorValues(ErrorStatus.WEAK, key));
    			 }else if(jOb.getString(errorKey).equals("invalid_like_username")){
    				 values.add(new ErrorValues(ErrorStatus.PASSWORD_LIKE_USERNAME, key));
    			 }
    			 
    		 }
    		}
    	}
    	// Orders entries by the form position of the field named in each message. Unknown fields
    	// rank 0 and so come first. Collections.sort is stable, so entries with equal rank keep
    	// the order of key iteration. For example, errors on password (4) and phones[0].phone (0)
    	// come out phone first.
    	Collections.sort(values, new Comparator<ErrorValues>() {

			@Override
			public int compare(ErrorValues lhs, ErrorValues rhs) {
				return fieldOrder(lhs.getMessage())- fieldOrder(rhs.getMessage());
			}
    		
		});
    	return values;
	}
	
	/**
	 * Ranks first name, last name, login and password as 1 to 4; any other name, including the
	 * phone field, gives 0.
	 */
	public int fieldOrder(String message){
		if(message.equals("name.first")){
			return 1;
		}else{
			if(message.equals("name.last")){
				return 2;
			}else{
				if(message.equals(loginField)){
					return 3;
				}else{
					if(message.equals(passwordField)){
						return 4;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Builds the signup form. Login and domain are plain values, name and birthday are JSON
	 * strings, and lang, city and sex are fixed values. If building a JSON part fails, the method
	 * returns null instead of a partial list, so callers must check for null.
	 */
	List<NameValuePair> buildSignupParams(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		new JSONObject();
		try {
			params.add(new BasicNameValuePair("login",accountData.getLogin()));
			params.add(new BasicNameValuePair("domain", accountData.getDomain()));
			JSONObject name=new JSONObject();
			name.put("first", accountData.getFirstName());
			name.put("last", accountData.getLastName());
			params.add(new BasicNameValuePair("name", name.toString()));
			
			params.add(new BasicNameValuePair("lang", "ru_RU"));
			params.add(new BasicNameValuePair("city", "78545"));
			params.add(new BasicNameValuePair("sex", "male"));
			JSONObject day=new JSONObject();
			// getBirthday must return a calendar; a null one throws NullPointerException, which
			// the JSONException catch does not handle.
			Calendar calendar=accountData.getBirthday();
			day.put("day", calendar.get(Calendar.DAY_OF_MONTH));
			// The "M" pattern gives the month counted from 1 without padding, so March becomes
			// "3". Calendar.MONTH would give 2, because it counts from 0.
			SimpleDateFormat dateFormat=new SimpleDateFormat("M");
			String month=dateFormat.format(calendar.getTime());
			day.put("month", month);
			day.put("year", calendar.get(Calendar.YEAR));
			params.add(new BasicNameValuePair("birthday", day.toString()));
			// The form's password is kept in the language slot (the password slot later holds
			// the signup id).
			params.add(new BasicNameValuePair("password", accountData.getLanguage()));
			
		} catch (JSONException e) {
			params=null;
			e.printStackTrace();
		}
		return params;
	}
}
