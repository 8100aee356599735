/*
 * Lets the user pick a mail provider to sign in with, or starts a provider flow straight away when
 * the launching intent names an account type. Google uses either an account picker activity or the
 * login fragment's OAuth flow. Outlook and Hotmail use the fragment's Outlook OAuth flow, while
 * Yahoo, AOL and other providers go to a separate login activity with a service key. As the
 * LoginFragment listener it shows and hides a progress dialog and reports failures with a toast. A
 * successful result from either child activity finishes it with RESULT_OK.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginFragment;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.ctrl.AuthProgressDialog;
import ru.pelraro.util.Flurry;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "EmailServiceChooserActivity")
public class EmailServiceChooserActivity extends BaseAuthActivity implements LoginFragment.LoginFragmentListener2
{

    /**
     * Request codes for the two child activities; onActivityResult treats both the same way.
     */
    public static final int REQUEST_GOOGLE_ACCOUNT = 3465;
    public static final int REQUEST_LOGIN = 3463;
    private static final Log LOG = Log.getLog(EmailServiceChooserActivity.class);

    private AuthProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // OAUTH starts Google login and OUTLOOK_OAUTH logs in through the fragment. Any other
        // non-null value opens the login activity for other domains, and null leaves the chooser
        // screen to the user.
        String type = getIntent().getStringExtra("mailru_accountType");
        if (isOAuthType(type))
        {
        	if (type.equals(Authenticator.Type.OAUTH.toString())) {
                startGoogleLogin();
			} else {
				loginWithType(type);
			}        
        }
        else if (type != null)
        {   
            startLoginActivity("LOGIN_TO_OTHER_DOMAIN");
        }
        getSupportActionBar().hide();
        // The layout is set in every case, so the chooser sits behind any flow already started.
        setContentView(R.layout.email_service_chooser_activity);

        bindLoginButtons();
    }

    private void bindLoginButtons()
    {
        findViewById(R.id.button_login_google).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startGoogleLogin();
            }
        });
        findViewById(R.id.button_login_yahoo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startLoginActivity("LOGIN_TO_YAHOO_DOMAIN");
            }
        });
        findViewById(R.id.button_login_outlook).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startOutlookLogin();
            }
        });
        // Hotmail shares the Outlook flow.
        findViewById(R.id.button_login_hotmail).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startOutlookLogin();
            }
        });
        findViewById(R.id.button_login_aol).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startLoginActivity("LOGIN_TO_AOL_DOMAIN");
            }
        });
        findViewById(R.id.button_login_other).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	startLoginActivity("LOGIN_TO_OTHER_DOMAIN");
            }
        });
    }

	/**
	 * True when the device has at least one Google account; a null array counts as none.
	 */
	boolean hasGoogleAccounts()
    {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        
        return accounts != null && accounts.length > 0;
    }

    private boolean isGoogleAccountAvailable()
    {
        // Below HONEYCOMB_MR1 this reports no Google account, so the fragment's OAuth path is
        // taken instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            return hasGoogleAccounts();
        }
        return false;
    }

    private void startGoogleLogin()
    {
        if (isGoogleAccountAvailable())
        {
            startActivityForResult(createGooglePickIntent(this), REQUEST_GOOGLE_ACCOUNT);
        }
        else
        {
            // Relies on the fragment that BaseAuthActivity.onCreate added under
            // LOGIN_FRAGMENT_TAG.
            LoginFragment loginFragment = (LoginFragment)getSupportFragmentManager()
            		.findFragmentByTag(LOGIN_FRAGMENT_TAG);
            loginFragment.login(null, null, Authenticator.Type.OAUTH);
        }
    }
    
	private void startOutlookLogin()
	{
		LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(
				LOGIN_FRAGMENT_TAG);
		loginFragment.login(null, null, Authenticator.Type.OUTLOOK_OAUTH);
	}

    
    private void startLoginActivity(String loginKey)
    {
    	Intent loginIntent = createLoginIntent(getPackageName());
    	// Passes on the authenticator response, so the login activity can answer the account
    	// manager, along with the key naming the chosen service.
    	loginIntent.putExtra("newAccount", true);
    	loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, getAuthenticatorResponse());
    	loginIntent.putExtra("EMAIL_SERVICE_TYPE", loginKey);
    	
        startActivityForResult(loginIntent, REQUEST_LOGIN);
    }
    
	private static Intent createLoginIntent(final String pkg) 
	{
        Intent loginIntent = new Intent();
        loginIntent.setAction("ru.pelraro.auth.LOGIN");
        // Setting the package keeps the implicit action from resolving to an activity outside this
        // app.
        loginIntent.setPackage(pkg);
        
		return loginIntent;
	}
    
    
    private Intent createGooglePickIntent(Context context)
    {
        Intent loginIntent = new Intent();
        loginIntent.setAction("ru.pelraro.auth.PICK_GOOGLE_ACCOUNT");
        loginIntent.setPackage(context.getPackageName());
        loginIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, getAuthenticatorResponse());
        
        // The account type and preset login from the launching intent are forwarded to the picker.
        String accountType = getIntent().getStringExtra("mailru_accountType");
        
        loginIntent.putExtra("mailru_accountType", accountType);
        loginIntent.putExtra("add_account_login", getIntent().getStringExtra("add_account_login"));
        
        return loginIntent;
    }

    @Override
    public void completeLogin(String sessionId, String signsAndTokens, Bundle extras)
    {
        // Only delegates; login completion is handled by BaseAuthActivity.
        super.completeLogin(sessionId, signsAndTokens, extras);
    }

    @Override
    public void onLoginError(String errorMessage)
    {
        hideProgress();
        Flurry.serviceChooserLoginError();
        // A null message falls back to the generic network error text.
        if (errorMessage != null)
        {
            Toast.makeText(EmailServiceChooserActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(EmailServiceChooserActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthFailed()
    {
        hideProgress();
        Toast.makeText(this, R.string.mapp_err_auth, Toast.LENGTH_LONG).show();
        Flurry.serviceChooserAuthFailed();
    }

    @Override
    public void onLoginStarted()
    {
        showProgress();
    }

    @Override
    public void onLoginRequested()
    {

    }

    @Override
    public void onLoginFinished()
    {
        hideProgress();
    }

    @Override
    public void onChangePasswordRequested(final boolean forceChange)
    {
    	
    }

    @Override
    public void onLoginCancelled()
    {
    }

    private void showProgress()
    {
        // Each call builds a new dialog, and hideProgress can dismiss only the latest one.
        progressDialog = new AuthProgressDialog(this);
        progressDialog.getMessageView().setText(R.string.progress_auth);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {

            }
        });
        progressDialog.show();
    }

    private void hideProgress()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
        // Only RESULT_OK from either child finishes this activity; a cancel leaves the chooser
        // open.
        if (requestCode == REQUEST_GOOGLE_ACCOUNT || requestCode == REQUEST_LOGIN)
        {
            if (resultCode == Activity.RESULT_OK)
            {
            	// finish goes through BaseAuthActivity, which then answers any authenticator
            	// response this activity still holds.
            	setResult(Activity.RESULT_OK);
            	finish();
            }
        }
	}
	
	@Override
	protected void onStop()
	{
	    // Dismisses the progress dialog before the activity stops.
	    hideProgress();
	    super.onStop();
	}

    @Override
    public void onServerParametersInvalid(int i, String message, List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFieldList) {
        // Do nothing
    }
	
}
