/*
 * Picks the compose fragment from the intent's action and adds it to the container once. The
 * fragment gets the NewMailParameters carried in the intent. For an action it does not know, it
 * gets parameters built from a shared intent instead. A folder access retry closes the screen.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.newmail.DraftFragment;
import ru.pelraro.fragments.mailbox.newmail.DraftNewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.fragments.mailbox.newmail.ForwardFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailParamsFragment;
import ru.pelraro.fragments.mailbox.newmail.ReplyFragment;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.intent.ShareHandlerFactory;

/**
 * Hosts the compose screen the intent asks for: a new mail, a reply (all), a forward, an open
 * draft, a prefilled mail, feedback, or what another app shares (SEND, SEND_MULTIPLE, SENDTO and
 * mailto links).
 */
public class NewMailActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_mail);
        // On recreation the fragment manager restores the fragment already added, so adding it
        // again would stack a second one.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, createFragment(getIntent()));
        }
    }

    private Fragment createFragment(Intent intent) {
        String action = intent.getAction();
        // May be null when the intent carries no parameters, and it is passed on as it is.
        NewMailParameters params = (NewMailParameters) intent.getSerializableExtra(NewMailParamsFragment.EXTRA_NEW_MAIL_PARAMS);
        // Actions are matched against string resources, and the first match wins.
        if (getString(R.string.action_reply).equals(action)) {
            return ReplyFragment.newReplyInstance(params);
        } else if (getString(R.string.action_forward).equals(action)) {
            return ForwardFragment.newForwardInstance(params);
        } else if (getString(R.string.action_draft).equals(action)) {
            return DraftNewMailFragment.newInstance(params);
        } else if (getString(R.string.action_filled).equals(action)) {
            return DraftFragment.newDraftInstance(params);
        } else if (getString(R.string.action_feedback).equals(action)) {
            // Feedback and a plain new mail ignore the parameters.
            return FeedbackFragment.newInstance();
        } else if (getString(R.string.action_new_mail).equals(action)) {
            return new NewMailFragment();
        }
        // Any other action, including none, is treated as content shared by another app.
        return DraftFragment.newDraftInstance(ShareHandlerFactory.create(this).process(intent));
    }

    @Override
    public void onFolderAccessRetry(MailBoxFolder folder) {
        finish();
    }
}
