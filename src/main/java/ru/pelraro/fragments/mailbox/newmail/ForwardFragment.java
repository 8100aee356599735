/*
 * Forward compose screen: recipients start empty, and the subject gets a "Fwd:" prefix unless the
 * message supplies its own forward subject. The body is the signature, a forwarded-message header
 * and the original plain text. Attachments of the source message are copied as virtual entries
 * whenever prefill values are read. Sending uses ForwardSendMailParameters tied to the source
 * messageId. Because setBody skips appendSignature and appendSignature returns its input
 * unchanged, the body isDraftEmpty expects equals exactly what setBody wrote.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.DateFormatHelper;

public class ForwardFragment extends NewMailParamsFragment
{
    public static ForwardFragment newForwardInstance(NewMailParameters newMailParams)
    {
        ForwardFragment newFragment = new ForwardFragment();
        newFragment.setArguments(buildArguments(newMailParams));
        return newFragment;
    }

    @Override
    protected void setSubject(String subject)
    {
        super.setSubject(formatSubject(subject));
    }

    @Override
    protected void setInitialFocus()
    {
        toView.requestFocus();
    }

    /**
     * Prefers the message's getSubjectFwd when it is not null; otherwise "Hello" becomes "Fwd:
     * Hello" and a null subject becomes "Fwd:".
     */
    @Override
    protected String formatSubject(String subject)
    {
    	String newSubject = mailMessage.getSubjectFwd();
    	if(newSubject == null){
    		if(subject != null){
    			newSubject = new StringBuffer("Fwd: ").append(subject).toString();
    		} else {
    			newSubject = new StringBuffer("Fwd:").toString();
    		}
    	}
        return newSubject;
    }

    @Override
    protected void setBody(String body)
    {
    	bodyView.setText(formatBody(body), TextView.BufferType.SPANNABLE);
    }

    @Override
    protected String appendSignature(String body)
    {
        // formatBody already puts the signature above the forwarded message.
        return body;
    }

    /**
     * The argument is ignored, and the original text always comes from mailMessage.getBodyPlain(),
     * with null written as empty. The layout is the signature, three newlines, the header, three
     * newlines, then the original text.
     */
    @Override
    protected String formatBody(String body)
    {
        return getSignature() + "\n\n\n" + new StringBuffer(buildForwardHeader())
                .append("\n\n\n")
                .append(mailMessage.getBodyPlain() != null ? mailMessage.getBodyPlain() : "");
    }

    /**
     * The From, To and Cc lines appear only when their values are non-null and non-empty. The date
     * and subject lines are always written, and the subject line has no trailing newline.
     */
    private String buildForwardHeader()
    {
        StringBuilder result = new StringBuilder("-------- Forwarded message --------\n");
        if(mailMessage.getFromFull() != null && !mailMessage.getFromFull().equals("")){
            result.append(getString(R.string.mailbox_from))
            	.append(" ")
        		.append(mailMessage.getFromFull())
        		.append("\n");
        }
        if(mailMessage.getTo() != null && !mailMessage.getTo().equals("")){
            result.append(getString(R.string.mailbox_to))
            	.append(" ")
            	.append(mailMessage.getTo())
            	.append("\n");
        }
        if(mailMessage.getCC() != null && !mailMessage.getCC().equals("")){
            result.append(getString(R.string.mailbox_cc_hint))
            	.append(" ")
            	.append(mailMessage.getCC())
            	.append("\n");
        }
        result.append(getString(R.string.forward_header_date_symbol))
        	.append(" ")
        	.append(DateFormatHelper.formatFullDate(mailMessage.getFullDate()))
        	.append("\n")
        	.append(getString(R.string.forward_header_subject_symbol))
        	.append(" ")
        	.append(mailMessage.getSubject());
        return result.toString();
    }

    @Override
    protected void readPrefillValues()
    {
        super.readPrefillValues();
       // The base read fills the recipients, subject and body fields first, then the source
       // attachments are put into the editor as part of the same prefill step.
       copyMessageAttachments();
    }

    @Override
    protected String getInitialTo()
    {
        return "";
    }

    @Override
    protected String getInitialCc()
    {
        return "";
    }

    @Override
    protected SendMailParameters.Builder createSendParameters(AccessCallBackHolder accessCallBackHolder)
    {
        return new ForwardSendMailParameters.Builder().setSendingModeMessageId(messageId);
    }

	@Override
	protected void refreshAttachments() {
		super.refreshAttachments();
		actionBar.setAttachmentsEmpty(attachmentsEditor.getAttachments().size() == 0);
	}
}
