package ru.pelraro.ui;

import ru.pelraro.mailbox.content.VirtualAccount;

/**
 * Callback that gets called when user performs some actions with accounts.
 */
public interface AccountActionListener {

	/**
	 * Callback that gets called when new account is selected.
	 *
	 * @param account new account that should be accessed.
	 */
	void onAccountSelected(VirtualAccount<?> account);

	/**
	 * Callback that gets called when feedback action is selected.
	 */
	void onFeedbackRequested();
}
