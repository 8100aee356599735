/*
 * Base compose screen that pre-fills itself from a NewMailParameters argument about an existing
 * message. onCreateView calls prefillFromArguments, which uses the content passed in or, when that
 * is null, fetches the message by messageId behind a cancellable loading dialog. applyPrefill runs
 * readPrefillValues to fill the shared fields, then writes them into the views through overridable
 * hooks for recipients, subject, body, signature and focus. Subclasses change the result by
 * overriding those hooks. isDraftEmpty rebuilds the same expected values from the hooks and stored
 * fields, so mailMessage must be set before readPrefillValues or the getInitial hooks run.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.holoeverywhere.LayoutInflater;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.MailProgressDialog;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.DateFormatHelper;
import ru.pelraro.util.address.Address;
import ru.pelraro.util.address.AddressParser;

public class NewMailParamsFragment extends NewMailFragment
{
    public static final String EXTRA_NEW_MAIL_PARAMS = "extra_new_mail_params";

    /**
     * Id of the source message, used to fetch it when no content was passed and by subclasses when
     * building send parameters.
     */
    protected String messageId;
    /**
     * Source message content; it is null until passed in or loaded.
     */
    protected MailMessageContent mailMessage;
    protected Address[] toAddresses;
    protected Address[] ccAddresses;
    /**
     * Subject and body hold the raw values as read, before formatSubject, formatBody or the
     * signature are applied; isDraftEmpty reapplies those to compare.
     */
    protected String subject;
    protected String bodyText;
    // Cancelling the loading of the source message leaves nothing to prefill, so the screen closes.
    protected final DialogInterface.OnCancelListener cancelLoadingListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }
    };

    public static NewMailFragment newInstance(NewMailParameters newMailParameters)
    {
        NewMailFragment fragment = new NewMailFragment();
        fragment.setArguments(buildArguments(newMailParameters));
        return fragment;
    }

    protected static Bundle buildArguments(NewMailParameters newMailParams)
    {
        // Capacity of one, because the bundle holds only the serialized parameters.
        Bundle args = new Bundle(1);
        args.putSerializable(EXTRA_NEW_MAIL_PARAMS, newMailParams);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after the base view is built, because prefill writes into toView, copyView,
        // subjectView and bodyView.
        prefillFromArguments();
        return view;
    }

    protected void prefillFromArguments()
    {
        Bundle args = getArguments();
        // The arguments must carry EXTRA_NEW_MAIL_PARAMS, which buildArguments puts there.
        NewMailParameters newMailParameters = (NewMailParameters) args.getSerializable(EXTRA_NEW_MAIL_PARAMS);
        messageId = newMailParameters.getMessageId();
        mailMessage = newMailParameters.getContent();
        if (mailMessage == null)
        {
            loadMessage();
        }
        else
        {
            applyPrefill();
        }
    }

    protected void readPrefillValues()
    {
        toAddresses = AddressParser.parse(getInitialTo());
        ccAddresses = AddressParser.parse(getInitialCc());
        subject = mailMessage.getSubject();
        bodyText = mailMessage.getBodyPlain();
    }

    protected void applyPrefill()
    {
        // Values are read first so every hook below sees this message's fields; the progress
        // dialog left from loading is dismissed last.
        readPrefillValues();
        addRecipients(toAddresses, toView);
        addRecipients(ccAddresses, copyView);
        setSubject(subject);
        setBody(bodyText);
        setInitialFocus();
        dismissProgressDialog();
    }

    /**
     * Replaces the editor's list with one virtual entry per source attachment, keeping its size,
     * name, part id and thumbnail flag.
     */
    protected void copyMessageAttachments() {
		List<MailAttacheEntry> attachList = new ArrayList<MailAttacheEntry>();
		for(Attach curr_attach : mailMessage.getAttachList())
		{
			MailAttacheEntryVirtual newAttachObj = new MailAttacheEntryVirtual(getActivity(), 
					curr_attach.getSizeInBytes(), curr_attach.getName(), curr_attach.getPartId(), 
					curr_attach.isShowThumbnail());
			attachList.add(newAttachObj);
        	
        }
        attachmentsEditor.setAttachments(attachList);
	}
    
    private void showLoadingDialog() {
        progressDialog = MailProgressDialog.show(getActivity(),
                 null, getResources().getText(R.string.loading), true, true);
         // Cancelling this dialog closes the screen through cancelLoadingListener.
         progressDialog.setOnCancelListener(cancelLoadingListener);
     }

    private void loadMessage() {
    	AccessibilityAction accessibilityAction = new AccessibilityAction()
    	 {
             @Override
             public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException
             {
                 // The listener may run after the fragment has left its activity, so each branch
                 // checks getActivity() before touching the UI. On a non-OK status the dialog is
                 // closed, a connection toast is shown and mailMessage stays null.
                 dataManager.getMailMessage(accessCallBackHolder, messageId, true, new CommandCallbacks.CommandCompleteListener(){

					@Override
					public void onCommandComplete(Command command) {
                    	ServerRequest request = (ServerRequest) command;

						if (request.getStatus() != ServerRequest.Status.OK) {
							if (getActivity() != null) {
								dismissProgressDialog();
								Toast.makeText(getActivity(), getString(R.string.mapp_restore_inet), Toast.LENGTH_SHORT).show();
							}
						} else {
							mailMessage = ((GetMailMessageCommand) command).getContent();
							if (getActivity() != null) {
								// applyPrefill already calls readPrefillValues, so the
								// fields are computed twice on this path.
								readPrefillValues();
								applyPrefill();
							}
						}
					}
                	 
                 });
                 // The loading dialog opens right after the request is issued, inside the same
                 // access call.
                 showLoadingDialog();
             }
         };

        accessor.access(accessibilityAction, new AccessCallBack() {
            @Override
            public void onAccessed()
            {
                // Once access is granted, the same action is run again through accessor.
                accessor.access(accessibilityAction, this);
            }

            @Override
            public boolean onCancelled()
            {
                // Cancelling access closes the host activity, since there is nothing to prefill.
                getActivity().finish();
                return true;
            }

            @Override
            public void onAccessDenied()
            {
            }
        });

    }

    protected void setInitialFocus() {
    	toView.requestFocus();
	}

    protected String getInitialTo()
    {
        return mailMessage.getTo();
    }

    protected String getInitialCc()
    {
        return mailMessage.getCC();
    }

	protected void setSubject(String string) {
        subjectView.setText(string);
	}

	protected void setBody(String string) {
		bodyView.setText(appendSignature(string), TextView.BufferType.SPANNABLE);
	}

	/**
	 * Nothing is inserted between body and signature, so body "Hi" with signature "\nS" gives
	 * "Hi\nS". The builder is turned back into a plain String.
	 */
	protected String appendSignature(String bodyPlain){
		SpannableStringBuilder withSignature = new SpannableStringBuilder(bodyPlain);
		withSignature.append(getSignature());
		return withSignature.toString();
	}
	
	/**
	 * Produces "\n\n<date> <from label> <sender>\n\n<plain body>", with a null body written as
	 * empty and the date formatted for the activity.
	 */
	protected String buildForwardedText() {
        DateFormatHelper h = DateFormatHelper.getInstance();
        String dateStr = h.formatDate(mailMessage.getFullDate(), getActivity());
		return new StringBuffer("\n\n")
				.append(dateStr)
				.append(" ")
				.append(getString(R.string.mailbox_fwd_mail_message_utils_mail_from))
				.append(" ")
				.append(mailMessage.getFromFull())
				.append("\n\n")
				.append((mailMessage.getBodyPlain() == null) ? "" : mailMessage.getBodyPlain())
				.toString();
    }

    /**
     * Prefixes each line with "> ". Scanner.hasNext looks for a further token, so blank lines
     * between text are kept, but trailing blank or whitespace-only lines are dropped: "a\n\nb\n\n"
     * gives "> a\n> \n> b\n".
     */
    protected String quoteText(String bodyPlain)
    {
        StringBuilder result = new StringBuilder();
        Scanner scanner = new Scanner(bodyPlain);
        while (scanner.hasNext())
        {
            String str = scanner.nextLine();
            result.append("> ").append(str).append("\n");
        }
        return result.toString();
    }

    protected String formatSubject(String subject)
    {
        return subject;
    }

    protected String formatBody(String body)
    {
        return body;
    }

    /**
     * True only when all five parts match the prefilled state. To is compared by parsed addresses,
     * Cc as the exact string from getInitialCc, subject and body as the hooks format them from the
     * stored fields, and there must be no attachments. getInitialTo and getInitialCc are called
     * again here, so they must still give the values used at prefill.
     */
    @Override
    public boolean isDraftEmpty()
    {
        return sameRecipients(toView.getRecipients(), getInitialTo())
                && copyView.getRecipients().equals(getInitialCc())
                && subjectView.getText().toString().equals(formatSubject(subject))
                && bodyView.getText().toString().equals(appendSignature(formatBody(bodyText)))
                && !attachmentsEditor.hasAttachments();
    }

    /**
     * Compares only the address part of each entry, pair by pair in order, so display names are
     * ignored. "a@x, b@y" matches "a@x, b@y" but not "b@y, a@x", and lists of different length
     * never match.
     */
    private boolean sameRecipients(String to, String replyTo)
    {
        boolean result = false;
        Address[] reply = AddressParser.parse(replyTo);
        Address[] current = AddressParser.parse(to);
        if (reply.length == current.length)
        {
            result = true;
            for (int i = 0; i < reply.length; i++)
            {
                if (!reply[i].getAddress().equals(current[i].getAddress()))
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
