/*
 * The main mail screen: a SlideStackView pager with the mail list on page 0 and the folder list on
 * page 1, toggled by the menu key. Choices of folder, account and message arrive through the
 * listener interfaces and go to the data manager or open the message. Page changes are reported to
 * Flurry. When folder access is abandoned, the screen falls back to folder id 0; if that was
 * already the folder, it switches account or finishes.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.my.mail.R;

import ru.pelraro.Log;
import ru.pelraro.ctrl.dialogs.RateTheAppDialog;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.tutorial.EditModeTutorial;
import ru.pelraro.fragments.view.SlideStackView;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.VirtualAccount;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.Flurry;

@Log.LogConfig(tag = "SlideStackActivity", level = Log.Level.D)
public class SlideStackActivity extends BaseMailActivity implements AccountActionListener, FolderSelectionListener, MailMessageListener, EditModeTutorialListener {

    final static String EXTRA_ACCOUNT = "extra_account";
    private static final String RATE_THE_APP_TAG = "RateTheApp";
    private final static int PAGE_FIRST = 0;
    private final static int PAGE_SECOND = 1;
    private static final Log LOG = Log.getLog(SlideStackActivity.class);
    private SlideStackView slideStackView;
    private SlideStackView.SlideStackAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first launch only, not on recreation, the settings and account count are tracked and
        // the rate-the-app dialog is shown.
        if (savedInstanceState == null) {
            Flurry.trackSettings(BaseSettingsActivity.collectSettings(getApplicationContext()));
            Flurry.trackAccountsCount(getDataManager().getAccounts().size());
            RateTheAppDialog.newInstance().show(getSupportFragmentManager(), RATE_THE_APP_TAG);
        }
        setContentView(R.layout.slide_stack);
        slideStackView = (SlideStackView) findViewById(R.id.slideStackView1);
        pagerAdapter = new SlideStackView.SlideStackAdapter(this, getSupportFragmentManager());
        slideStackView.setAdapter(pagerAdapter);
        slideStackView.setOnPageChangeListener(new PageChangeListener());
        AnalyticsManager.register(this);
        handlePushIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running activity gets the same push handling as the launch
        // intent.
        handlePushIntent(intent);
    }

    @Override
    public void onMessageSelected(MailMessage returnedMessage) {
        openMessage(returnedMessage);
    }

    @Override
    public void onFolderSelected(MailBoxFolder folder) {
        closeFoldersPage();
        getDataManager().setFolderId(folder.getId());
    }

    private void closeFoldersPage() {
        // From page 1 or 2 the pager steps back a single page, so page 2 lands on page 1; on page
        // 0 nothing moves.
        if (slideStackView.getCurrentPage() == PAGE_SECOND || slideStackView.getCurrentPage() == 2) {
            slideStackView.showPreviousPage(true);
        }
    }

    @Override
    public void onAccountSelected(VirtualAccount<?> account) {
        account.switchVirtualAccount(getDataManager());
    }

    @Override
    public void onBackPressed() {
        // The current page's fragment is fetched from the adapter. If it is a BackPressHandler
        // reporting consumption, the press ends there; otherwise back steps one page, and only
        // page 0 falls through to the default handling.
        Object item = pagerAdapter.instantiateItem(slideStackView, slideStackView.getCurrentPage());
        if (item instanceof BackPressHandler && ((BackPressHandler) item).consumesBackPress()) {
            // the current page has handled the back press itself
        } else {
            if (slideStackView.getCurrentPage() > PAGE_FIRST) {
                slideStackView.showPreviousPage(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the folder page and returns false; every other key goes to the
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            onMenuPressed();
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        slideStackView.setAdapter(null);
        pagerAdapter = null;
    }

    @Override
    public void onMenuPressed() {
        toggleFoldersPage();
    }

    private void toggleFoldersPage() {
        // Page 0 opens the next page and records the folders as shown; page 1 goes back; any other
        // page stays put.
        if (slideStackView.getCurrentPage() == PAGE_FIRST) {
            slideStackView.showNextPage(true);
            Flurry.trackFoldersShown();
        } else if (slideStackView.getCurrentPage() == PAGE_SECOND) {
            slideStackView.showPreviousPage(true);
        }
    }

    @Override
    public void onFeedbackRequested() {
        // Feedback uses an implicit intent in the default category, with its action string taken
        // from resources.
        startActivity(new Intent(getString(R.string.action_feedback)).addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (slideStackView.getCurrentPage() == PAGE_FIRST) {
            Flurry.trackMailListShown();
        } else if (slideStackView.getCurrentPage() == PAGE_SECOND) {
            Flurry.trackFoldersShown();
        }
    }

    @Override
    public void onFolderAccessRetry(MailBoxFolder folder) {
        // Example: a folder with id 5 resets the selection to id 0, while a folder whose id is
        // already 0 leads to an account switch instead.
        if (folder.getId().longValue() != 0L) {
            getDataManager().setFolderId(0L);
        } else {
            switchToOtherAccount();
        }
    }

    private MailboxProfile findOtherProfile() {
        // Returns the first account in list order that differs from the current profile, or null.
        // Example: accounts A and B with A current give B; A alone gives null.
        MailboxProfile currentProfile = getDataManager().getMailboxContext().getProfile();
        MailboxProfile newProfile = null;
        for (MailboxProfile profile : getDataManager().getAccounts()) {
            if (!profile.equals(currentProfile)) {
                newProfile = profile;
                break;
            }
        }
        return newProfile;
    }

    private void switchToOtherAccount() {
        MailboxProfile newProfile = findOtherProfile();
        if (newProfile != null) {
            // Pending command callbacks are cancelled and cleared before the account changes; with
            // no other account the activity finishes.
            CommandCallbacks.getInstance().cancelAll();
            CommandCallbacks.getInstance().clearAll();
            getDataManager().setAccount(newProfile);
        } else {
            finish();
        }
    }

    @Override
    public void showEditModeTutorial() {
        // Steps back until page 0 is showing before the tutorial starts.
        while (slideStackView.getCurrentPage() != 0) {
            slideStackView.showPreviousPage(true);
        }
        startActivity(new Intent(this, EditModeTutorial.class));
    }

    /**
     * Tracks page selections, and hides the mail list's quick actions once per drag away from page
     * 0. The flag rearms only when page 0 is back at offset exactly 0.
     */
    private final class PageChangeListener implements SlideStackView.OnPageChangeListener {

        private boolean pageScrolled;

        @Override
        public void onPageSelected(int position) {
            if (position == PAGE_SECOND) {
                Flurry.trackFoldersShown();
            } else if (position == PAGE_FIRST) {
                Flurry.trackMailListShown();
            }
        }

        @Override
        public void onPageScrolled(int position, float percentOffset) {
            if (position == PAGE_FIRST && percentOffset > 0 && !pageScrolled) {
                // The page at position 0 must be a MailsAbstractFragment for this cast to succeed.
                MailsAbstractFragment fragment = (MailsAbstractFragment) pagerAdapter.instantiateItem(slideStackView, position);
                fragment.hideQuickActions();
                pageScrolled = true;
            } else {
                if (position == PAGE_FIRST && percentOffset == 0) {
                    pageScrolled = false;
                }
            }
        }

    }

    @Override
    public void finish() {
        super.finish();
    }
}
