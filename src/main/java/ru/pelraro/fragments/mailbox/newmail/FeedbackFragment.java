/*
 * Feedback form built on the compose screen: it hides the recipient, copy and subject rows and
 * fills the body with a generated report of OS, device, app version, accounts, network, language
 * and country. The message goes to a fixed feedback address. The report is kept in template, and
 * hasNoUserText treats a body holding only that report, plus whitespace, as empty. sendMessage
 * uses that check to refuse sending, and isDraftEmpty uses it to decide whether leaving needs a
 * prompt. Sending checks connectivity first, then builds SendMailParameters inside an
 * AccessibilityAction run through accessor.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import org.holoeverywhere.LayoutInflater;

import com.my.mail.R;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.util.Flurry;

public class FeedbackFragment extends NewMailFragment
{
	/**
	 * Exact body text generated by buildReport; it stays null until onCreateView runs, so
	 * hasNoUserText must not be called before that.
	 */
	private String template;

	public static FeedbackFragment newInstance()
	{
		return new FeedbackFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Lets the window resize when the soft keyboard opens, so the layout shrinks instead of
		// being covered by the keyboard.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.to).setVisibility(View.GONE);
		view.findViewById(R.id.copy).setVisibility(View.GONE);
		view.findViewById(R.id.blind_copy).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider3).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider_5).setVisibility(View.GONE);
		view.findViewById(R.id.theme_layout).setVisibility(View.GONE);
		view.findViewById(R.id.subject).setVisibility(View.GONE);
		view.findViewById(R.id.subject_label).setVisibility(View.GONE);
		EditText bodyView = (EditText) view.findViewById(R.id.mailbox_create_new_body);
		// The report is generated once here and stored, so later comparisons use the exact string
		// placed in the body.
		template = buildReport();
		bodyView.setText(template);
		actionBar.setTitle(getString(R.string.mapp_mailedit_feedback));
		// Only the attach and send actions are shown in the action bar on this screen.
		actionBar.setActions(new ActionBar.Action[]{attachAction, sendAction});
		Flurry.feedbackOpened();
		return view;
	}

	/**
	 * Empty override, so whatever the base does when the screen opens is skipped here; this screen
	 * records its opening through Flurry.feedbackOpened in onCreateView.
	 */
	@Override
	protected void logScreenOpen()
	{
	}

	/**
	 * Removes every occurrence of the report from the body and trims the rest. The untouched body,
	 * or one with only added spaces or newlines, gives true; typing "Hi" above the report leaves
	 * "Hi" and gives false. If the user edits the report itself, replace finds nothing and the
	 * whole body counts as user text.
	 */
	boolean hasNoUserText()
	{
		String newMessage = bodyView.getText().toString();
		if(newMessage == null || newMessage.equals(template)){
			return true;
		}
		newMessage = newMessage.replace(template, "");
		newMessage = newMessage.trim();
		if(newMessage.length() == 0){
			return true;
		}
		return false;
	}

	/**
	 * Always passes; the only content check for feedback is hasNoUserText inside sendMessage.
	 */
	@Override
	protected boolean validateBeforeSend()
	{
		return true;
	}

	@Override
	protected void sendMessage()
	{
		if(hasNoUserText()){
			Toast.makeText(getActivity(), R.string.feedback_no_message_text_msg, 1000).show();
		} else {
			// The progress dialog is shown only once the network check passes, so the offline
			// toast appears without it.
			if(!ConnectivityUtils.isNetworkAvailable(getActivity())){
				Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
			} else {
				showProgressDialog(getResources().getText(R.string.mailbox_sending_message));
				Flurry.feedbackSent();
				// The body is read here and captured as final, so the action sends the text as it
				// was at this point, report included.
				final String text = bodyView.getText().toString();
				AccessibilityAction accessibilityAction = new AccessibilityAction()
				{
					@Override
					public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
					{
						// A new ProgressHandler for this fragment is stored in the shared
						// progressHandler field before the builder receives it.
						progressHandler = new ProgressHandler(FeedbackFragment.this);
						SendMailParameters.Builder builder = new SendMailParameters.Builder();
						// The recipient is the fixed feedback_email resource, and the subject
						// comes from buildSubject.
						builder.setAttachmentsEditor(attachmentsEditor)
								.setProgressHandler(progressHandler)
								.setTo(getString(R.string.feedback_email))
								.setSubject(buildSubject())
								.setMessageBody(text)
								.setCaptcha(captchaText);
						dataManager.startSendingMailMessage(accessCallBackHolder, builder);
					}
				};
				// These callbacks take no action: cancelling returns false, and access or denial
				// is ignored.
				accessor.access(accessibilityAction, new AccessCallBack()
				{
					@Override
					public boolean onCancelled()
					{
						return false;
					}
					@Override
					public void onAccessed()
					{
					}
					@Override
					public void onAccessDenied()
					{
					}});				
			}			
		}
	}

	/**
	 * Joins fields with "|" as "App|Android <release>|<model>|<app name> <version>,
	 * google|<subject text>". The subject view is hidden on this screen, so the last part holds
	 * whatever text that view carries.
	 */
	private String buildSubject()
	{
		StringBuilder subject = new StringBuilder();
		subject.append("App")
		.append("|")
		.append("Android ")
		.append(android.os.Build.VERSION.RELEASE)
		.append("|")
		.append(android.os.Build.MODEL)
		.append("|")
		.append(getActivity().getResources().getString(R.string.about_dialog_app_name))
		.append(" ")
			.append(getActivity().getResources().getString(R.string.app_version))
			.append(", google").append("|")
			.append((subjectView.getText().toString()));
		return subject.toString();
	}

	/**
	 * Leading three newlines leave empty lines above the report for the user to type into;
	 * isDraftEmpty compares the body against this report.
	 */
	private String buildReport()
	{
		// Each report line is a label resource followed by its value and "\n".
		StringBuilder details = new StringBuilder();
		String header = "=====\n" + getString(R.string.feedback_please_text) + "=====\n";
		details.append(header);
		String os = getString(R.string.feedback_os) + android.os.Build.VERSION.RELEASE + ", " + android.os.Build.DISPLAY + "\n";
		details.append(os);
		String device = getString(R.string.feedback_device) + getDeviceName() + "\n";
		details.append(device);
		String app = getString(R.string.feedback_app) + 
				getActivity().getResources().getString(R.string.app_version) 
				+ ", google" + "\n";
		details.append(app);
		// The current login comes first, then otherAccountLogins adds ", <login>" for each further
		// account, giving for example "a, b, c" with three accounts.
		String user = getString(R.string.feedback_user) + 
				dataManager.getMailboxContext().getProfile().getLogin() + otherAccountLogins() + "\n";
		details.append(user);
		String accountCount = getString(R.string.feedback_accounts_count) + 
				dataManager.getAccounts().size() + "\n";
		details.append(accountCount);
		String net = getString(R.string.feedback_net_status) + 
				getNetworkType(getSupportActivity().getApplicationContext()) + "\n";
		details.append(net);
		String language = getString(R.string.feedback_language) + 
				getResources().getConfiguration().locale.getISO3Language() + "\n";
		details.append(language);
		String country = getString(R.string.feedback_country) + 
				getResources().getConfiguration().locale.getISO3Country() + "\n";
		details.append(country);
		return "\n\n\n" + details.toString();
	}

	private String otherAccountLogins()
	{
		StringBuilder accounts = new StringBuilder();
		for (MailboxProfile account : getOtherAccounts()) {
			accounts.append(", ").append(account.getLogin());
		}
		return accounts.toString();
	}

	/**
	 * Takes the list from dataManager.getAccounts, removes the active profile from it by equals,
	 * and returns that same list.
	 */
	private List<MailboxProfile> getOtherAccounts()
	{
		List<MailboxProfile> accounts = dataManager.getAccounts();
		accounts.remove(dataManager.getMailboxContext().getProfile());
		return accounts;
	}

	/**
	 * Returns "WIFI" for an active Wi-Fi network and the NetworkInfo subtype name for mobile. It
	 * returns "UNKNOWN" when nothing is connected or connecting, or when the type is anything
	 * else.
	 */
	public static String getNetworkType(Context mContext)
	{
		String connectionType = "UNKNOWN";
		ConnectivityManager conMan = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = conMan.getActiveNetworkInfo();
		if (active != null && active.isConnectedOrConnecting())
		{
			if(active.getType() == ConnectivityManager.TYPE_WIFI)
			{
				connectionType = "WIFI";
			}
			else if (active.getType() ==  ConnectivityManager.TYPE_MOBILE)
			{
				connectionType = ((ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getSubtypeName();
			}
		}
		return connectionType;
	}

	/**
	 * Avoids repeating the maker: make "Acme" with model "Acme One" gives "Acme One", and with
	 * model "One" also gives "Acme One". The prefix check is case-sensitive.
	 */
	public static String getDeviceName()
	{
		String make = Build.MANUFACTURER;
		String model = Build.MODEL;

		if (model.startsWith(make)) {
			return model;
		} else {
			return make +" "+ model;
		}
	}

	@Override
	public boolean isDraftEmpty()
	{
		// Empty means no attachments, no subject, and the body holds no text beyond the generated
		// report.
		return !attachmentsEditor.hasAttachments()
				&& hasNoUserText()
				&& subjectView.getText().toString().length() == 0;
	}

	/**
	 * Leaving a non-empty feedback form uses the cancel-confirmation dialog id.
	 */
	@Override
	public void showSaveDraftDialog()
	{
		createDialog(DIALOG_CANCEL_CONFIRM);
	}
}
