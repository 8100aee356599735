/*
 * Runs the sign-in screen. It builds the login form, checks the typed address and password, and
 * then either reselects an already stored account whose credentials match or passes the
 * credentials to the LoginFragment found by tag; that fragment reports back through the listener
 * methods implemented here. When the server asks for manual settings, onServerParametersReady
 * opens a server-settings panel and, if asked, a captcha. The panel's host and port defaults come
 * from the login's domain, and the next submit sends a MailServerParameters object instead of
 * plain credentials. The login, password, pendingAccount and serverParameters fields carry state
 * between these paths. updateEditorActionListeners keeps the keyboard submit action on exactly one
 * visible field.
 */
package ru.pelraro.mailapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.BaseUrlBuilder;
import ru.pelraro.ConnectivityUtils;
import ru.pelraro.Log;
import ru.pelraro.SettingsHelper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginFragment;
import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.auth.request.MailServerParametersRequest.ENUM_INVALID_FIELD;
import ru.pelraro.ctrl.AuthProgressDialog;
import ru.pelraro.ctrl.EmailEdit;
import ru.pelraro.ctrl.EnvelopeAnimator;
import ru.pelraro.ctrl.MailAppEditor;
import ru.pelraro.ctrl.dialogs.ActionSelectDialog;
import ru.pelraro.fragments.view.DefaultValueEditText;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.registration.RegActivity;
import ru.pelraro.registration.RegView;
import ru.pelraro.util.AlertDialogs;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.ViewUtils;
import ru.pelraro.util.auth.saved.CredentialsStore;

/**
 * Implements four callback interfaces: the login fragment's progress and result callbacks, its
 * server-settings callbacks, the domain picker's selection callback, and the image loader's
 * callback, which here delivers captcha images.
 */
@Log.LogConfig(logLevel = Log.Level.D, modulePrefix = "LoginActivity")
public class LoginActivity extends BaseAuthActivity implements LoginFragment.LoginFragmentListener,
        LoginFragment.ServerParametersListener, ActionSelectDialog.OnActionSelectedListener,
        AccountAvatarLoadTask.AvatarLoadListener {

    /**
     * Tag under which the domain picker dialog is shown from showDomainsDialog.
     */
    private final static String DOMAINS_DIALOG_TAG = "DomainsDialog";
    /**
     * Request code for the registration screen; onActivityResult acts only on this code together
     * with RESULT_OK.
     */
    private final static int REQUEST_CODE_REGISTER = 1;

    private static final Log LOG = Log.getLog(LoginActivity.class);

    /** список доменов, поддержку которых нужно запомнить */
    public static final String[] SPECIAL_DOMAINS = {
            "@corp.pelraro.ru", "@mail.ua"
    };

    /**
     * Email field whose lowercased, trimmed text is the login used by every submit path.
     */
    private EmailEdit loginField;
    private MailAppEditor passwordField;
    private TextView loginError;

    // domain server settings
    private View domainSettingsView;
    /**
     * Error line at the top of the server-settings panel, filled by showDomainError and hidden by
     * hideDomainError.
     */
    private TextView domainSettingsError;
    /**
     * The protocol and SSL radio groups below share protocolChangeListener, so any change to them
     * recomputes the host and port defaults.
     */
    private RadioGroup protocolGroup;
    private DefaultValueEditText incomingHost;
    private DefaultValueEditText incomingPort;
    private RadioGroup incomingSslGroup;
    private DefaultValueEditText outgoingHost;
    private DefaultValueEditText outgoingPort;
    private RadioGroup outgoingSslGroup;

    // captcha
    private ImageView captchaImage;
    private ProgressBar captchaProgress;
    private EditText captchaCode;

    /**
     * Login passed in the intent; when present, the field is prefilled and the envelope animation
     * is skipped.
     */
    private String presetLogin;

    /**
     * Last login and password taken from the form, a saved store or the registration result;
     * startAuthFragment and submitServerParameters send these values, not the current field text.
     */
    private String login;
    /**
     * Set to null for OAuth accounts in startAuthFragment, because those log in without a
     * password.
     */
    private String password;

    /**
     * Created on first use by showProgress and reused after that.
     */
    private AuthProgressDialog progressDialog;

    /** Existing account matching the entered credentials; if set, it is selected without a new login. */
    private MailboxProfile pendingAccount;

    /**
     * Non-null once the server has asked for manual settings; while set, startAuthFragment sends
     * the settings form instead of plain credentials.
     */
    private MailServerParameters serverParameters;

    /**
     * Resolved in onCreate from the service-type extra; it decides whether the '@' domain picker
     * is active, which logo is shown and which domain is appended to a bare login.
     */
    private EmailServiceResources.MailServiceResources mailServiceResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mailServiceResources and presetLogin are read inside buildLoginView, so both must be set
        // before it is called.
        super.onCreate(savedInstanceState);

        handleOAuthIntent();
        presetLogin = getIntent().getStringExtra("add_account_login");
        String emailServiceType = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
        mailServiceResources = EmailServiceResources.MailServiceResources.resolve(emailServiceType, "com.my.mail");

        buildLoginView();
        setEmailServiceType(emailServiceType);
    }

    /**
     * Saved credentials are applied here rather than in onCreate; the login they trigger reads the
     * account list through getDataManager().
     */
    @Override
    protected void onServiceReady() {
        fillSavedCredentials();
    }

    /**
     * Check if was provided any saved credentials and fill it into login form.
     */
    private void fillSavedCredentials() {
        // Sets login and password directly and calls attemptLogin, bypassing submitLogin, so
        // pendingAccount is not recomputed and the credentials are not validated first.
        CredentialsStore credentialsStore = new CredentialsStore(this);
        if (credentialsStore.hasCredentials()) {
            login = credentialsStore.getLogin();
            password = credentialsStore.getPassword();
            loginField.setText(login);
            passwordField.setText(password);

            // saved credentials are used only once
            credentialsStore.clear();

            attemptLogin();
        }
    }

    /**
     * Closes any open progress dialog before the activity stops; dismissProgress also reattaches
     * the keyboard submit action.
     */
    @Override
    protected void onStop() {
        dismissProgress();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes the new account's login and password from the result extras and starts a login
        // with them right away; any other result is passed to the superclass unchanged.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK) {
            loginField.setText(data.getStringExtra("login"));
            passwordField.setText(data.getStringExtra("password"));
            login = data.getStringExtra("login");
            password = data.getStringExtra("password");
            attemptLogin();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every path that ends an attempt goes through here, and that matters because
     * editorActionListener detaches itself on submit; without updateEditorActionListeners the
     * keyboard action would stay dead after a failed login.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        updateEditorActionListeners();
    }

    private void buildLoginView() {
        View loginView = getLayoutInflater().inflate(R.layout.authorization, null);

        loginField = (EmailEdit) loginView.findViewById(R.id.login);
        loginError = (TextView) loginView.findViewById(R.id.error_login);

        passwordField = (MailAppEditor) loginView.findViewById(R.id.password);
        // Rejects Cyrillic letters in the password, with an alert; see RussianLetterFilter.
        passwordField.setFilters(new InputFilter[]{new RussianLetterFilter()});
        passwordField.setPasswordMode(true);
        updateEditorActionListeners();
        View passwordToggle = loginView.findViewById(R.id.password_show_checkbox);
        if(passwordToggle != null) {
            ((CheckBox)passwordToggle).setOnCheckedChangeListener(passwordToggleListener);
        }

        // Only for the default account type: typing '@' hides the keyboard and offers the domain
        // list.
        if (mailServiceResources.isDefaultAccount()) {
            loginField.addTextChangedListener(new TextWatcher() {
                private String previousText = "";

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String newText = s.toString();
                    // Fires only when the text grew and now ends with '@'. For example, typing
                    // "ann" then "@" opens the dialog, but deleting from "ann@x" back to "ann@"
                    // does not, because the text got shorter.
                    if (newText.endsWith("@") && previousText.length() < newText.length()) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(loginField.getWindowToken(), 0);
                        showDomainsDialog();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    previousText = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        loginField.addTextChangedListener(loginTextWatcher);
        // On focus loss, a non-empty login with no '@' gets the service's domain appended; for
        // example "ann" becomes "ann" plus that domain. A full address that validates and resolves
        // to an OAuth account is submitted at once, since no password is needed.
        loginField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String currentLogin = getNormalizedLogin();
                    if (currentLogin.indexOf('@') == -1 && currentLogin.length() > 0) {
                        applyDomain(mailServiceResources.getDomain());
                    } else if (!TextUtils.isEmpty(currentLogin) && currentLogin.contains("@") && isCredentialsValid()
                            && Authenticator.resolveAccountType(currentLogin, null) == Authenticator.Type.OAUTH) {
                        submitLogin();
                    }
                }
            }
        });

        // The restore and register links are optional in the layout, so each is wired only if
        // found.
        View restorePassword = loginView.findViewById(R.id.restore_password);
        if (restorePassword != null) {
            restorePassword.setOnClickListener(new RestorePasswordClickListener());
        }
        View goCreateAccount = loginView.findViewById(R.id.go_create_account);
        if (goCreateAccount != null) {
            goCreateAccount.setOnClickListener(new RegisterClickListener());
        }
        View signIn = loginView.findViewById(R.id.sign_in);
        signIn.setOnClickListener(new SignInClickListener());

        // Only OAuth services replace the text title with their logo.
        if (mailServiceResources.isOauth()) {
            applyServiceLogo(loginView, mailServiceResources.getIconRes());
        }

        setContentView(loginView);

        // The animator runs only when the layout has the envelope view; when a login was preset,
        // the screen jumps straight to its end state.
        View envelopeFront = loginView.findViewById(R.id.envelope_front);
        if (envelopeFront != null) {
            EnvelopeAnimator envelopeAnimator = new EnvelopeAnimator(LoginActivity.this, loginView);
            if (presetLogin == null) {
                envelopeAnimator.playAnimation();
            } else {
                envelopeAnimator.skipAnimation();
            }
        }

        bindDomainSettingsViews();
        bindCaptchaViews();

        // The back button is optional in the layout and simply closes the screen.
        View backButton = findViewById(R.id.auth_action_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    finish();
                }
            });
        }

        // Runs after the views are bound so that focus can move to the password field.
        prefillLogin();
        Flurry.onLoginScreenShown();
    }

    /**
     * Clears the listener from all three candidate fields first, then attaches it to the first
     * visible one in the order captcha code, outgoing port, password. This way exactly one field
     * submits: the last field the user fills in on the current form.
     */
    private void updateEditorActionListeners() {
        if (captchaCode != null) {
            captchaCode.setOnEditorActionListener(null);
        }
        if (outgoingPort != null) {
            outgoingPort.setOnEditorActionListener(null);
        }
        if (passwordField != null) {
            passwordField.setOnEditorActionListener(null);
        }
        if (captchaCode != null && captchaCode.getVisibility() == View.VISIBLE) {
            captchaCode.setOnEditorActionListener(editorActionListener);
        } else if (outgoingPort != null && outgoingPort.getVisibility() == View.VISIBLE) {
            outgoingPort.setOnEditorActionListener(editorActionListener);
        } else if (passwordField != null && passwordField.getVisibility() == View.VISIBLE) {
            passwordField.setOnEditorActionListener(editorActionListener);
        }
    }

    /**
     * Uses activity-level lookup, so it must run after setContentView. The refresh button reloads
     * the captcha image.
     */
    private void bindCaptchaViews() {
        captchaImage = (ImageView) findViewById(R.id.img_captcha);
        captchaProgress = (ProgressBar) findViewById(R.id.prg_bar_capcha);
        captchaCode = (EditText) findViewById(R.id.captcha_code);
        findViewById(R.id.upd_capcha).setOnClickListener(captchaRefreshListener);
    }

    /**
     * Must run after setContentView; domainSettingsView is looked up through the activity, and its
     * children are then found inside it.
     */
    private void bindDomainSettingsViews() {
        domainSettingsView = findViewById(R.id.domain_settings);
        domainSettingsError = (TextView) domainSettingsView.findViewById(R.id.domain_settings_error);
        protocolGroup = (RadioGroup) domainSettingsView.findViewById(R.id.protocol);
        protocolGroup.setOnCheckedChangeListener(protocolChangeListener);
        incomingHost = (DefaultValueEditText) domainSettingsView.findViewById(R.id.incoming_host);
        incomingPort = (DefaultValueEditText) domainSettingsView.findViewById(R.id.incoming_port);
        incomingSslGroup = (RadioGroup) domainSettingsView.findViewById(R.id.incoming_ssl);
        incomingSslGroup.setOnCheckedChangeListener(protocolChangeListener);
        outgoingHost = (DefaultValueEditText) domainSettingsView.findViewById(R.id.outgoing_host);
        outgoingPort = (DefaultValueEditText) domainSettingsView.findViewById(R.id.outgoing_port);
        outgoingSslGroup = (RadioGroup) domainSettingsView.findViewById(R.id.outgoing_ssl);
        outgoingSslGroup.setOnCheckedChangeListener(protocolChangeListener);
        applyRadioButtonMargins();
    }

    /**
     * Gives each protocol and SSL radio button the same right margin, taken from the dimension
     * resource.
     */
    private void applyRadioButtonMargins() {
        int margin = (int) getResources().getDimension(R.dimen.domain_settings_radio_button_right_margin);
        ViewUtils.setRightMargin(domainSettingsView.findViewById(R.id.protocol_pop), margin);
        ViewUtils.setRightMargin(domainSettingsView.findViewById(R.id.protocol_imap), margin);
        ViewUtils.setRightMargin(domainSettingsView.findViewById(R.id.incoming_ssl_on), margin);
        ViewUtils.setRightMargin(domainSettingsView.findViewById(R.id.incoming_ssl_off), margin);
        ViewUtils.setRightMargin(domainSettingsView.findViewById(R.id.outgoing_ssl_on), margin);
        ViewUtils.setRightMargin(domainSettingsView.findViewById(R.id.outgoing_ssl_off), margin);
    }

    /**
     * The restore-password and register links are hidden while the panel is shown and restored
     * when it closes. The submit action is then moved, the host and port defaults recomputed, and
     * the view scrolled to the panel.
     */
    public void setDomainSettingsVisible(boolean visible) {
        domainSettingsView.setVisibility(visible ? View.VISIBLE : View.GONE);

        View restorePassword = findViewById(R.id.restore_password);
        if (restorePassword != null) {
            restorePassword.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        View goCreateAccount = findViewById(R.id.go_create_account);
        if (goCreateAccount != null) {
            goCreateAccount.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        updateEditorActionListeners();
        refreshServerFields();
        scrollToDomainError();
    }

    /**
     * Shows or hides the captcha image, code field and divider together; when shown, it focuses
     * the code field and fetches a fresh image.
     */
    public void setCaptchaVisible(boolean visible) {
        findViewById(R.id.captcha_img_block).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.captcha_code_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.captcha_divider).setVisibility(visible ? View.VISIBLE : View.GONE);
        updateEditorActionListeners();

        if (visible) {
            captchaCode.requestFocus();
            loadCaptcha();
        }
    }

    /**
     * Called when the loader returns; hides the spinner that loadCaptcha showed.
     */
    private void showCaptchaImage(final Bitmap bmp) {
        captchaProgress.setVisibility(View.GONE);
        captchaImage.setImageBitmap(bmp);
    }

    /**
     * Checked shows the password as plain text (no transformation) and unchecked masks it again.
     * The cursor offset is read before the swap and restored after it, so toggling does not move
     * the caret.
     */
    private final CompoundButton.OnCheckedChangeListener passwordToggleListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton checkBox, final boolean isChecked) {
            int selectionEnd = passwordField.getSelectionStart();
            passwordField.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
            passwordField.setSelection(selectionEnd);
        }
    };

    private final View.OnClickListener captchaRefreshListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            loadCaptcha();
        }
    };

    /**
     * Shared by the protocol group and both SSL groups.
     */
    private final RadioGroup.OnCheckedChangeListener protocolChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            refreshServerFields();
        }
    };

    private void refreshServerFields() {
        boolean imap = protocolGroup.getCheckedRadioButtonId() == R.id.protocol_imap;
        boolean incomingSsl = incomingSslGroup.getCheckedRadioButtonId() == R.id.incoming_ssl_on;
        boolean outgoingSsl = outgoingSslGroup.getCheckedRadioButtonId() == R.id.outgoing_ssl_on;

        Protocol protocol = imap ? Protocol.IMAP : Protocol.POP3;
        incomingHost.setDefaultValue(ru.pelraro.mailapp.LoginActivity.this.buildServerHost(protocol));
        incomingPort.setDefaultValue(String.valueOf(protocol.getPort(incomingSsl)));

        outgoingHost.setDefaultValue(ru.pelraro.mailapp.LoginActivity.this.buildServerHost(Protocol.SMTP));
        outgoingPort.setDefaultValue(String.valueOf(Protocol.SMTP.getPort(outgoingSsl)));
    }

    /**
     * extractDomain throws IllegalArgumentException for a login it cannot split. That case, like
     * an empty domain, yields "", so the host defaults stay empty.
     */
    private String buildServerHost(Protocol protocol) {
        String domain = null;
        try {
            domain = Authenticator.extractDomain(getNormalizedLogin());
        } catch (IllegalArgumentException e) {
            // login without a domain: no default host
        }
        return !TextUtils.isEmpty(domain) ? protocol.getHostPrefix() + domain : "";
    }

    /**
     * Anything other than the IMAP button, including no selection, counts as POP3.
     */
    private MailServerParameters.INCOMING_SERVER_TYPE getIncomingType() {
        boolean imap = protocolGroup.getCheckedRadioButtonId() == R.id.protocol_imap;
        return imap ? MailServerParameters.INCOMING_SERVER_TYPE.IMAP
                : MailServerParameters.INCOMING_SERVER_TYPE.POP3;
    }

    private String getIncomingHost() {
        return incomingHost.getText().toString();
    }

    /**
     * Returns -1 for empty, non-numeric or int-overflowing text; isValidPort then rejects -1, so
     * the field is flagged rather than sent.
     */
    private int getIncomingPort() {
        int port = -1;
        try {
            port = Integer.valueOf(incomingPort.getText().toString());
        } catch (NumberFormatException ignored) {
            // not a number: port stays -1
        }
        return port;
    }

    private boolean isIncomingSsl() {
        return incomingSslGroup.getCheckedRadioButtonId() == R.id.incoming_ssl_on;
    }

    private String getOutgoingHost() {
        return outgoingHost.getText().toString();
    }

    /**
     * Same parsing as getIncomingPort: -1 means the text could not be read as a number.
     */
    private int getOutgoingPort() {
        int port = -1;
        try {
            port = Integer.valueOf(outgoingPort.getText().toString());
        } catch (NumberFormatException ignored) {
            // not a number: port stays -1
        }
        return port;
    }

    private boolean isOutgoingSsl() {
        return outgoingSslGroup.getCheckedRadioButtonId() == R.id.outgoing_ssl_on;
    }

    private String getCaptchaCode() {
        return captchaCode.getText().toString();
    }

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
            // IME_NULL covers a hardware Enter key; Done and Next both count as submit.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                // The listener is removed before submitting so that a second IME action arriving
                // before the login completes cannot submit again. updateEditorActionListeners
                // reattaches it when the visible fields change or the attempt ends.
                view.setOnEditorActionListener(null);
                submitLogin();
                return true;
            }
            return false;
        }
    };

    /**
     * Only when the layout has a logo view: sets the icon, hides the text title and shows the
     * image title; each title layout is optional.
     */
    private static void applyServiceLogo(final View loginView, final int iconId) {
        ImageView logo = (ImageView) loginView.findViewById(R.id.email_service_logo_imageview);
        if (logo != null) {
            logo.setImageResource(iconId);
            View titleTextLayout = loginView.findViewById(R.id.login_title_text_layout);
            if (titleTextLayout != null) {
                titleTextLayout.setVisibility(View.GONE);
            }
            View titleImageLayout = loginView.findViewById(R.id.login_title_image_layout);
            if (titleImageLayout != null) {
                titleImageLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The dialog gets a freshly built list. onActionSelected rebuilds it and indexes into it by
     * position, so both calls must produce the same order.
     */
    void showDomainsDialog() {
        ActionSelectDialog.newInstanceForActivity(R.string.select_domain, buildDomainList()).
                show(getSupportFragmentManager(), DOMAINS_DIALOG_TAG);
    }

    void applyDomain(String domain) {
        String loginText = getNormalizedLogin();
        int atSignIndex = loginText.indexOf('@');
        String loginResult = atSignIndex < 0
                ? loginText + domain
                : loginText.substring(0, atSignIndex) + domain;
        loginField.setText(loginResult);
    }

    /**
     * Order: default domains, the additional domains, special domains the user has already used,
     * then the "other domain" label last, which onActionSelected recognises by its text.
     */
    private String[] buildDomainList() {
        String[] defaults = getResources().getStringArray(R.array.entryvalues_domains);
        String[] tech = getResources().getStringArray(R.array.additional_domains);
        String[] enabledSpecialDomains = getEnabledSpecialDomains();
        List<String> domains = new ArrayList<String>(defaults.length + enabledSpecialDomains.length);
        Collections.addAll(domains, defaults);
        Collections.addAll(domains, tech);
        Collections.addAll(domains, enabledSpecialDomains);
        domains.add(getResources().getString(R.string.other_domain));
        return domains.toArray(new String[domains.size()]);
    }

    /**
     * A special domain appears only after rememberSpecialDomain has stored true under its own
     * string as the preference key.
     */
    private String[] getEnabledSpecialDomains() {
        List<String> domains = new ArrayList<String>(SPECIAL_DOMAINS.length);
        for (int i = 0; i < SPECIAL_DOMAINS.length; ++i) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SPECIAL_DOMAINS[i], false)) {
                domains.add(SPECIAL_DOMAINS[i]);
            }
        }
        return domains.toArray(new String[domains.size()]);
    }

    /**
     * The preset is trimmed before it is shown, and focus moves to the password field since the
     * login is already filled.
     */
    private void prefillLogin() {
        if (!TextUtils.isEmpty(presetLogin)) {
            final String presetLoginTrim = presetLogin.trim();
            loginField.setText(presetLoginTrim);
            passwordField.requestFocus();
        }
    }

    /**
     * Clears the password so it is typed again, marks the login field, and reattaches the submit
     * action.
     */
    private void showAuthError() {
        loginError.setText(R.string.mapp_err_auth);
        loginError.setVisibility(View.VISIBLE);
        loginField.setErrorState(true);
        passwordField.setText("");
        updateEditorActionListeners();
    }

    /**
     * Without a network it only shows a message and changes nothing else. If submitLogin found a
     * stored account with the same credentials, that account is selected and the screen closes
     * without contacting the server; otherwise the fragment is asked to log in.
     */
    private void attemptLogin() {
        if (!ConnectivityUtils.isNetworkAvailable(this)) {
            AlertDialogs.showMessage(this, R.string.mapp_restore_inet);
            return;
        }
        loginError.setVisibility(View.GONE);
        CommandCallbacks.getInstance().resume();

        if (pendingAccount != null) {
            selectAccount(pendingAccount);
            finish();
        } else {
            startAuthFragment();
        }
    }

    /**
     * Expects the fragment to be present under "LOGIN_FRAGMENT". OUTLOOK_OAUTH is passed to the
     * fragment as DEFAULT. The auth state is saved before any result arrives: 3 when accounts
     * already exist, otherwise 2.
     */
    private void startAuthFragment() {
        LoginFragment fragment = (LoginFragment) getSupportFragmentManager()
                .findFragmentByTag("LOGIN_FRAGMENT");
        Authenticator.Type accountType = Authenticator.resolveAccountType(login, null);
        if (accountType == Authenticator.Type.OAUTH) {
            // OAuth accounts log in without a password
            passwordField.setText("");
            password = null;
        }
        if (accountType == Authenticator.Type.OUTLOOK_OAUTH) {
            accountType = Authenticator.Type.DEFAULT;
        }
        if (serverParameters != null) {
            submitServerParameters();
        } else {
            fragment.login(login, password, accountType);
        }
        SettingsHelper.saveAuthState(PreferenceManager.getDefaultSharedPreferences(this),
                getDataManager().getAccounts().size() > 0 ? 3 : 2);
    }

    /**
     * Cancelling the dialog cancels every pending command and clears the password field.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new AuthProgressDialog(this);
            progressDialog.getMessageView().setText(R.string.progress_auth);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    CommandCallbacks.getInstance().cancelAll();
                    passwordField.setText("");
                }
            });
        }
        progressDialog.show();
    }

    /**
     * Returns the first stored account whose equals(login, password) holds, or null when none
     * matches.
     */
    private MailboxProfile findAccount(final String login, final String password) {
        for (MailboxProfile account : getDataManager().getAccounts()) {
            if (account.equals(login, password)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Also records a used special domain, so it appears in the domain picker next time.
     */
    private void selectAccount(final MailboxProfile matchingAccount) {
        getDataManager().setAccount(matchingAccount);
        rememberSpecialDomain();
        setResult(RESULT_OK);
    }

    /**
     * Rereads both fields and recomputes pendingAccount on every submit, so a match from an
     * earlier attempt is not reused. Invalid credentials only show a toast, and nothing is sent.
     */
    private void submitLogin() {
        Flurry.onLoginClicked();
        login = getNormalizedLogin();
        password = passwordField.getEditableText().toString();
        if (isCredentialsValid()) {
            MailboxProfile matchingAccount = findAccount(login, password);
            pendingAccount = matchingAccount;
            attemptLogin();
        } else {
            Flurry.onInvalidCredentials();
            Toast.makeText(this, R.string.mapp_incorrect_login_or_password, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops at the first matching suffix. commit() writes the preference synchronously.
     */
    private void rememberSpecialDomain() {
        for (String special : SPECIAL_DOMAINS) {
            if (login.endsWith(special)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putBoolean(special, true).commit();
                break;
            }
        }
    }

    /**
     * Lowercases with the default locale, then trims surrounding whitespace.
     */
    private String getNormalizedLogin() {
        return loginField.getText().toString().toLowerCase().trim();
    }

    /**
     * Records an analytics event, then shows the inline error and clears the password.
     */
    public void onAuthFailed() {
        Flurry.onAuthFailed();
        showAuthError();
    }

    @Override
    public void onFlowFinished() {
        Flurry.onFlowFinished();
    }

    /**
     * Besides validating, it overwrites the login and password fields with the current form
     * values, which the focus and domain-picker paths rely on before they call submitLogin.
     */
    private boolean isCredentialsValid() {
        login = getNormalizedLogin();
        password = passwordField.getText().toString();
        return Authenticator.validateCredentials(login, password);
    }

    /**
     * Here the loaded image is a captcha. Its id is stored only when a settings request exists to
     * carry it.
     */
    @Override
    public void onAvatarLoaded(final Bitmap image, final String captchaFreeId) {
        showCaptchaImage(image);
        if (serverParameters != null) {
            serverParameters.setCaptchaId(captchaFreeId);
        }
    }

    @Override
    public void onAvatarLoadFailed() {
    }

    @Override
    public void completeLogin(final String login, final String password, final Bundle userData) {
        super.completeLogin(login, password, userData);
    }

    /**
     * Choosing "other domain" toggles the soft keyboard so the user can type a domain. Any other
     * choice is applied; an OAuth address that now validates is submitted at once, otherwise focus
     * moves to the password.
     */
    @Override
    public void onActionSelected(final int selectedItem) {
        String domain = buildDomainList()[selectedItem];
        if (domain.equals(getString(R.string.other_domain))) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(2, 0);
        } else {
            applyDomain(domain);
            if (isCredentialsValid() &&
                    Authenticator.resolveAccountType(getNormalizedLogin(), null) == Authenticator.Type.OAUTH) {
                submitLogin();
            } else {
                passwordField.requestFocus();
            }
        }
    }

    /**
     * The fragment calls this when a request starts, so the progress dialog follows the fragment's
     * work.
     */
    @Override
    public void onLoginStarted() {
        showProgress();
    }

    @Override
    public void onServerParametersCleared() {

    }

    @Override
    public void onLoginStopped() {
        dismissProgress();
    }

    /**
     * Replaces any earlier settings object with a new one built from the current login and
     * password. Then it opens the settings panel and, only when the server asks, the captcha.
     */
    @Override
    public void onServerParametersReady(boolean showCaptcha) {
        dismissProgress();
        if (serverParameters != null) {
            serverParameters = null;
        }
        serverParameters = new MailServerParameters(login, password);
        setDomainSettingsVisible(true);
        if (showCaptcha) {
            setCaptchaVisible(true);
        }
    }

    /**
     * Dropping serverParameters makes attemptLogin go through the plain fragment login again, with
     * both extra panels hidden.
     */
    @Override
    public void onExistingDomain() {
        if (serverParameters != null) {
            serverParameters = null;
        }
        setCaptchaVisible(false);
        setDomainSettingsVisible(false);
        attemptLogin();
    }

    /**
     * Only the two hosts and two ports are checked locally; other fields are left to the server.
     * For example, an empty incoming port reads as -1 and adds COLLECT_PORT.
     */
    private List<ENUM_INVALID_FIELD> collectInvalidFields() {
        List<ENUM_INVALID_FIELD> invalidFields = new ArrayList<ENUM_INVALID_FIELD>();

        if (!isValidPort(getIncomingPort())) {
            invalidFields.add(ENUM_INVALID_FIELD.COLLECT_PORT);
        }
        if (!isValidPort(getOutgoingPort())) {
            invalidFields.add(ENUM_INVALID_FIELD.SMTP_PORT);
        }
        if (TextUtils.isEmpty(getIncomingHost())) {
            invalidFields.add(ENUM_INVALID_FIELD.COLLECT_SERVER);
        }
        if (TextUtils.isEmpty(getOutgoingHost())) {
            invalidFields.add(ENUM_INVALID_FIELD.SMTP_SERVER);
        }
        return invalidFields;
    }

    /**
     * Clears every enum value, not just the locally checked ones, because server errors can flag
     * any field.
     */
    private void clearFieldErrors() {
        setFieldsInvalid(Arrays.asList(ENUM_INVALID_FIELD.values()), false);
    }

    /**
     * Accepts 1 through 65535.
     */
    private boolean isValidPort(int port) {
        return port > 0 && port < 65536;
    }

    /**
     * Old errors are cleared first, so only the current problems stay marked. If anything is
     * invalid, the fields are flagged, the error is shown and nothing is sent. Otherwise every
     * form value is copied into serverParameters, the fragment is called, and the progress dialog
     * is shown.
     */
    private void submitServerParameters() {
        hideDomainError();
        clearFieldErrors();
        List<ENUM_INVALID_FIELD> invalidFields = collectInvalidFields();
        if (invalidFields.size() > 0) {
            setFieldsInvalid(invalidFields, true);
            showDomainError(getString(R.string.error_code_unknow_domain_400));
        } else {
            if (serverParameters == null) {
                throw new IllegalStateException("mailServerParameters == null");
            }
            serverParameters.setLogin(login);
            serverParameters.setPassword(password);
            serverParameters.setIncomingType(getIncomingType());
            serverParameters.setIncomingHost(getIncomingHost());
            serverParameters.setIncomingPort(getIncomingPort());
            serverParameters.setIncomingType(getIncomingType());
            serverParameters.setIncomingSsl(isIncomingSsl());
            serverParameters.setOutgoingHost(getOutgoingHost());
            serverParameters.setOutgoingPort(getOutgoingPort());
            serverParameters.setOutgoingSsl(isOutgoingSsl());
            serverParameters.setCaptchaCode(getCaptchaCode());

            LoginFragment fragment = (LoginFragment) getSupportFragmentManager().
                    findFragmentByTag("LOGIN_FRAGMENT");
            fragment.loginWithServerParameters(serverParameters);

            showProgress();
        }
    }

    private void hideDomainError() {
        domainSettingsError.setVisibility(View.GONE);
    }

    /**
     * Scrolls so that the panel holding the message comes into view.
     */
    private void showDomainError(String message) {
        domainSettingsError.setVisibility(View.VISIBLE);
        domainSettingsError.setText(message);
        scrollToDomainError();
    }

    private void scrollToDomainError() {
        ((ScrollView) findViewById(R.id.scroll_view)).smoothScrollTo(0, computeDomainOffset());
    }

    /**
     * Adds getTop() of the panel and of each ancestor, stopping below the view whose parent has
     * the scroll_view id. For example, a panel at top 120 inside a block at top 40, inside the
     * scroll view's child, gives 160. It depends on the panel sitting somewhere inside
     * scroll_view.
     */
    private int computeDomainOffset() {
        View child = domainSettingsView;
        View parent = (View) child.getParent();
        int offset = 0;
        while (parent.getId() != R.id.scroll_view) {
            offset = offset + child.getTop();
            child = parent;
            parent = (View) child.getParent();
        }
        return offset;
    }

    /**
     * Fields with no matching layout view are skipped.
     */
    private void setFieldsInvalid(List<ENUM_INVALID_FIELD> invalidFields, boolean invalid) {
        for (ENUM_INVALID_FIELD invalidField : invalidFields) {
            RegView regView = findFieldView(invalidField);
            if (regView != null) {
                regView.setInvalid(invalid);
            }
        }
    }

    /**
     * A null message falls back to the generic network-error text.
     */
    @Override
    public void onLoginError(String errorMessage) {
        dismissProgress();
        Flurry.onLoginError();
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handled like a failed authentication: the progress dialog closes and the inline auth error
     * is shown.
     */
    @Override
    public void onCaptchaRequired() {
        dismissProgress();
        onAuthFailed();
    }

    /**
     * Clears the old image and shows the spinner, then starts an async load from a URL built under
     * the "doreg_captcha" key with default scheme and host resources. The result arrives in
     * onAvatarLoaded.
     */
    private void loadCaptcha() {
        captchaProgress.setVisibility(View.VISIBLE);
        captchaImage.setImageDrawable(null);
        BaseUrlBuilder urlBuilder = new BaseUrlBuilder(this,
                "doreg_captcha", R.string.doreg_captcha_def_scheme, R.string.doreg_captcha_def_host);
        new AccountAvatarLoadTask(this, urlBuilder).execute();
    }

    /**
     * Maps each server field code to its wrapper layout; any unmapped value returns null, which
     * setFieldsInvalid skips.
     */
    private RegView findFieldView(ENUM_INVALID_FIELD invalidField) {
        RegView regView;
        switch (invalidField) {
            case COLLECT_TYPE:
                regView = (RegView) findViewById(R.id.protocol_layout);
                break;
            case COLLECT_SERVER:
                regView = (RegView) findViewById(R.id.incoming_host_layout);
                break;
            case COLLECT_PORT:
                regView = (RegView) findViewById(R.id.incoming_port_layout);
                break;
            case COLLECT_SSL:
                regView = (RegView) findViewById(R.id.incoming_ssl_layout);
                break;
            case SMTP_SERVER:
                regView = (RegView) findViewById(R.id.outgoing_host_layout);
                break;
            case SMTP_PORT:
                regView = (RegView) findViewById(R.id.outgoing_port_layout);
                break;
            case SMTP_SSL:
                regView = (RegView) findViewById(R.id.outgoing_ssl_layout);
                break;
            case CODE:
                regView = (RegView) findViewById(R.id.captcha_code_layout);
                break;
            default:
                regView = null;
        }
        return regView;
    }

    /**
     * Code 500 with info "exists_domain" means the domain is known, so a normal login is retried.
     * Any other error shows the captcha only for code 429 and hides it otherwise, shows the mapped
     * message or a generic toast, and flags the reported fields.
     */
    @Override
    public void onServerError(int errorCode, String info, List<ENUM_INVALID_FIELD> invalidFields) {
        if (errorCode == 500 && "exists_domain".equals(info)) {
            onExistingDomain();
        } else {
            dismissProgress();
            setCaptchaVisible(429 == errorCode);
            String errorMessage = ServerErrorMessages.getMessage(this, errorCode, info, invalidFields);
            if (errorMessage != null) {
                showDomainError(errorMessage);
            } else {
                Toast.makeText(this, R.string.error_code_unknow_domain_500_unknow, Toast.LENGTH_LONG).show();
            }
            setFieldsInvalid(invalidFields, true);
        }
    }

    @Override
    public void onLoginFragmentAttached() {
        Flurry.onMailServiceBound();
    }

    /**
     * Registration opens only with a network; its result comes back to onActivityResult under
     * REQUEST_CODE_REGISTER.
     */
    private class RegisterClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            if (ConnectivityUtils.isNetworkAvailable(LoginActivity.this)) {
                Flurry.onRegisterClicked();
                startActivityForResult(new Intent(LoginActivity.this, RegActivity.class),
                        REQUEST_CODE_REGISTER);
            } else {
                org.holoeverywhere.widget.Toast.makeText(LoginActivity.this,
                        R.string.registration_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the password reminder page in an external viewer in a new task.
     */
    private class RestorePasswordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Flurry.onRestorePasswordClicked();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://m.pelraro.ru/cgi-bin/passremind"));
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private class SignInClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            submitLogin();
        }
    }

    /**
     * Only afterTextChanged does work: it recomputes the server defaults once per edit.
     */
    private final TextWatcher loginTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            refreshServerFields();
        }
    };

    /**
     * If any inserted character is a Cyrillic letter in the ranges checked, the whole inserted
     * chunk is dropped by returning "" and an alert is shown. For example, pasting "abcд" inserts
     * nothing. Returning null keeps the input unchanged.
     */
    private class RussianLetterFilter implements InputFilter {

        @Override
        public CharSequence filter(final CharSequence source,
                final int start, final int end, final Spanned dest, final int dstart, final int dend) {
            for (int i = start; i < end; i++) {
                Character character = source.charAt(i);
                if ((character >= 'а' && character <= 'я') || (character >= 'А' && character <= 'Я')) {
                    AlertDialogs.showAlert(LoginActivity.this,
                            getResources().getString(R.string.mapp_russian_letters_password_alert),
                            getResources().getString(R.string.mapp_password), false, null);
                    return "";
                }
            }
            return null;
        }
    }

    /**
     * Each protocol holds its SSL port, its plain port and the prefix that buildServerHost puts
     * before the login's domain.
     */
    private enum Protocol {
        IMAP(993, 143, "imap."), POP3(995, 110, "pop."), SMTP(465, 25, "smtp.");

        private final int sslPort;
        private final int plainPort;
        private final String hostPrefix;

        Protocol(int sslPort, int plainPort, final String hostPrefix) {
            this.sslPort = sslPort;
            this.plainPort = plainPort;
            this.hostPrefix = hostPrefix;
        }

        public int getPort(boolean ssl) {
            return ssl ? sslPort : plainPort;
        }

        public String getHostPrefix() {
            return hostPrefix;
        }
    }

    /**
     * Reports every pair as equal and, as a side effect of each comparison, requests focus for the
     * editor it was built with.
     */
    private static class EditorFocusComparator extends AlertDialogs.ObjectComparator {
        private final MailAppEditor focusTarget;

        private EditorFocusComparator(final MailAppEditor editor) {
            focusTarget = editor;
        }

        @Override
        public int compare(final Object lhs, final Object rhs) {
            focusTarget.requestFocus();
            return 0;
        }
    }
}
