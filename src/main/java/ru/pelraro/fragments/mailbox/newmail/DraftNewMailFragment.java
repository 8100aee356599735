/*
 * Compose screen for reopening an existing draft. Prefill also copies the draft's attachments, and
 * both send and draft parameters carry the draft message's id. No signature is appended, and each
 * attachment refresh tells the action bar whether any attachments remain.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.sendmessage.DraftSendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;
import ru.pelraro.share.NewMailParameters;

public class DraftNewMailFragment extends NewMailParamsFragment {

    public static DraftNewMailFragment newInstance(NewMailParameters composeParameters) {
        DraftNewMailFragment fragment = new DraftNewMailFragment();
        Bundle args = buildArguments(composeParameters);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean isDraftEmpty() {
        // Offline or without a loaded message the draft never counts as empty; otherwise the base
        // check decides.
        if (!ConnectivityUtils.isNetworkAvailable(getActivity()) || mailMessage == null) {
            return false;
        }
        return super.isDraftEmpty();
    }

    @Override
    protected void setBody(String body) {
        // Only restores the body as spannable text.
        bodyView.setText(new SpannableStringBuilder(bodyText), TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void readPrefillValues() {
        // Attachments are copied after the base prefill has run.
        super.readPrefillValues();
        copyMessageAttachments();
    }

    @Override
    protected SendMailParameters.Builder createSendParameters(AccessCallBackHolder accessCallBackHolder) {
        // Sending starts from new draft-mode parameters tied to the draft message's id, so
        // mailMessage must be loaded.
        return new DraftSendMailParameters.Builder().setSendingModeMessageId(mailMessage.getId());
    }

    @Override
    protected SendMailParameters.Builder createDraftParameters(AccessCallBackHolder accessCallBackHolder) {
        return super.createDraftParameters(accessCallBackHolder).setSendingModeMessageId(mailMessage.getId());
    }

    @Override
    protected String appendSignature(String body) {
        return body;
    }

    @Override
    protected void refreshAttachments() {
        super.refreshAttachments();
        // After the base refresh, the action bar is marked empty when the editor holds zero
        // attachments.
        actionBar.setAttachmentsEmpty(attachmentsEditor.getAttachments().size() == 0);
    }

}
