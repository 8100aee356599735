/*
 * Drives a create-account form: it collects first and last name, birth date, sex, the local part
 * of an e-mail address with a domain from a spinner, and a password, then opens ConfirmSwitcher
 * for the next step. Each text field has a validator that reports through showError into
 * errorsView. validateForm combines those results with the emailTaken flag set by server checks.
 * When the e-mail or password field gains focus, an async request either checks the chosen address
 * or asks for free alternatives, which appear as a drop-down under the e-mail field. The
 * confirmation screen's result either finishes registration or hands back account data, an action
 * and server errors for the user to correct.
 */
package ru.pelraro.registration;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.datetimepicker.date.DatePickerDialog;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.SettingsHelper;
import ru.pelraro.ctrl.DateEditor;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.fragments.view.FontButton;
import ru.pelraro.mailbox.cmd.AsyncTaskCmd;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.server.EmailAvailabilityRequest;
import ru.pelraro.mailbox.cmd.server.UserExistsCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.AnalyticActivity;
import ru.pelraro.util.DateFormatHelper;

/**
 * RegActivity implements the functionality of a create account screen 
 *  User creates an account
 */

public class RegActivity extends AnalyticActivity {
    /**
     * Result extra key; onActivityResult sends it back with the login. Its value "password" is
     * also the field name that showServerErrors matches in server errors.
     */
    public static final String PASSWORD_EXTRA = "password";
    private ScrollView scrollView;
    private FontButton nextButton;
    private Spinner domainSpinner;
    private RegErrorsView errorsView;
    private CheckEditText usernameField;
    private CheckEditText lastNameField;
    private CheckEditText passwordField;
    private DateEditor birthEditor;
    private ToggleButton sexToggle;
    private CheckEditText emailField;
    private CheckBox passwordCheckBox;
    private RegView usernameView;
    private RegView lastNameView;
    private RegView passwordView;    
    private CheckBox agreementCheckBox;    
    /**
     * Birth date handed to AccountData. Until a date is picked it is the same object as calendar,
     * set in initDefaults; dateSetListener then replaces it with a new instance.
     */
    private GregorianCalendar birthDate;
    /**
     * Starts at the current date. After initDefaults it holds a date one year earlier, which is
     * also the upper year bound of the birth picker.
     */
    private GregorianCalendar calendar = new GregorianCalendar();    
    /**
     * Created or reused by submit and replaced by each availability check. onActivityResult
     * restores it from the confirmation screen when that screen is cancelled with data.
     */
    private AccountData accountData;
    /**
     * Confirmation mode passed to ConfirmSwitcher. It starts as "RegConfirmCode" and may be
     * replaced by the action returned on cancel; submit maps any other value to "RegConfirmQst".
     */
    private String action;    
    /**
     * Snapshot of the address sent in checkEmailAvailability. A late reply marks the address taken
     * only if the user has not changed it since.
     */
    private String previousLogin;
    private String previousDomain;
    public static final String LOGIN_EXTRA = "login";
    public static final String DATA_EXTRA = "data";
    public static final String ACTION_EXTRA = "action";
    public static final String ERROR_LIST_EXTRA = "errorlist";
    public static final String EMAIL_EXTRA = "e-mail";
    /**
     * Request code for the ConfirmSwitcher launch; onActivityResult ignores results with any other
     * code.
     */
    private static final int REQUEST_CONFIRM = 1;
    /**
     * Maximum number of server suggestions shown before a "show more" row is appended.
     */
    private static final int SUGGESTION_LIMIT = 3;
    private static final int BIRTH_YEAR_DEFAULT = 1910;
    private static final int RESULT_OK_FLAG = 1;
    private static final int SEX_MALE_VALUE = 1;
    /**
     * Set when the server reports the current address as taken; validateForm refuses to submit
     * while it is true. Any edit of the e-mail text resets it through emailWatcher.
     */
    private boolean emailTaken = false;
    /**
     * Alternatives from the most recent availability or user-exists reply, shown by
     * showEmailSuggestions and DomainSuggestionClickListener.
     */
    private List<String> suggestions;
    /**
     * nameRegex accepts a name only when none of its characters fall in the class that
     * invalidCharsRegex matches, and the name validators use the latter to list the offending
     * characters. The two classes must be kept identical.
     */
    private String nameRegex = "^[^\\x00-\\x1F\\x22\\x3C\\x3E\\x26\\x3A]*$";;
    private String invalidCharsRegex = "[\\x00-\\x1F\\x22\\x3C\\x3E\\x26\\x3A]";

    /**
     * Binds every view, fills the domain spinner from R.array.entryvalues_domains, then sets
     * defaults and attaches listeners.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_create_account);
        
        // Default confirmation mode; a cancelled confirmation may return another one.
        action = "RegConfirmCode";
        final ImageButton back = (ImageButton) findViewById(R.id.reg_image_btn);
        final TextView topBar = (TextView) findViewById(R.id.reg_action_bar_title);
        usernameView = (RegView) findViewById(R.id.reg_username);
        lastNameView = (RegView) findViewById(R.id.reg_last_name);
        passwordView = (RegView) findViewById(R.id.reg_password);
        passwordCheckBox = (CheckBox) findViewById(R.id.password_check);
        errorsView = (RegErrorsView) findViewById(R.id.reg_erros);
        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        usernameField = (CheckEditText) findViewById(R.id.username);
        lastNameField = (CheckEditText) findViewById(R.id.last_name);
        passwordField = (CheckEditText) findViewById(R.id.password);
        birthEditor = (DateEditor) findViewById(R.id.birth);
        sexToggle = (ToggleButton) findViewById(R.id.sex);
        emailField = (CheckEditText) findViewById(R.id.email);
        domainSpinner = (Spinner) findViewById(R.id.domains);
        agreementCheckBox = (CheckBox) findViewById(R.id.checkbox_user_agreement);
        nextButton = (FontButton) findViewById(R.id.next);
        
        topBar.setText(getResources().getString(R.string.create_account));
        back.setOnClickListener(backClickListener);
        // The spinner shows the raw entries; getDomain strips their first character when reading
        // the selection.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.reg_spinner_item,
                getResources().getStringArray(R.array.entryvalues_domains));
        adapter.setDropDownViewResource(R.layout.reg_spinner_dropdown);
        domainSpinner.setAdapter(adapter);
        initDefaults();
        bindListeners();
    }

    /**
     * Checks the sex toggle, which submit maps to SEX_MALE_VALUE, makes the agreement text's HTML
     * links clickable, and sets the birth date to one year before today.
     */
    private void initDefaults() {
        sexToggle.setChecked(true);
        final TextView agreementText = (TextView) findViewById(R.id.text_user_agreement);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(Html.fromHtml(getResources().getString(R.string.signup_finish_lisence_agreement_link)));
        // roll changes only the year. For example, 15 March of this year becomes 15 March of last
        // year, and both birthDate and the picker's upper year bound follow from that.
        calendar.roll(Calendar.YEAR, -1);
        // Shares the calendar object rather than copying it.
        birthDate = calendar;
        birthEditor.setCalendar(calendar);
    }

    /**
     * Each CheckEditText gets its validator here; validateForm and checkEmailOnFocus rely on these
     * through isValid.
     */
    private void bindListeners() {
        passwordCheckBox.setOnCheckedChangeListener(passwordVisibilityListener);
        lastNameField.setValidator(new LastNameValidator());
        agreementCheckBox.setOnCheckedChangeListener(agreementListener);
        birthEditor.setOnClickListener(birthClickListener);
        emailField.addTextChangedListener(emailWatcher);
        emailField.setOnFocusChangeListener(emailFocusListener);
        emailField.setValidator(new EmailValidator());
        usernameField.addTextChangedListener(loginWatcher);
        usernameField.setValidator(new FirstNameValidator());
        passwordField.setOnFocusChangeListener(passwordFocusListener);
        passwordField.setValidator(new PasswordValidator());
        nextButton.setOnClickListener(nextClickListener);
    }

    /**
     * Invoked when the confirmation activity is finished
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // On success the login and the account data value go back to the caller, the registered
        // flag is saved in the default shared preferences, and the form closes. A cancel that
        // carries data restores the form's state so the user can correct it and submit again.
        if (requestCode == REQUEST_CONFIRM) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra(LOGIN_EXTRA, accountData.getEmail());
                intent.putExtra(PASSWORD_EXTRA, accountData.getLanguage());
                setResult(RESULT_OK, intent);
                SettingsHelper.setRegistered(PreferenceManager.getDefaultSharedPreferences(this), true);
                finish();
            } else if (resultCode == RESULT_CANCELED && data != null) {
                // The restored accountData is then updated in place by the next submit instead of
                // being recreated.
                accountData = (AccountData)data.getSerializableExtra(DATA_EXTRA);
                action = data.getStringExtra(ACTION_EXTRA);
                ArrayList<ErrorValues> errorList = (ArrayList<ErrorValues>)data.getSerializableExtra(ERROR_LIST_EXTRA);
                if (errorList != null) {
                    showServerErrors(errorList);
                }
            }
        }
    }

    /**
     * Clears errorsView, then adds one line per server error. Each line is built from the status's
     * message resource plus a field-specific suffix, and the named field is highlighted. An empty
     * list only clears the view and does not scroll.
     */
    public void showServerErrors(ArrayList<ErrorValues> errorlist) {
        errorsView.clear();
        String errorsText;
        if (!errorlist.isEmpty()) {
            for (int i = 0; i < errorlist.size(); i++) {
                final StringBuffer errorString = new StringBuffer("");
                final ErrorValues error = errorlist.get(i);
                int errorCode = error.getStatus().getMessageId();
                errorString.append(getString(errorCode));
                // getMessage holds the server's field name here, not display text. "login" and
                // "domain" colour the e-mail field; the name and password keys highlight their
                // RegView.
                if (error.getMessage().equals(LOGIN_EXTRA)) {
                    if (error.getStatus() == ErrorStatus.INVALID || error.getStatus() == ErrorStatus.REQUIRED) {
                        // For a login error with status INVALID or REQUIRED, the literal
                        // EMAIL_EXTRA text is appended to the message, producing "<status text>
                        // e-mail".
                        errorString.append(" ").append(EMAIL_EXTRA);
                    }
                    emailField.setTextColor(getResources().getColor(R.color.error_color));
                } else if (error.getMessage().equals("domain")) {
                    emailField.setTextColor(getResources().getColor(R.color.error_color));
                } else if (error.getMessage().equals("name.first")) {
                    errorString.append(" ").append(usernameView.getErrorText());
                    usernameView.setHighlighted(true);
                } else if (error.getMessage().equals("name.last")) {
                    errorString.append(" ").append(lastNameView.getErrorText());
                    lastNameView.setHighlighted(true);
                } else if (error.getMessage().equals(PASSWORD_EXTRA)) {
                    if (error.getStatus() == ErrorStatus.REQUIRED || error.getStatus() == ErrorStatus.INVALID) {
                        errorString.append(" ").append(passwordView.getErrorText());
                    }
                    passwordView.setHighlighted(true);
                } 
                errorsText = errorString.toString();
                showError(errorsText);
            }
            // Scrolls once, after all lines have been added.
            scrollToErrors();
        }
    }

    /**
     * Guesses the sex from the first-name field on every change of its text.
     */
    private TextWatcher loginWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int before, int count) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            autoSelectSex("" + s);
        }
    };

    /**
     * Compares the whole text, ignoring case, with each entry of R.array.male and R.array.female;
     * texts shorter than two characters are ignored. The female list is checked second, so a name
     * present in both lists ends with the toggle unchecked. A name in neither list leaves the
     * toggle unchanged.
     */
    private void autoSelectSex(String s) {
        if (s.length() >= 2) {
            String[] male = getResources().getStringArray(R.array.male);
            String[] female = getResources().getStringArray(R.array.female);
            for (int i = 0; i < male.length; i++) {
                if (s.toLowerCase().equals(male[i].toLowerCase())) {
                    sexToggle.setChecked(true);
                }
            }
            for (int i = 0; i < female.length; i++) {
                if (s.toLowerCase().equals(female[i].toLowerCase())) {
                    sexToggle.setChecked(false);
                }
            }
        }
    }
    
    /**
     * Checked shows the password as plain text and unchecked masks it.
     */
    private OnCheckedChangeListener passwordVisibilityListener = new OnCheckedChangeListener() {
        public void onCheckedChanged(final CompoundButton arg0, final boolean arg1) {
            // Swapping the transformation method can move the cursor, so its position is saved
            // first and restored after.
            final int pos = passwordField.getSelectionStart();
            passwordField.setTransformationMethod(arg1 ? null : new PasswordTransformationMethod());
            passwordField.setSelection(pos);
        }
    };

    /**
     * Submits only while the agreement box is checked, even if the button itself is enabled.
     */
    private OnClickListener nextClickListener = new OnClickListener() {
        public void onClick(final View v) {
            if (agreementCheckBox.isChecked()) {
                submit();
            }
        }
    };

    /**
     * Any edit invalidates the previous server verdict: the error colour, the emailTaken flag and
     * all shown errors are cleared, so an address reported as taken no longer blocks submit once
     * it changes.
     */
    private TextWatcher emailWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailField.setTextColor(getResources().getColor(R.color.text_field));
            emailTaken = false;
            errorsView.clear();
        }
    };

    /**
     * Gaining focus starts a server check, so the result is ready when the user types the address.
     */
    private View.OnFocusChangeListener emailFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focused) {
            if (focused) {
                checkEmailOnFocus();
            }
        }
    };

    /**
     * Leaving the e-mail field for the password field triggers the same check on the address just
     * typed.
     */
    private View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focused) {
            if (focused) {
                checkEmailOnFocus();
            }
        }
    };

    /**
     * Keeps the next button enabled exactly while the agreement is accepted.
     */
    private OnCheckedChangeListener agreementListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton arg0, final boolean arg1) {
            if (arg1) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
    };

    private OnClickListener backClickListener = new OnClickListener() {
        public void onClick(final View v) {
            finish();
        }
    };

    private OnClickListener birthClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showBirthPicker();
        }
    };

    /**
     * Validates the local part only, without the domain. It must be 4 to 31 characters long, start
     * and end with an ASCII letter or digit, and contain only letters, digits, '.', '_' and '-'.
     * The first failing rule adds its message and returns false.
     */
    private class EmailValidator implements CheckValidator {
        @Override
        public boolean validate(CheckEditText text) {
            boolean result = false;
            String email = text.getText().toString();
            String wholeEmail = email + "@" + getDomain();
            if (email == null) {
                showError(getResources().getString(R.string.reg_err_email_write));
            } else if (email.length() < 4) {
                showError(getResources().getString(R.string.reg_err_email_small));
            } else if (email.length() > 31) {
                showError(getResources().getString(R.string.reg_err_email_long));
            } else {
                // The length check above guarantees at least four characters, so both indexes are
                // valid.
                char first = email.charAt(0);
                char last = email.charAt(email.length() - 1);
                if ((!isDigit(first) && !isLetter(first)) || (!isDigit(last) && !isLetter(last))) {
                    showError(getResources().getString(R.string.reg_err_email_letter_or_digest));
                } else {
                    // Lists each disallowed character once. For example, "ab cd#e" reports the
                    // space and "#" as "  and #".
                    String invalidMatches = findMatches("[^a-zA-Z0-9\\._-]", email);
                    if (!invalidMatches.equals("")) {
                        showError(getResources().getString(R.string.reg_err_email_should_not_contain) + " " + invalidMatches);
                    } else {
                        result = true;
                    }
                }
            }
            return result;
        }
    }
    
    /**
     * Checks run in order and the first failure adds one message: length 6 to 40, not equal to the
     * e-mail local part, not digits only, not digits and dots of up to 10 characters, no repeat of
     * its first three characters (isValidPassword), not on R.array.bad_password, and no character
     * outside codes 33 to 126.
     */
    private class PasswordValidator implements CheckValidator {
        @Override
        public boolean validate(CheckEditText text) {
            boolean result = false;
            String password = text.getText().toString();
            if (password == null) {
                showError(getResources().getString(R.string.reg_err_email_email_exist));
            } else if (password.length() < 6) {
                showError(getResources().getString(R.string.reg_err_password_small));
            } else if (password.length() > 40) {
                showError(getResources().getString(R.string.reg_err_password_long));
            } else if (password.equals(getEmail()) || password.equals(emailField.getText().toString())) {
                showError(getResources().getString(R.string.reg_err_password_like_username));
            } else {
                // matches() must match the whole string, so "123456" is rejected here while
                // "12345a" passes on.
                Pattern p = Pattern.compile("[0-9]+");
                Matcher matcher = p.matcher(password);
                if (matcher.matches()) {
                    showError(getResources().getString(R.string.reg_err_password_only_digit));
                } else {
                    // Rejects date-like strings: "12.05.1990" (10 characters) fails, while
                    // "12.05.19901" (11 characters) passes this check.
                    p = Pattern.compile("[0-9\\.]+");
                    matcher = p.matcher(password);
                    if (matcher.matches() && password.length() <= 10) {
                        showError(getResources().getString(R.string.reg_err_password_similar));
                    } else if (!isValidPassword(password)) {
                        showError(getResources().getString(R.string.reg_err_password_similar));
                    } else {
                        // Exact, case-sensitive comparison with each listed password.
                        String[] bad = getResources().getStringArray(R.array.bad_password);
                        for (int i = 0; i < bad.length; i++) {
                            if (password.equals(bad[i])) {
                                showError(getResources().getString(R.string.reg_err_password_similar));
                                return false;
                            }
                        }
                        ArrayList<String> invalidChars = new ArrayList<String>();
                        // Rejects space, control characters and any non-ASCII character. Each
                        // offending character is collected once and the list is joined with
                        // joinWithAnd.
                        for (int i = 0; i < password.length(); i++) {
                            char z = password.charAt(i);
                            if ((z < 33 || z > 126) && !invalidChars.contains("" + z)) {
                                invalidChars.add("" + z);
                            }
                        }
                        if (invalidChars.size() > 0) {
                            showError(getResources().getString(R.string.reg_err_password_should_not_contain_charset)
                                    + " " + joinWithAnd(invalidChars));
                            return false;
                        } else {
                            result = true;
                        }
                    }
                }
            }
            return result;
        }
    }
    
    /**
     * Accepts 1 to 40 characters with none from the invalid class. On a failed match the offending
     * characters are listed through findMatches.
     */
    private class LastNameValidator implements CheckValidator {
        @Override
        public boolean validate(CheckEditText text) {
            boolean result = false;
            String lastName = text.getText().toString();
            if (lastName == null) {
                showError(getResources().getString(R.string.reg_err_last_name_small));
            } else if (lastName.length() < 1) {
                showError(getResources().getString(R.string.reg_err_last_name_small));
            } else if (lastName.length() > 40) {
                showError(getResources().getString(R.string.reg_err_last_name_long));
            } else {
                Pattern nameP = Pattern.compile(nameRegex);
                Matcher nameM = nameP.matcher(lastName);
                if (!nameM.matches()) {
                    String invalidMatches = findMatches(invalidCharsRegex, lastName);
                    if (!invalidMatches.equals("")) {
                        showError(getResources().getString(R.string.reg_err_last_name_exist_charset) + " "
                                + invalidMatches);
                    }
                } else {
                    result = true;
                }
            }
            return result;
        }
    }
    
    /**
     * Same rules as LastNameValidator, reporting the first-name messages.
     */
    private class FirstNameValidator implements CheckValidator {
        @Override
        public boolean validate(CheckEditText text) {
            boolean result = false;
            String firstName = text.getText().toString();
            if (firstName == null) {
                showError(getResources().getString(R.string.reg_err_first_name_small));
            } else if (firstName.length() < 1) {
                showError(getResources().getString(R.string.reg_err_first_name_small));
            } else if (firstName.length() > 40) {
                showError(getResources().getString(R.string.reg_err_first_name_long));
            } else {
                Pattern firstNameP = Pattern.compile(nameRegex);
                Matcher firstNameM = firstNameP.matcher(firstName);
                if (!firstNameM.matches()) {
                    String invalidMatches = findMatches(invalidCharsRegex, firstName);
                    if (!invalidMatches.equals("")) {
                        showError(getResources().getString(R.string.reg_err_first_name_exist_charset) + " " + invalidMatches);
                    }
                } else {
                    result = true;
                }
            }
            return result;
        }
    }
    
    /**
     * Stores the picked date as a new calendar, which separates birthDate from calendar, and shows
     * it formatted in the editor.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePickerDialog dialog, final int year, final int month, final int day) {
            birthDate = new GregorianCalendar(year, month, day);
            birthEditor.setValue(DateFormatHelper.formatDate(birthDate, true, RegActivity.this));
        }
    };

    /**
     * Show birthday picker
     */
    void showBirthPicker() {
        // Opens on the current birthDate. Years range from 1900 to calendar's year, which
        // initDefaults set to last year.
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(dateSetListener, birthDate.get(Calendar.YEAR),
                birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setYearRange(1900, calendar.get(Calendar.YEAR));
        datePickerDialog.show(this);
    }

    /**
     * Validate account form data
     *
     */
    private boolean validateForm() {
        // Checks all four fields without stopping at the first failure, so every invalid field is
        // highlighted and every validator message is added. errorsView is cleared first so
        // messages from earlier passes do not pile up.
        boolean valid = true;
        errorsView.clear();
        if (!usernameField.isValid()) {
            usernameView.setHighlighted(true);
            valid = false;
        } else {
            usernameView.setHighlighted(false);
        }
        if (!lastNameField.isValid()) {
            lastNameView.setHighlighted(true);
            valid = false;
        } else {
            lastNameView.setHighlighted(false);
        }
        if (!emailField.isValid()) {
            emailField.setTextColor(getResources().getColor(R.color.error_color));
            valid = false;
        } else {
            emailField.setTextColor(getResources().getColor(R.color.text_field));
        }
        if (!passwordField.isValid()) {
            passwordView.setHighlighted(true);
            valid = false;
        } else {
            passwordView.setHighlighted(false);
        }
        // A server verdict of "taken" fails the form even when the local part itself is
        // well-formed.
        if (emailTaken) {
            emailField.setTextColor(getResources().getColor(R.color.error_color));
            errorsView.addError(getString(R.string.reg_err_email_already_exists));
            valid = false;
        }
        if (!valid) {
            scrollToErrors();
        }
        return valid;
    }

    /**
     * Display error
     *
     */
    private void showError(String errorMsg) {
        errorsView.addError(errorMsg);
    }

    /**
     * Shows errorsView, then asks the scroll view to bring it into sight. An empty Rect refers to
     * the child's top-left corner, so the start of the error list becomes visible.
     */
    private void scrollToErrors() {
        errorsView.show();
        scrollView.requestChildRectangleOnScreen(errorsView, new Rect(), false);
    }

    /**
     * Submits user input data to the confirmation screen
     */
    private void submit() {
        // Nothing is sent unless validateForm passes. The current form values go into accountData,
        // which is reused if it exists, and ConfirmSwitcher is started for a result handled by
        // onActivityResult.
        if (validateForm()) {
            // accountData may already exist from an availability check or a cancelled
            // confirmation; setAll overwrites its fields.
            if (accountData == null) {
                accountData = new AccountData(usernameField.getText().toString(),
                                lastNameField.getText().toString(),
                                birthDate, sexToggle.isChecked() ? SEX_MALE_VALUE : 0,
                                getEmail(),
                                getDomain().toString(),
                                passwordField.getText().toString());
            } else {
                accountData.setAll(usernameField.getText().toString(), 
                        lastNameField.getText().toString(),                            
                        birthDate, sexToggle.isChecked() ? SEX_MALE_VALUE : 0,
                        getEmail(),
                        getDomain(),
                        passwordField.getText().toString());
            }
            Intent intent = new Intent(this, ConfirmSwitcher.class);
            // Only the two known confirmation modes are sent; any action other than
            // "RegConfirmCode" becomes "RegConfirmQst".
            if (action.equals("RegConfirmCode")) {
                intent.putExtra(ACTION_EXTRA, "RegConfirmCode");
            } else {
                intent.putExtra(ACTION_EXTRA, "RegConfirmQst");
            }
            intent.putExtra(DATA_EXTRA, accountData);
            startActivityForResult(intent, REQUEST_CONFIRM);
        }
    }

    /**
     * Checks email availability on server
     */
    private void checkEmailAvailability() {
        // Runs only when the local part is valid and both names are non-empty; otherwise it just
        // clears errors. It rebuilds accountData from the current form and sends it as an
        // EmailAvailabilityRequest in an AsyncTaskCmd.
        errorsView.clear();
        if (emailField.isValid() && !usernameField.getText().toString().equals("")
                && !lastNameField.getText().toString().equals("")) {
            accountData = new AccountData(usernameField.getText().toString(),
                    lastNameField.getText().toString(),
                    birthDate, sexToggle.isChecked() ? 1 : 0,
                    getEmail(),
                    getDomain(),
                    passwordField.getText().toString());
            CommonDataManager dataManager = ((MailApplication) getApplicationContext()).getDataManager();
            final EmailAvailabilityRequest request = new EmailAvailabilityRequest(accountData, getApplicationContext(),
                    dataManager.getApiHandler(), dataManager.getMailboxContext());
            // The reply may arrive after further edits, so the address being checked is recorded
            // here.
            previousLogin = getEmail();
            previousDomain = getDomain();
            new AsyncTaskCmd(request) {
                @Override
                protected void onAsyncCommandCompleted() {
                    if (request.getStatus() == ServerRequest.Status.OK) {
                        // The request keeps the server's "exists" flag in requestSent: true means the
                        // address is taken and the alternatives hold free ones.
                        boolean valid = request.isRequestSent();
                        if (valid) {
                            // The address is marked taken only if it still matches the one sent.
                            // Suggestions are stored and may be shown even when it no longer
                            // matches.
                            if (previousLogin.equals(getEmail()) && previousDomain.equals(getDomain())) {
                                errorsView.addError(getString(R.string.reg_err_email_already_exists));
                                emailTaken = true;
                                errorsView.show();
                                emailField.setTextColor(getResources().getColor(R.color.error_color));
                            }
                            suggestions = request.getAlternatives();
                            // The drop-down opens only while the e-mail field still has focus, so
                            // no list pops up after the user has moved on.
                            if (emailField.isFocused()) {
                                showEmailSuggestions();
                            }
                        }
                    } else if (request.getStatus() == ServerRequest.Status.ERROR) {
                        // Server errors are scanned only for the e-mail entry; other entries are
                        // ignored here.
                        ArrayList<ErrorValues> errorlist = (ArrayList<ErrorValues>) request.getErrors();
                        showEmailExistError(errorlist);
                    }
                }
            }.execute();
        }
    }

    /**
     * Checks login availability on server
     */
    private void checkLoginAvailability() {
        // Runs when the address cannot be checked yet. It needs only both names, sends them in a
        // UserExistsCommand, and offers the returned alternatives as addresses to pick.
        errorsView.clear();
        if (!usernameField.getText().toString().equals("") && !lastNameField.getText().toString().equals("")) {
            accountData = new AccountData(usernameField.getText().toString(),
                    lastNameField.getText().toString(),
                    birthDate, sexToggle.isChecked() ? 1 : 0,
                    getEmail(),
                    getDomain(),
                    passwordField.getText().toString());
            CommonDataManager dataManager = ((MailApplication) getApplicationContext()).getDataManager();
            final UserExistsCommand command = new UserExistsCommand(accountData, getApplicationContext(),
                    dataManager.getApiHandler(), dataManager.getMailboxContext());
            new AsyncTaskCmd(command) {
                @Override
                protected void onAsyncCommandCompleted() {
                    if (command.getStatus() == ServerRequest.Status.OK) {
                        suggestions = command.getAlternatives();
                        if (emailField.isFocused()) {
                            showEmailSuggestions();
                        }
                    } else if (command.getStatus() == ServerRequest.Status.ERROR) {
                        ArrayList<ErrorValues> errorlist = (ArrayList<ErrorValues>) command.getErrors();
                        // An e-mail error is shown only if some address text exists; with an empty
                        // field the reply only matters for its suggestions.
                        if (!emailField.getText().toString().equals("")) {
                            showEmailExistError(errorlist);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * With more than SUGGESTION_LIMIT suggestions, the first three are shown plus a "show more"
     * row. For example, five suggestions give four rows, and the listener passed to the adapter
     * swaps in a plain adapter with all five and reopens the list. Three or fewer are shown as
     * they are.
     */
    private void showEmailSuggestions() {
        List<String> slicedSuggestions = new ArrayList<String>();
        if (suggestions.size() > SUGGESTION_LIMIT) {
            for (int i = 0; i < SUGGESTION_LIMIT; i++) {
                slicedSuggestions.add(suggestions.get(i));
            }
            slicedSuggestions.add(getResources().getString(R.string.show_more));
        } else {
            slicedSuggestions = suggestions;
        }
        EmailSuggestionAdapter emailSuggestionAdapter = new EmailSuggestionAdapter(getApplicationContext(),
                                        slicedSuggestions, new OnClickListener() {
            @Override
            public void onClick(View v) {
                emailField.dismissDropDown();
                // Uses the full stored list, not the sliced one.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                        R.layout.reg_spinner_dropdown, suggestions);
                emailField.setAdapter(adapter);
                emailField.showDropDown();
            }
        });
        // Picking a row fills the local part and the domain spinner through
        // DomainSuggestionClickListener.
        emailField.setOnItemClickListener(new DomainSuggestionClickListener());
        emailField.setAdapter(emailSuggestionAdapter);
        emailField.showDropDown();
    }

    /**
     * Each server error whose message is the "e-mail" field name adds the "exists" message,
     * colours the field, sets emailTaken and shows the errors. Duplicate entries add duplicate
     * lines.
     */
    private void showEmailExistError(List<ErrorValues> errorList) {
        for (int i = 0; i < errorList.size(); i++) {
            if (errorList.get(i).getMessage().equals(EMAIL_EXTRA)) {
                errorsView.addError(getResources().getString(R.string.reg_err_email_exist));
                emailField.setTextColor(getResources().getColor(R.color.red));
                emailTaken = true;
                errorsView.show();
            }
        }
    }

    /**
     * An empty or malformed local part cannot be checked, so the server is asked for alternatives
     * built from the names instead; otherwise the chosen address itself is checked.
     */
    private void checkEmailOnFocus() {
        if (!emailField.isValid() || emailField.getText().toString().equals("")) {
            checkLoginAvailability();
        } else {
            checkEmailAvailability();
        }
    }

    /**
     * Upper-cases only the first character, so "anna" becomes "Anna"; an empty string is returned
     * unchanged.
     */
    private String capitalize(String s) {
        return s.length() > 0 ? new StringBuffer(("" + s.charAt(0)).toUpperCase()).append(s.substring(1, s.length())).toString() : s;
    }

    /**
     * Accepts only '0' to '9', not other Unicode digits as Character.isDigit would.
     */
    private boolean isDigit(char s) {
        return s >= 48 && s <= 57;
    }

    /**
     * Accepts only ASCII 'a' to 'z' and 'A' to 'Z'.
     */
    private boolean isLetter(char s) {
        return (s >= 97 && s <= 122)
                || (s >= 65 && s <= 90);
    }

    private String listInvalidChars(String s) {
        String result = null;
        for (int i = 0; i < s.length(); i++) {
            char z = s.charAt(i);
            if (z < 33 || z > 126) {
                result += z + ", ";
            }
        }
        if (result != null) {
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }

    /**
     * Collects every distinct regex match in order of first appearance and joins them into a
     * message. With three or more, the first is followed by a comma and the rest by the localized
     * "and": matches "#", "$", "%" give "#, $ and %", and a fourth "!" gives "#, $ and % and !".
     * Two give "# and $", one gives "#", and none gives "", which callers test for.
     */
    private String findMatches(String regexp, String s) {
        Pattern usernamePattern = Pattern.compile(regexp);
        Matcher matcher = usernamePattern.matcher(s);
        List<String> results = new ArrayList<String>();
        while (matcher.find()) {
            String invalid = matcher.group(0);
            if (!results.contains(invalid)) {
                results.add(invalid);
            }
        }
        // Only the first item receives the comma form; the flag is cleared after it is used.
        boolean justone = results.size() >= 3;
        String result = "";
        int count = 1;
        for (String r : results) {
            if (justone) {
                result += r + ", ";
                justone = false;
            } else {
                if (results.size() == count) {
                    result += r;
                } else {
                    result += r + " " + getResources().getString(R.string.and) + " ";
                }
            }
            count++;
        }
        return result;
    }

    /**
     * Joins the list with the same comma and "and" rules as findMatches, without deduplicating.
     * ["a", "b"] gives "a and b" and an empty list gives "".
     */
    private String joinWithAnd(List<String> List) {
        boolean justone = List.size() >= 3;
        String result = "";
        int count = 1;
        for (String r : List) {
            if (justone) {
                result += r + ", ";
                justone = false;
            } else {
                if (List.size() == count) {
                    result += r;
                } else {
                    result += r + " " + getResources().getString(R.string.and) + " ";
                }
            }
            count++;
        }
        return result;
    }

    /**
     * Only the local part typed by the user; the domain comes from getDomain.
     */
    public String getEmail() {
        return emailField.getText().toString();
    }

    public String getDomain() {
        String domain = (String) domainSpinner.getSelectedItem();

        // Entries of R.array.entryvalues_domains start with '@', which is stripped here, e.g.
        // "@pelraro.ru" becomes "pelraro.ru". Throws if nothing is selected.
        return domain.substring(1, domain.length());
    }

    /**
     * Counts occurrences of ch, e.g. 2 for "abca" and 'a'.
     */
    public int countChar(String str, char ch) {
        int characterPosition = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                characterPosition++;
            }
        }
        return characterPosition;
    }

    /**
     * Needs at least four characters. It compares the tail after the first three characters with
     * those three characters.
     */
    public boolean isValidPassword(String pass) {
        // Rejects passwords whose remainder only repeats the first three characters
        char[] chars = new char[3];
        chars[0] = pass.charAt(0);
        chars[1] = pass.charAt(1);
        chars[2] = pass.charAt(2);

        // Skips the last character: for "aaaaab" the slice is "aa", all 'a', so the password is
        // rejected.
        String oneCharPas = pass.substring(3, pass.length() - 1);
        int length = oneCharPas.length();
        for (int i = 0; i < chars.length; i++) {
            if (countChar(oneCharPas, chars[i]) == length) {
                return false;
            }
        }

        // Skips the fourth character: for "abc1aa" the slice is "aa", all 'a', so it is rejected.
        oneCharPas = pass.substring(4, pass.length());
        length = oneCharPas.length();
        for (int i = 0; i < chars.length; i++) {
            if (countChar(oneCharPas, chars[i]) == length) {
                return false;
            }
        }

        // Rejects when every character after the third is one of the first three. For "abcabcab"
        // the tail "abcab" uses only 'a', 'b' and 'c', so the result is false. For "abc123" the
        // first tail character '1' ends the loop and the password passes.
        oneCharPas = pass.substring(3, pass.length());

        for (int i = 0; i < oneCharPas.length(); i++) {
            char ch = oneCharPas.charAt(i);
            boolean found = false;
            for (int j = 0; j < chars.length; j++) {
                if (chars[j] == ch) {
                    found = true;
                }
            }
            // One character outside the first three is enough to accept, so the loop stops here.
            if (!found) {
                break;
            }
            if (i == oneCharPas.length() - 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Action bar item that closes the screen, like the back button.
     */
    private final ActionBar.ActionBarItem backAction = new ActionBar.ActionBarItem(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            finish();
        }
    };

    private class DomainSuggestionClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the "show more" row appended by showEmailSuggestions is not a suggestion.
            if (parent.getItemAtPosition(position).equals(getString(R.string.show_more))) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                        R.layout.reg_spinner_dropdown, suggestions);
                emailField.setAdapter(adapter);
            } else {
                String[] domains = getResources().getStringArray(R.array.entryvalues_domains);
                String suggest = ((TextView) view).getText().toString();
                // Assumes exactly one '@'; email[1] is read below without a length check.
                String[] email = suggest.split("@");
                emailField.setText(email[0]);
                emailField.setSelection(email[0].length());
                // If no spinner entry matches, the previous domain stays selected.
                for (int i = 0; i < domains.length; i++) {
                    if (domains[i].equals("@" + email[1])) {
                        domainSpinner.setSelection(i);
                    }
                }
                // Moving focus to the password field fires passwordFocusListener, which re-checks
                // the new address; setText above has already cleared emailTaken through
                // emailWatcher.
                passwordField.requestFocus();
            }
        }
    }

    /**
     * Action bar item whose action does nothing.
     */
    private final ActionBar.ActionBarItem emptyAction = new ActionBar.ActionBarItem() {
        @Override
        protected void onAction() {
        }
    };

}
