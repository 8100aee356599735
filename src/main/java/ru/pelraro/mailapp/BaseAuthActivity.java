/*
 * Signs in to a mail account and registers it with the Android AccountManager. onCreate adds a
 * headless LoginFragment, keeps any AccountAuthenticatorResponse from the launching intent, and
 * starts and binds the MailBoxManager service; subclasses get onServiceReady once the binder
 * arrives. completeLogin turns session data from the login flow into a MailboxProfile and runs a
 * session login command. When that command completes, addOrUpdateAccount saves or updates the
 * account, enables and requests sync, stores the profile, prepares a result bundle and finishes.
 * finish reports that bundle, or a cancellation, back to the authenticator response.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginFragment;
import ru.pelraro.mailbox.MailBoxManager;
import ru.pelraro.mailbox.cmd.AsyncTaskCmd;
import ru.pelraro.mailbox.cmd.server.SessionLoginCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.state.update.UpdateNotifier;
import ru.pelraro.ui.AnalyticActivity;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "BaseAuthActivity")
public class BaseAuthActivity extends AnalyticActivity
{
	private static final Log LOG = Log.getLog(BaseAuthActivity.class);

    protected static final String LOGIN_FRAGMENT_TAG = "LOGIN_FRAGMENT";
    /**
     * Login suffixes that rememberDomain records as boolean preferences, each keyed by the suffix
     * itself.
     */
    public static final String[] ACCOUNT_DOMAIN_SUFFIXES = { "@corp.pelraro.ru", "@mail.ua" };

    private String emailServiceType;
    private MailBoxManager mailBoxManager;
    private CommonDataManager dataManager;

    private final ServiceConnection serviceConnection = new BoundServiceConnection();
    
    private AccountAuthenticatorResponse authenticatorResponse = null;
    private Bundle resultBundle = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        
        // Runs only on a fresh start; after recreation the fragment manager restores the fragment
        // under the same tag.
        if (savedInstanceState == null) 
        {
	        LoginFragment loginFragment = LoginFragment.newInstance("com.my.mail");
	        getSupportFragmentManager().beginTransaction().add(loginFragment, LOGIN_FRAGMENT_TAG).commit();
	        // Applies the add at once so findFragmentByTag can find the fragment during this
	        // onCreate, which loginWithType and subclass onCreate code depend on.
	        getSupportFragmentManager().executePendingTransactions();
		}
        
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // Tells the account manager the request is still being handled. The response is answered
        // later in finish.
        if (authenticatorResponse != null)
            authenticatorResponse.onRequestContinued();
                
        dataManager = ((MailApplication)getApplicationContext()).getDataManager();
        
        bindMailService();
    }
    
    protected void loginWithType(String type)
	{
        LoginFragment loginFragment = (LoginFragment)getSupportFragmentManager()
        		.findFragmentByTag(LOGIN_FRAGMENT_TAG);
		// Type.valueOf throws IllegalArgumentException for a name that is not a constant and
		// NullPointerException for null.
		loginFragment.login(getIntent()
				.getStringExtra("add_account_login"), null, Authenticator.Type.valueOf(type));
	}
    
    protected boolean isOAuthType(String type)
    {
        // Gives false for a null type, because equals is called on the constant.
        return Authenticator.Type.OAUTH.toString().equals(type) || Authenticator.Type.OUTLOOK_OAUTH.toString().equals(type);
    }
    
    protected void handleOAuthIntent()
	{
		String accountType = getIntent().getStringExtra("mailru_accountType");
        if (isOAuthType(accountType))
			loginWithType(accountType);
	}
	
    protected void addOrUpdateAccount(MailboxProfile profile)
	{
		final Account account = new Account(profile.getLogin(), "com.my.mail");

		AccountManager am = AccountManager.get(this);
        // A new account gets its order number, type and optional service type as user data, the
        // session cookie as auth token, and sync switched on for contacts and the mail content
        // authority. An existing account only has its password updated.
        if (!hasAccount(profile.getLogin())) {
            // Account doesn't exist in AccountManager - thus the user is added to it for the first time.
			Bundle userData = new Bundle();
			userData.putString("order_number", String.valueOf(profile.getOrderNumber()));
			userData.putString("type", profile.getType().toString());
			
            if(emailServiceType != null)
                userData.putString("email_service_type", emailServiceType);

            am.addAccountExplicitly(account, profile.getPassword(), userData);
            am.setAuthToken(account, "ru.pelraro", profile.getActiveSession().getCookieValue());

            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
            ContentResolver.setIsSyncable(account, "com.my.mailbox.content", 1);
            ContentResolver.setSyncAutomatically(account, "com.my.mailbox.content", true);
        } else {
        	am.setPassword(account, profile.getPassword());
		}
        
		Bundle b = new Bundle();
		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        
		// Both cases then request an expedited manual sync of contacts and mail.
		ContentResolver.requestSync(account, ContactsContract.AUTHORITY, b);  
		ContentResolver.requestSync(account, "com.my.mailbox.content", b);

		applyProfile(profile);
		buildResultBundle(profile);
		// applyProfile and buildResultBundle must run before finish, because finish hands
		// resultBundle to the authenticator response.
		finish();
	}
    
    private void buildResultBundle(MailboxProfile profile)
    {
		Bundle res = new Bundle();
		res.putString(AccountManager.KEY_ACCOUNT_NAME, profile.getLogin());
		res.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.my.mail");
		setResultBundle(res);
	}

    private void setResultBundle(Bundle res)
    {
		this.resultBundle = res;
	}

	private void applyProfile(MailboxProfile profile)
    {
        dataManager.setAccount(profile);
        rememberDomain(profile.getLogin());
        setResult(Activity.RESULT_OK);
    }

    private void rememberDomain(final String login)
    {
        for (String domain : ACCOUNT_DOMAIN_SUFFIXES)
        {
            // Only the first matching suffix is stored; for example, a login ending in @mail.ua
            // sets the preference "@mail.ua" to true.
            if (login.endsWith(domain))
            {
                PreferenceManager.getDefaultSharedPreferences(BaseAuthActivity.this).edit().putBoolean(domain, true).commit();
                break;
            }
        }
    }

    private boolean hasAccount(String email)
    {
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.my.mail");
        boolean accountFound = false;
        for (Account account : accounts)
        {
            if (account.name.equals(email))
            {
                accountFound = true;
                break;
            }
        }
        return accountFound;
    }
    
    private void bindMailService()
    {
       Intent intent = new Intent(this, MailBoxManager.class);
       // Started as well as bound, so the service keeps running after this activity unbinds.
       startService(intent);
       bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unbinds only once onServiceConnected has stored the manager.
        if (mailBoxManager != null)
        {
            unbindService(serviceConnection);
        }
    }

    protected void onServiceReady()
    {
    	
    }

    @Override
    public void finish()
    {
    	// The response is cleared after use, so a second call to finish does not answer it again.
    	if (authenticatorResponse != null) 
    	{
	    	if (resultBundle != null)
	    		authenticatorResponse.onResult(resultBundle);
	    	else
	    		authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
	    	authenticatorResponse = null;
		}
    	super.finish();
    }
        
    public void completeLogin(String sessionId, String signsAndTokens, Bundle extras)
    {
    	// Account name, password and type come from the extras; valueOf throws if the type extra
    	// is missing or unknown.
    	final MailboxProfile profile = new MailboxProfile(extras.getString(AccountManager.KEY_ACCOUNT_NAME),
				extras.getString(AccountManager.KEY_PASSWORD));
		profile.setType(Authenticator.Type.valueOf(extras.getString("mailru_accountType")));

		Session session = new Session();
		session.setCookieValue(sessionId);
		session.handleSignsAndTokens(signsAndTokens);
		profile.setActiveSessionGlobally(this, session);

        // Needs the bound service, because getMailBoxManager returns null until onServiceConnected
        // has run.
        new AsyncTaskCmd(new SessionLoginCommand(this, getMailBoxManager().getApiHandler(), profile,
                MailContentProvider.getSessionDao(this), MailContentProvider.getAccountDao(this)))
        {
            @Override
            protected void onAsyncCommandCompleted()
            {
            	// Runs after the command finishes: it saves the account and finishes the activity,
            	// then sends an update notification.
            	addOrUpdateAccount(profile);
                UpdateNotifier.getInstance().notifyUpdate(false);
            };
        }.execute();
    }

    protected void setEmailServiceType(String emailServiceType)
    {
        this.emailServiceType = emailServiceType;
    }

    protected MailBoxManager getMailBoxManager()
    {
        return mailBoxManager;
    }
    
    protected AccountAuthenticatorResponse getAuthenticatorResponse()
    {
    	return authenticatorResponse;
    }

    protected CommonDataManager getDataManager()
    {
        return dataManager;
    }
    
    private class BoundServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            mailBoxManager = ((MailBoxManager.LocalBinder) arg1).getManager();
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {

        }
    }
    
}
