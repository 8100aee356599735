/*
 * Runs the registration step where the user picks a secret question, types an answer and enters a
 * captcha code before the account request is sent. onCreateView reads AccountData from the
 * activity's intent, fills a dropdown with five random questions from a string array and starts a
 * captcha download. Text watchers keep the OK button enabled only while all three fields are
 * non-empty. On submit the fields are validated, their values are copied into AccountData, and
 * RegistrationCommand2 runs in the background. Its result either finishes the activity with
 * RESULT_OK, shows errors on this screen, or hands the error list back to the activity with
 * RESULT_CANCELED.
 */
package ru.pelraro.registration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.MailProgressDialog;
import ru.pelraro.fragments.view.ActionBar.ActionBarItem;
import ru.pelraro.fragments.view.FontButton;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.cmd.AsyncTaskCmd;
import ru.pelraro.mailbox.cmd.server.RegistrationCommand2;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class RegConfirmQuestionFragment extends Fragment implements
		RegistrationStep {
	public static final String FRAGMENT_TAG = "RegConfirmQst";
	public static final String CAPTCHA_KEY = "Capcha";

	private static final int CAPTCHA_SIZE = 6;
	/**
	 * Set true in onCreate and reset to false when the user switches to phone confirmation;
	 * isStepCreated reports it.
	 */
	private boolean created = false;
	/**
	 * Reused on every refresh; sendRegistration reads its key, which belongs to the image most
	 * recently loaded into img_Capcha.
	 */
	private CaptchaRequest captcha;
	/**
	 * Taken from the starting intent's "data" extra; submit and validateAnswer write into it, and
	 * finishWithErrors returns it to the activity.
	 */
	private AccountData accountData;
	private CheckEditText question_edittext;
	private CheckEditText answer_edittext;
	private CheckEditText code_edittext;
	private String[] questions;
	ArrayAdapter<String> questions_adapter;
	private ImageButton btn_updateCapcha;
	private ImageView img_Capcha;
	private FontButton btn_ok;
	private RegView layout_question;
	private RegView layout_answer;
	private RegView layout_code;
	private ProgressBar prb_Capcha;
	private ScrollView scrollView;
	private CommonDataManager dataManager;
	private RegErrorsView errorsView;
	private MailProgressDialog progressDialog;

	private final ActionBarItem backActionItem = new ActionBarItem(R.drawable.ic_top_bar_back) {
		@Override
		protected void onAction() {
			getActivity().finish();
		}
	};

	private final ActionBarItem noActionItem = new ActionBarItem() {
		@Override
		protected void onAction() {
		}
	};

	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.created = true;
	}

	private View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the root element's layout_* attributes are not applied from a
		// container.
		rootView = inflater.inflate(R.layout.reg_confirm_qst, null);
		ImageButton back_btn = (ImageButton) rootView.findViewById(R.id.reg_image_btn);
		TextView title = (TextView) rootView.findViewById(R.id.reg_action_bar_title);
		Intent intent = getActivity().getIntent();
		layout_question = (RegView) rootView.findViewById(R.id.reg_question);
		layout_answer = (RegView) rootView.findViewById(R.id.reg_answer);
		layout_code = (RegView) rootView.findViewById(R.id.reg_code);
		errorsView = (RegErrorsView) rootView.findViewById(R.id.reg_qst_errors);
		question_edittext = (CheckEditText) rootView.findViewById(R.id.question);
		answer_edittext = (CheckEditText) rootView.findViewById(R.id.answer);
		code_edittext = (CheckEditText) rootView.findViewById(R.id.code);
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		prb_Capcha = (ProgressBar) rootView.findViewById(R.id.prg_bar_capcha);
		img_Capcha = (ImageView) rootView.findViewById(R.id.img_captcha);
		// Created once per view; CAPTCHA_SIZE is passed as its second argument.
		captcha = new CaptchaRequest(getActivity(), CAPTCHA_SIZE);
		TextView tv_phone = (TextView) rootView.findViewById(R.id.tv_set_phone);
		tv_phone.setOnClickListener(phoneClickListener);
		btn_ok = (FontButton) rootView.findViewById(R.id.qst_ok);
		btn_updateCapcha = (ImageButton) rootView
				.findViewById(R.id.upd_capcha);

		if (intent != null) {
			accountData = (AccountData) intent
					.getSerializableExtra("data");
			// Prefills the answer field from the month value already held in AccountData.
			if (accountData.getMonth() != null) {
				answer_edittext.setText(accountData.getMonth());
			}
		}
		// Five distinct questions are drawn; generateQuestions needs more than five entries in the
		// string array, otherwise it returns null.
		int q_count = 5;
		questions = generateQuestions(q_count);
		questions_adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
				R.layout.reg_spinner_dropdown, questions);
		title.setText(getResources().getString(R.string.create_account));
		back_btn.setOnClickListener(finishClickListener);
		setupViews(questions_adapter);
		loadCaptcha();

		return rootView;
	}

	private void setupViews(ArrayAdapter<String> adapter){
		adapter.setDropDownViewResource(R.layout.reg_spinner_dropdown);
		question_edittext.setValidator(questionValidator);
		answer_edittext.setValidator(answerValidator);
		answer_edittext.addTextChangedListener(answerWatcher);
		code_edittext.addTextChangedListener(codeWatcher);
		btn_ok.setOnClickListener(submitClickListener);
		question_edittext.addTextChangedListener(questionWatcher);
		question_edittext.setAdapter(adapter);
		question_edittext.setOnFocusChangeListener(questionFocusListener);
		question_edittext.setOnItemClickListener(questionItemClickListener);
		btn_updateCapcha.setOnClickListener(updateCaptchaClickListener);
	}
	
	private void showProgressDialog() {
		progressDialog = new MailProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.reg_dialog_text));
		// Back can dismiss the dialog while the command keeps running, which is why the completion
		// callback checks isAdded.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	private void hideProgressDialog() {
		// Guards calls made before any dialog was shown.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void submit() {
		question_edittext.showDropDown();
		errorsView.clear();
		if (ConnectivityUtils.isNetworkAvailable(getActivity())) {
			// Both validators run before either result is used, so the messages for both fields
			// are collected in one pass.
			boolean questionOk = question_edittext.isValid();
			boolean answerOk = answer_edittext.isValid();
			layout_answer.setError(!answerOk);
			layout_question.setError(!questionOk);
			if (questionOk && answerOk) {
				accountData.setDay(question_edittext.getText().toString());
				// validateAnswer already stored the untrimmed answer; this overwrites it with the
				// trimmed one.
				accountData.setMonth(answer_edittext.getText().toString().trim());
				sendRegistration();
			}else {
				scrollToErrors();
			}

		}else {
			errorsView.clear();
			showError(getResources().getString(R.string.network_error_no_connection));
			scrollToErrors();
		}
	}

	private android.view.View.OnClickListener finishClickListener = new android.view.View.OnClickListener() {		
		@Override
		public void onClick(View view) {
			getActivity().finish();
		}
	};

	View.OnClickListener submitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			submit();
		}
	};

	/**
	 * Accepts a trimmed question of 1 to 64 characters; each failure adds its message to
	 * errorsView. Example: input of only spaces trims to length 0 and reports reg_err_qst_small.
	 */
	CheckValidator questionValidator = new CheckValidator() {

		@Override
		public boolean validate(CheckEditText view) {
			boolean result = false;
			String value = view.getText().toString().trim();
			if (value == null) {
				showError(getResources().getString(R.string.reg_err_qst));

			} else if (value.length() < 1) {
				showError(getResources().getString(R.string.reg_err_qst_small));

			} else if (value.length() > 64) {
				showError(getResources().getString(R.string.reg_err_qst_long));

			} else {
				result = true;
			}
			return result;
		}
	};

	/**
	 * Unlike the question, the answer is checked untrimmed, so a single space passes the length
	 * check.
	 */
	CheckValidator answerValidator = new CheckValidator() {

		@Override
		public boolean validate(CheckEditText view) {
			String value = view.getText().toString();
			return validateAnswer(value);
		}
	};

	View.OnClickListener updateCaptchaClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (ConnectivityUtils.isNetworkAvailable(getActivity())) {

				loadCaptcha();
			} else {
				errorsView.clear();
				showError(getResources().getString(R.string.network_error_no_connection));
				scrollToErrors();
			}
		}
	};

	View.OnClickListener phoneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cleared before switching so isStepCreated reports false afterwards; the hosting
			// activity must implement SwitcherView, or the cast throws ClassCastException.
			created = false;
			((SwitcherView) getActivity()).switchToPhone();
		}
	};

	AdapterView.OnItemClickListener questionItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Choosing a question moves focus straight to the answer field.
			answer_edittext.requestFocus();
		}
	};

	TextWatcher questionWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence b, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence b, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable b) {
			// Emptying the field reopens the question list so another question can be picked.
			if (b.length() == 0) {
				question_edittext.showDropDown();
			}
			updateOkButtonState();
		}
	};

	TextWatcher answerWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence b, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence b, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable b) {
			updateOkButtonState();
		}
	};
	TextWatcher codeWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence b, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence b, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable b) {
			updateOkButtonState();
		}
	};

	View.OnFocusChangeListener questionFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View arg0, boolean arg1) {
			// Runs on both gaining and losing focus, since the focus flag is not checked.
			question_edittext.showDropDown();
		}
	};

	/**
	 * Generate randomized secret questions
	 * 
	 * @param how_many
	 *            number of questions
	 * @return questions, or null if there are not enough questions
	 */
	public String[] generateQuestions(int how_many) {
		String[] result = null;
		List<String> questions_list = new ArrayList<String>();
		String[] resources;
		int i = 0;
		int k = 0;
		resources = getActivity().getResources().getStringArray(
				R.array.mail_app_reg_questions);
		// Requires strictly more entries than requested: with 5 requested, an array of exactly 5
		// yields null.
		if (resources.length > 0 && resources.length > how_many) {
			while (i < how_many) {
				// Draws with replacement and retries on duplicates, so the loop continues until
				// how_many distinct entries are found; a new Random is made for each draw.
				k = new Random().nextInt(resources.length);
				// The question mark is appended before the duplicate check, so comparison is on
				// the final text.
				final String value = resources[k] + "?";
				if (questions_list.contains(value))
					continue;

				questions_list.add(resources[k] + "?");
				i++;
			}
			result = questions_list.toArray(new String[questions_list.size()]);
		}

		return result;
	}

	private void updateOkButtonState() {
		// Only emptiness is checked here; length limits are enforced by the validators on submit.
		if ((!TextUtils.isEmpty(question_edittext.getText().toString()))
				&& (!TextUtils.isEmpty(answer_edittext.getText().toString())) && !TextUtils.isEmpty(code_edittext.getText().toString())) {
			btn_ok.setEnabled(true);
		} else {
			btn_ok.setEnabled(false);
		}
	}

	/**
	 * Load captcha image
	 */
	private void loadCaptcha() {

		// The refresh button stays disabled until the download ends, so it cannot start another
		// download on the same CaptchaRequest meanwhile.
		prb_Capcha.setVisibility(View.VISIBLE);
		img_Capcha.setVisibility(View.GONE);
		btn_updateCapcha.setEnabled(false);
		new AsyncTaskCmd(captcha) {

			@Override
			protected void onAsyncCommandCompleted() {
				prb_Capcha.setVisibility(View.GONE);
				img_Capcha.setVisibility(View.VISIBLE);
				btn_updateCapcha.setEnabled(true);
				// The bitmap is set whenever the command completes, without checking its outcome.
				img_Capcha.setImageBitmap(captcha.getBitmap());
			}
		}.execute();
	}

	private void sendRegistration() {
		showProgressDialog();
		// The data manager supplies the API handler and mailbox context the command needs.
		dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
		// The typed captcha code goes into setSecretAnswer and the key of the shown captcha into
		// setSecretQuestion, pairing the code with its image.
		accountData.setSecretAnswer(code_edittext.getText().toString());
		accountData.setSecretQuestion(captcha.getKey());
		final RegistrationCommand2 command = new RegistrationCommand2(
				accountData, getActivity(), dataManager.getApiHandler(), dataManager.getMailboxContext());

		new AsyncTaskCmd(command) {

			@Override
			protected void onAsyncCommandCompleted() {
				// The user may have cancelled the dialog and left the screen meanwhile.
				if (!isAdded()) {
					return;
				}

				switch (command.getStage()) {

				// registration stage
				case 0: {
					// A stage 0 status other than ERROR takes no action here beyond closing the
					// dialog.
					if (command.getStatus() == ServerRequest.Status.ERROR) {
						ArrayList<ErrorValues> errors = (ArrayList<ErrorValues>) command.getErrors();
						if (!errors.isEmpty()) {

							// handleErrors has already shown the errors; false means none matched
							// a field of this step, so the activity takes over.
							if (!handleErrors(errors)) {
								finishWithErrors(errors);
							}
						}
					}
				}
					break;
				// profile stage
				case 1: {

					// Registration ends successfully only when the profile stage returns OK.
					if (command.getStatus() == ServerRequest.Status.OK) {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}else if (command.getStatus() == ServerRequest.Status.ERROR) {
						ArrayList<ErrorValues> errors = (ArrayList<ErrorValues>) command.getErrors();
						if (!errors.isEmpty()) {
							// Profile stage errors stay on this screen whatever handleErrors
							// returns.
							handleErrors(errors);
						}
					}
				}
					break;
				default:
					break;
				}
				// Runs for every stage and status, so the dialog closes once the command ends.
				hideProgressDialog();
			}
		}.execute();
		
	}

	/**
	 * 
	 * pass errors to Registration activity
	 * 
	 * @param errors
	 */
	private void finishWithErrors(ArrayList<ErrorValues> errors) {
		// The activity receives the step name under "action", the error list and the current
		// AccountData.
		Intent data = new Intent();
		data.putExtra("action", getStepName());
		data.putExtra("errorlist", errors);
		data.putExtra("data", accountData);
		getActivity().setResult(Activity.RESULT_CANCELED, data);
		getActivity().finish();
	}

	/**
	 * Accepts 1 to 64 characters and, as a side effect, stores the accepted value via setMonth.
	 */
	private boolean validateAnswer(String value) {
		boolean result = false;
		if (value == null) {
			showError(getResources().getString(R.string.reg_err_answer));

			return result;
		} else if (value.length() < 1) {
			showError(getResources().getString(R.string.reg_err_answer_small));

			return result;
		} else if (value.length() > 64) {
			showError(getResources().getString(R.string.reg_err_answer_long));

			return result;
		} else {
			accountData.setMonth(value);
			result = true;
			return result;
		}

	}

	private void showError(String error) {

		errorsView.addError(error);
	}

	private void scrollToErrors(){
		errorsView.show();
		// An empty Rect asks the ScrollView to bring the top-left corner of errorsView on screen.
		scrollView.requestChildRectangleOnScreen(errorsView, new Rect(), false);
	}
	/**
	 * Shows the errors and marks the fields of this step they belong to.
	 * 
	 * @param list
	 * @return true if an error belongs to a field of this step, else false if all errors should be passed to the registration activity
	 */
	public boolean handleErrors(List<ErrorValues> list) {
		// Every error is shown, but true is returned only if at least one matches the question,
		// answer or captcha key.
		boolean needUpdateCatpcha = false;
		clearErrors();

		for (int i = 0; i < list.size(); i++) {
			// Each message starts with the text for its status, followed by the title of the
			// matching field.
			StringBuffer buffer = new StringBuffer("");
			ErrorValues error = list.get(i);

			buffer.append(getString(error.getStatus().getMessageId()));
			if (error.getMessage().equals("restore.secret")) {
				buffer.append(" ").append(layout_question.getTitle());

				layout_question.setError(true);
				needUpdateCatpcha = true;
			}
			if (error.getMessage().equals("restore.secret_answer")) {
				buffer.append(" ").append(layout_answer.getTitle());

				layout_answer.setError(true);
				needUpdateCatpcha = true;
			}
			if (error.getMessage().equals("reg_anketa.capcha")) {
				buffer.append(" ").append(layout_code.getTitle());

				layout_code.setError(true);
				// A captcha error also fetches a fresh captcha image.
				loadCaptcha();
				needUpdateCatpcha = true;
			}
			// Compared by message id, so any status sharing the message id of INVALID gets the
			// INVALID_END suffix.
			if (error.getStatus().getMessageId() == ErrorStatus.INVALID.getMessageId()) {
				buffer.append(" ").append(getString(ErrorStatus.INVALID_END.getMessageId()));

				
			}

			// Statuses declared from SERVERERROR through ACCESSDENIED, by enum order, append the
			// raw server message; reordering ErrorStatus changes this range.
			if (error.getStatus().ordinal() >= ErrorStatus.SERVERERROR.ordinal()
					&& error.getStatus().ordinal() <= ErrorStatus.ACCESSDENIED.ordinal()) {
				buffer.append(error.getMessage());

			}

			showError(buffer.toString());
		}
		scrollToErrors();
		return needUpdateCatpcha;
	}

	private void clearErrors() {
		// Resets the message box and the error marks on all three fields before new errors are
		// added.
		errorsView.clear();
		layout_question.setError(false);
		layout_answer.setError(false);
		layout_code.setError(false);
	}

	@Override
	public String getStepName() {
		// Same text as FRAGMENT_TAG; finishWithErrors sends it as the "action" extra.
		return "RegConfirmQst";
	}

	@Override
	public boolean isStepCreated() {
		return this.created;
	}

}
