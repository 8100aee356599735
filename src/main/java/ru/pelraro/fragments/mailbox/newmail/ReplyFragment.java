/*
 * Reply compose screen: the subject gets a "Re:" prefix unless the message supplies its own reply
 * subject. The body is the signature, then a "<date> <sender label> <from>:" line and the original
 * plain text, and the cursor starts at the top of the body. Whether the reply goes to all is read
 * from REPLY_ALL_EXTRA on the host activity's intent, not from the fragment arguments. Sending
 * uses ReplySendMailParameters tied to the source messageId.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.sendmessage.ReplySendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.DateFormatHelper;

public class ReplyFragment extends NewMailParamsFragment
{
    public static final String REPLY_ALL_EXTRA = "reply_all";

    public static ReplyFragment newReplyInstance(NewMailParameters newMailParams)
    {
        ReplyFragment replyFragment = new ReplyFragment();
        replyFragment.setArguments(buildArguments(newMailParams));
        return replyFragment;
    }

    @Override
    protected void setInitialFocus()
    {
        bodyView.requestFocus();
        // Puts the cursor at position 0, so typing starts above the signature and the quoted text.
        bodyView.setSelection(0);
    }

    @Override
    protected void setSubject(String subject)
    {
        super.setSubject(formatSubject(subject));
    }

    /**
     * Prefers the message's getSubjectRe when it is not null; otherwise "Hello" becomes "Re:
     * Hello" and a null subject becomes "Re:".
     */
    @Override
    protected String formatSubject(String subject)
    {
    	String newSubject = mailMessage.getSubjectRe();
    	if(newSubject == null){
    		if(subject != null){
    			newSubject = new StringBuffer("Re: ").append(subject).toString();
    		} else {
    			newSubject = new StringBuffer("Re:").toString();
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
        // formatBody already puts the signature above the quoted text.
        return body;
    }

    /**
     * The argument is ignored, and the original text always comes from mailMessage.getBodyPlain(),
     * with null written as empty. Because appendSignature returns its input, isDraftEmpty expects
     * exactly this string.
     */
    @Override
    protected String formatBody(String body)
    {
		StringBuffer text = new StringBuffer(getSignature()).append(
				"\n\n\n").append(buildReplyHeader()).append("\n\n")
				.append(mailMessage.getBodyPlain() != null ? mailMessage.getBodyPlain() : "");
		return text.toString();
    }

    private String buildReplyHeader()
    {
	    String dateString = DateFormatHelper.formatFullDate(mailMessage.getFullDate());
        return new StringBuffer(dateString).append(" ")
        		.append(getString(R.string.reply_header_sender_symbol))
        		.append(" ")
        		.append(mailMessage.getFromFull())
        		.append(":")
        		.toString();
    }


    /**
     * Reply-all addresses are used only when the message allows it and the extra is true.
     * Otherwise the single Reply-To address is used, and it is also added to the address book
     * adapter when one exists.
     */
    @Override
    protected String getInitialTo()
    {
        String replyAddress = "";
        boolean isReplyAll = getActivity().getIntent().getBooleanExtra(REPLY_ALL_EXTRA, false);
        if (mailMessage.canReplyAll() && isReplyAll)
        {
            replyAddress = isReplyAll ? mailMessage.mReplyAllTo : "";
        }
        else
        {
            if (addressbookAdapter != null) addressbookAdapter.addAddress(mailMessage.getReplyTo());
            replyAddress = mailMessage.getReplyTo();
        }
        return replyAddress;
    }

    @Override
    protected String getInitialCc()
    {
        // Cc is taken from mReplyAllCC whenever the extra is set, and is empty otherwise.
        boolean isReplyAll = getActivity().getIntent().getBooleanExtra(REPLY_ALL_EXTRA, false);
        return isReplyAll ? mailMessage.mReplyAllCC : "";
    }

    @Override
    protected SendMailParameters.Builder createSendParameters(AccessCallBackHolder accessCallBackHolder)
    {
        return new ReplySendMailParameters.Builder().setSendingModeMessageId(messageId);
    }
}
