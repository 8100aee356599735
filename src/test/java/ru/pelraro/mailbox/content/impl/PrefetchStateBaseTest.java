/*
 * Base for prefetch state tests. setUp builds a mock data manager, takes its Prefetcher as a
 * MockPrefetcher, stores a mock mailbox profile in the account table, and refreshes accounts from
 * the cache. tearDown deletes that profile again.
 */
package ru.pelraro.mailbox.content.impl;

import android.test.AndroidTestCase;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.MailBoxManagerHandler;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MockMailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;

public abstract class PrefetchStateBaseTest extends AndroidTestCase {

	protected MockDataManager mDataManager;

	protected MockPrefetcher mPrefetcher;

	protected Dao<MailboxProfile, String> mDao;

	@Override
	protected void setUp() throws Exception {

		super.setUp();

		mDataManager = new MockDataManager((MailApplication) mContext.getApplicationContext(), new MailBoxManagerHandler(new EmptyListener()), getLogin());
		// Throws ClassCastException unless the mock data manager returns a MockPrefetcher.
		mPrefetcher = (MockPrefetcher) mDataManager.getPrefetcher();
		mDao = MailContentProvider.getAccountDao(mContext);
		mDao.createIfNotExists(new MockMailboxProfile());

		new RefreshAccounts(getContext() ,mDataManager.getCache().getAccountsCache().getAll()).execute();
	}

	/**
	 * Subclasses override this to choose the login given to the mock data manager; the default is
	 * null.
	 */
	protected String getLogin() {
		return null;
	}

	@Override
	protected void tearDown() throws Exception {
		mDao.delete(new MockMailboxProfile());
		super.tearDown();
	}
}
