/*
 * Compose screen for reopening a draft, where every prefill value comes from the NewMailParameters
 * argument and no source message is fetched. The recipient array is joined and parsed into
 * toAddresses, and the body and subject are cast from the parameters. After the base prefill, the
 * draft's attachments are added to the editor. Focus goes to the subject when recipients were
 * restored, otherwise to the To field.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;

import java.util.ArrayList;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.address.AddressParser;

public class DraftFragment extends NewMailParamsFragment
{
    private ArrayList<MailAttacheEntry> attachments;

    public static DraftFragment newDraftInstance(NewMailParameters newMailParams)
    {
        DraftFragment replyFragment = new DraftFragment();
        replyFragment.setArguments(buildArguments(newMailParams));
        return replyFragment;
    }

    /**
     * Skips the base lookup of messageId and content and prefills at once from the arguments.
     */
    @Override
    protected void prefillFromArguments()
    {
        applyPrefill();
    }

    @Override
    protected void readPrefillValues()
    {
        Bundle args = getArguments();
        NewMailParameters newMailParameters = (NewMailParameters) args.getSerializable(EXTRA_NEW_MAIL_PARAMS);
        String[] recipients = newMailParameters.getRecipients();
        if (recipients != null && recipients.length > 0)
        {
            // Each recipient gets a trailing comma before parsing, so {"a@x", "b@y"} becomes
            // "a@x,b@y,". With no recipients, toAddresses is left untouched.
            StringBuilder builder = new StringBuilder();
            for (String recipient : recipients)
            {
                builder.append(recipient).append(",");
            }
            toAddresses = AddressParser.parse(builder);
        }
        attachments = newMailParameters.getAttachments();
        bodyText = (String) newMailParameters.getBody();
        subject = (String) newMailParameters.getSubject();
    }

    @Override
    protected void applyPrefill()
    {
        super.applyPrefill();
        attachmentsEditor.addAttachments(attachments);
    }

    @Override
    protected void setInitialFocus()
    {
        if (toAddresses != null && toAddresses.length > 0)
        {
            subjectView.requestFocus();
        }
        else
        {
            toView.requestFocus();
        }
    }

    @Override
    protected String getInitialTo()
    {
        return toAddresses == null ? "" : toAddresses.toString();
    }

    @Override
    protected String getInitialCc()
    {
        return ccAddresses == null ? "" : ccAddresses.toString();
    }
}
