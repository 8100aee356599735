/*
 * Confirmation dialog that logs the current account out. Its message is formatted with the current
 * login, which needs the data manager picked up in onAttach. On confirm, logout cancels pending
 * command callbacks and switches the data manager to another signed-in account when one exists.
 * When no other account is left, it opens the splash screen with ACTION_LOGOUT, finishes the
 * activity, resets the badge, clears push registration, unregisters, wipes the database tables
 * asynchronously and removes the stored current login. Both paths then fire the logout event for
 * the account that was left.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.my.mail.R;

import org.holoeverywhere.app.Activity;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.accounts.AccountEvents;
import ru.pelraro.ctrl.BadgeCounter;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.gcm.GCMUtil;

@Log.LogConfig(level = Log.Level.D, tag = "ExitDialog")
public class ExitDialog extends ConfirmDialog {
    public static final int FIRST_CODE = 23;
    public static final String ACTION_LOGOUT = "ru.pelraro.mailapp.ACTION_LOGOUT";
    public static final int SECOND_CODE = 25;
    private static final Log LOG = Log.getLog(ExitDialog.class);
	private CommonDataManager dataManager;


	public static ExitDialog newInstance() {
		ExitDialog exitDialog = new ExitDialog();
		exitDialog.setArguments(createArguments("", 0, R.string.mapp_exit,
				R.string.mapp_exit_confirm));
		return exitDialog;
	}

    @Override
    protected String getMessage() {
        // The message resource is formatted with the current login as its argument, so this must
        // run after onAttach.
        return getString(getArguments().getInt("message"), dataManager.getMailboxContext().getProfile().getLogin());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager = ((MailApplication) activity.getApplicationContext()).getDataManager();
    }


    @Override
	protected void startOperation() {
        logout();
	}

	@Override
	public boolean isCancelAllowed() {
		return false;
	}
    @Override
    boolean isConfirmationRequired() {
        return true;
    }

    private void logout() {
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
        // Captured before setAccount changes the active account, so onLogout below receives the
        // account being left.
        MailboxProfile currentProfile = dataManager.getMailboxContext().getProfile();
        MailboxProfile otherProfile = findOtherAccount();
        CommandCallbacks.getInstance().cancelAll();
        if (otherProfile == null) {
            startSplashScreen(currentProfile);
            getActivity().finish();
            BadgeCounter.reset(getActivity());
            GCMUtil.clearGcmRegistration(getActivity());
            dataManager.unregisterAll();
            clearDatabase();
            AccountEvents.onAllAccountsLoggedOut();
            clearCurrentAccount();
        } else {
            CommandCallbacks.getInstance().cancelAll();
            CommandCallbacks.getInstance().resume();
        }
        // When no other account exists this sets null, leaving no active account.
        dataManager.setAccount(otherProfile);
        // Fired on both paths, with the profile captured before the switch.
        AccountEvents.onLogout(currentProfile);
    }

    private void clearDatabase() {
        // The application context is taken before the request is queued, so the async work does
        // not depend on the activity, which has been finished by then.
        final Context context = getActivity().getApplicationContext();
        new AsyncDbHandler().startCustomRequest(
                MailContentProvider.getAccountDao(context),
                new AsyncDbHandler.CustomRequest<MailboxProfile, String>() {
                    @Override
                    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(
                            Dao<MailboxProfile, String> dao) {
                        SqliteHelper dataBaseHelper = (SqliteHelper) MailContentProvider
                                .getDataBaseHelper(context, "com.my.mailbox.content");
                        dataBaseHelper.clearTables();
                        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(1);
                    }
                }, 0, null);
    }

    private void startSplashScreen(MailboxProfile profile) {
        Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
        // The login of the account being left is sent along with the logout action;
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing splash screen instance in the task.
        intent.putExtra("account_login", profile.getLogin());
        intent.setAction(ACTION_LOGOUT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void clearCurrentAccount() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Removes the stored current-login key, so no account is restored as current.
        editor.remove("cur_account_login");
        editor.commit();
    }
    /**
     * Returns the first account that is not equal to the current one; with accounts A and B and A
     * current it returns B, and with only A it returns null.
     */
    private MailboxProfile findOtherAccount() {
        MailboxProfile currentProfile = dataManager.getMailboxContext().getProfile();
        for (MailboxProfile profile : dataManager.getAccounts()) {
            if (!profile.equals(currentProfile)) {
                return profile;
            }
        }
        return null;
    }

}
