/*
 * Shows one message in a MailViewFragment built from the launch intent, and swaps in contact
 * details on request. For a push launch it counts the opening. Leaving by back, or by abandoning
 * folder access, then opens SlideStackActivity with clear-top and no animation.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import net.hockeyapp.android.b_2;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.Flurry;

@Log.LogConfig(tag = "ReadActivity", level = Log.Level.D)
public class ReadActivity extends BaseMailActivity implements ContactInfoListener {

    private static final Log LOG = Log.getLog(ReadActivity.class);
    private MailViewFragment mailViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackPushOpening();
        MailApplication application = (MailApplication) getApplicationContext();
        b_2.a(this, application.getCrashManager());
        setContentView(R.layout.activity_read_message);
        handlePushIntent(getIntent());
        mailViewFragment = MailViewFragment.createFromIntent(getIntent());
        addFragment(R.id.fragment_container, mailViewFragment);
    }

    private void trackPushOpening() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            // The intent action is compared against two actions from string resources; any other
            // action tracks nothing.
            if (getString(R.string.action_show_push_message).equals(intent.getAction())) {
                Flurry.trackPushMessageOpened();
            } else if (getString(R.string.action_show_push_message_in_folder).equals(intent.getAction())) {
                Flurry.trackPushMessageInFolderOpened();
            }
        }
    }

    @Override
    public void onContactInfoSelected(ContactInfoFragment.ContactInfo contactInfo) {
        // The mail view is passed as the fragment to hide while the contact info fragment is added
        // in the same container.
        hideAndAddFragment(R.id.fragment_container, mailViewFragment, ContactInfoFragment.newInstance(contactInfo));
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first; a push-launched screen then also opens the main
        // activity, clearing any activities above it.
        super.onBackPressed();
        if (isPushIntent(getIntent())) {
            Intent intent = new Intent(this, SlideStackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    @Override
    public void onFolderAccessRetry(MailBoxFolder folder) {
        // Resets the selected folder to id 0 and closes this screen whatever the launch source.
        getDataManager().setFolderId(0L);
        if (isPushIntent(getIntent())) {
            Intent intent = new Intent(this, SlideStackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        finish();
    }

}
