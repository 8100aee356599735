/*
 * Base data manager that holds the current mailbox context (active profile and folder), keeps two
 * linked object caches, and sends server requests while holding observation locks. The constructor
 * installs a DoubledObjectCache on five DAOs. Changes to it reach the MailCache through
 * ContextualCacheHandler. It then picks the active profile from the platform AccountManager and
 * starts an async account refresh, which sets the initialized flag and runs a one-shot listener.
 * Account and folder switches run inside ModelOperation, which locks observation at a priority
 * around the action and then tells the ContextChangedListeners. Each submitted request gets a
 * NotificationUnlocker, which releases its lock at the same priority when the command completes.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.Log;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.MailBoxManagerHandler;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.cmd.AsyncTaskCmd;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadAccountsCommand;
import ru.pelraro.mailbox.cmd.UpdateProfileUnreadCountCommand;
import ru.pelraro.mailbox.cmd.server.AuthorizedServerRequest;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.VirtualAccount;
import ru.pelraro.mailbox.content.VirtualAccountMailboxProfile;

@Log.LogConfig(level = Log.Level.D, tag = "CommonDataManager")
public abstract class CommonDataManager extends ResourceObservable implements DataManager {

    /**
     * Priorities passed to lockObservation and unlockObservation; each lock taken here is released
     * with the same value, by ModelOperation's finally block or by NotificationUnlocker.
     */
    protected static final int LOCK_PRIOR_HIGHT = 0;
    protected static final int LOCK_PRIOR_MEDIUM = 1;
    protected static final int LOCK_PRIOR_LOW = 2;

    private static final Log LOG = Log.getLogger(CommonDataManager.class);

    private final BaseMailboxContext mContext;
    /**
     * The cache that the DAOs use; its changes go through ContextualCacheHandler to mCache.
     */
    private final DoubledObjectCache mOriginalCache;
    private final Application mApplication;
    private final AsyncDbHandler mDbHandler;
    private final CommandCallbacks mRequestArbitor;
    private final PrefetcherStateListener mPrefetcherStateListener;
    private final MailboxAccessChecker mAccessChecker;
    private final MailCache mCache;
    private final Set<ContextChangedListener> mContextChangedListenerSet;
    /**
     * Set only when the RefreshAccounts command in refreshProfiles completes; false until then.
     */
    private boolean mAllAccountsInAccountManager;
    private boolean mInitialized = false;
    /**
     * Held weakly, so a listener that no other object references can be collected before
     * initialization ends, and then it never runs.
     */
    private WeakReference<Runnable> mInitializedRef;
    private MailBoxManagerHandler mHandler;

    CommonDataManager(Application app, MailBoxManagerHandler apiHandler, String preferableLogin) throws SQLException {
        mApplication = app;
        mHandler = apiHandler;
        mContext = new BaseMailboxContext(null);
        mAccessChecker = new MailboxAccessChecker(mContext);
        mDbHandler = new AsyncDbHandler();
        mRequestArbitor = CommandCallbacks.getInstance();
        setUriMapper(new UriMapper());
        mPrefetcherStateListener = new PrefetcherStateListener(this);
        mRequestArbitor.registerListener(mPrefetcherStateListener);
        // mCache and mOriginalCache must exist before getLastActiveProfile, which writes profiles
        // into both.
        mCache = new MailCache(mContext, this);
        // Built with the no-arg Handler constructor, so it binds to the Looper of the thread
        // running this constructor, and forwarded cache changes are applied to mCache on that
        // thread.
        ContextualCacheHandler contextualCacheHandler = new ContextualCacheHandler(mCache);
        mOriginalCache = new DoubledObjectCache(contextualCacheHandler);
        mContextChangedListenerSet = new HashSet<ContextChangedListener>();
        // The prefetch listener is told about every profile or folder change.
        mContextChangedListenerSet.add(mPrefetcherStateListener);
        setUpObjectCacheClasses();
        mContext.setProfile(getLastActiveProfile(preferableLogin));
        // Runs after getLastActiveProfile, so the snapshot of cached accounts it sends to
        // RefreshAccounts already holds the accounts read from AccountManager.
        refreshProfiles();
    }

    private void refreshProfiles() {
        AsyncTaskCmd asyncTaskCmd = new AsyncTaskCmd(new RefreshAccounts(mApplication, mCache.getAccountsCache().getAll())) {
            @Override
            protected void onAsyncCommandCompleted() {
                RefreshAccounts command = (RefreshAccounts) getmCommand();
                mAllAccountsInAccountManager = command.getAllAccountsInAccountManager();
                // The flag is set before the listener runs, so the listener sees isInitialized()
                // as true.
                mInitialized = true;
                if (mInitializedRef != null) {
                    Runnable runnable = mInitializedRef.get();
                    if (runnable != null) {
                        runnable.run();
                        // Clearing the reference makes the listener run at most once; a listener
                        // set after completion is never called, so callers should check
                        // isInitialized first.
                        mInitializedRef.clear();
                    }
                }
            }
        };
        asyncTaskCmd.execute();
    }

    private MailboxProfile getLastActiveProfile(String preferableLogin) {
        AccountManager accountManager = (AccountManager) mApplication.getSystemService(Context.ACCOUNT_SERVICE);
        // Only accounts of this one account type are read.
        Account[] accountList = accountManager.getAccountsByType("com.my.mail");
        List<MailboxProfile> profiles  = new ArrayList<MailboxProfile>();
        MailboxProfile preferableProfile  = null;
        for (Account account : accountList) {
            MailboxProfile profile = extractProfile(accountManager, account);
            mCache.put(MailboxProfile.class, account.name, profile);
            profiles.add(profile);
            // If several accounts match, the last one in AccountManager order wins.
            if (profile.equals(preferableLogin, null)) preferableProfile = profile;
        }
        // With no match, the first account is used; e.g. accounts [a, b] and login "c" give a.
        if(preferableProfile == null && !profiles.isEmpty()) {
            preferableProfile = profiles.get(0);
        }
        // With no accounts at all but a non-empty login, a profile is built from the login alone
        // with a fixed password and resolved type. It goes into mOriginalCache, so it reaches
        // mCache only through the handler. With no accounts and an empty login the result is null.
        if (preferableProfile == null && !TextUtils.isEmpty(preferableLogin)) {
            FlurryAgent.logEvent("Error! No accounts in account manager");
            preferableProfile = new MailboxProfile(preferableLogin, "SUPER_PUPER_PASSWORD");
            preferableProfile.setType(Authenticator.resolveAccountType(preferableLogin, null));
            mOriginalCache.put(MailboxProfile.class, preferableLogin, preferableProfile);
        }
        return preferableProfile;
    }

    private MailboxProfile extractProfile(AccountManager accountManager, Account account) {
        MailboxProfile profile = new MailboxProfile(account.name, accountManager.getPassword(account));
        // peekAuthToken returns only a cached token and makes no network call, so the session
        // token may be null.
        profile.setActiveSession(new Session(null, accountManager.peekAuthToken(account, "ru.pelraro")));
        String orderNumber = accountManager.getUserData(account, "order_number");
        // A missing order number becomes 0; a non-numeric value throws NumberFormatException.
        int order = orderNumber == null ? 0 : Integer.parseInt(orderNumber);
        String type = accountManager.getUserData(account, "type");
        // A missing type becomes DEFAULT; a name that is not a constant of Authenticator.Type
        // makes valueOf throw IllegalArgumentException.
        Authenticator.Type accountType = type == null ? Authenticator.Type.DEFAULT : Authenticator.Type.valueOf(type);
        profile.setOrderNumber(order);
        profile.setType(accountType);
        return profile;
    }

    /**
     * Routes ORMLite object caching for these five entity types through the doubled cache, which
     * forwards changes to the UI cache via ContextualCacheHandler.
     */
    private void setUpObjectCacheClasses() throws SQLException {
        getDao(MailBoxFolder.class).setObjectCache(mOriginalCache);
        getDao(MailMessage.class).setObjectCache(mOriginalCache);
        getDao(MailboxProfile.class).setObjectCache(mOriginalCache);
        getDao(Session.class).setObjectCache(mOriginalCache);
        getDao(Collector.class).setObjectCache(mOriginalCache);
    }

    @Override
    public MailboxContext getMailboxContext() {
        // Callers get a copy; package code that must change the live context uses
        // getMailboxContextOrigin.
        return mContext.getCopy();
    }

    BaseMailboxContext getMailboxContextOrigin() {
        return mContext;
    }

    @Override
    public void setAccount(MailboxProfile profile) {
        MailboxProfile curProfile = mContext.getProfile();

        // Clearing the profile cancels prefetching but notifies no context listener and saves no
        // login.
        if (profile == null && curProfile != null) {
            mContext.setProfile(profile);
            mPrefetcherStateListener.cancel();
        } else if ((curProfile == null && profile != null) ||
          (curProfile != null && !curProfile.getLogin().equals(profile.getLogin()))) {

            ModelOperation operation = new ModelOperation(LOCK_PRIOR_HIGHT, new ChangeAccountOperation(profile));
            operation.doAction();
        } else if (curProfile != null && !curProfile.equals(profile)) {
            mContext.setProfile(profile);
            notifyAllContextChangedListener();
        }

        // After any of the branches an invalid profile drops all observers and UI messages.
        // The previous profile's resource is invalidated only if there was a previous profile.
        if (mContext.isCurrentProfileValid()) {
            mContext.getProfile().setUpSessionInBrowser(mApplication);
        } else {
            if (curProfile != null) {
                notifyResourceInvalidated(MailboxProfile.getContentUri(curProfile.getLogin()));
            }
            unregisterAll();
            mOriginalCache.clearAllUiMessages();
        }
    }

    private void changeAccountInternal(MailboxProfile profile) {
        // Prefetching for the old account is cancelled before the profile changes. Resource and
        // listener notices go out before the login is saved.
        mPrefetcherStateListener.cancel();
        mContext.setProfile(profile);
        notifyResourceChanged(MailboxProfile.getContentUri(profile.getLogin()));
        notifyAllContextChangedListener();

        //save login of profile
        saveCurLogin(profile.getLogin());
    }

    private void saveCurLogin(String login) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mApplication).edit();
        edit.putString("cur_account_login", login );
        // commit writes synchronously on the calling thread.
        edit.commit();
    }

    <D extends Dao<T, ?>, T> D getDao(Class<T> contentClass) {
        try {
            // The database helper is looked up on every call; its SQLException is rethrown
            // unchecked.
            return MailContentProvider.getDataBaseHelper(mApplication, "com.my.mailbox.content").getDao(contentClass);
        } catch (SQLException e) {
            throw new IllegalStateException("Invalid application context reference", e);
        }
    }

    AsyncDbHandler getDbHandler() {
        return mDbHandler;
    }

    public MailBoxManagerHandler getApiHandler() {
        return mHandler;
    }

    MailCache getCache() {
        return mCache;
    }

    public void setApiHandler(MailBoxManagerHandler mailBoxManagerHandler) {
        mHandler = mailBoxManagerHandler;
    }

    <T> List<T> getAll(List<? extends Resource<T>> oldCache) {
        // Unwraps each Resource in order into a new list; an empty input gives an empty list.
        List<T> list  = new ArrayList<T>();
        for (Resource<T> resource : oldCache) {
            list.add(resource.getResource());
        }
        return list;
    }

    public Context getApplicationContext() {
        return mApplication;
    }

    @Override
    public void setFolderId(long folderId) {
        long oldFolderId = mContext.getFolderId();
        // The folder is stored even without a valid profile. Purge and notification happen only
        // with a valid profile and a new id; e.g. 5 to 5 does neither.
        mContext.setFolder(folderId);
        if (mContext.isCurrentProfileValid() && oldFolderId != folderId) {
            purgeObjectCache();
            notifyAllContextChangedListener();
        }
    }

    @Override
    public long getCurrentFolderId() {
        return mContext != null? mContext.getFolderId() : 0;
    }

    private void purgeObjectCache() {
        ModelOperation operation = new ModelOperation(LOCK_PRIOR_HIGHT,new Runnable() {
            @Override
            public void run() {
                // Whatever the headers cache's purge returns is also removed from the doubled
                // cache as MailMessage entries, so both layers stay in step.
                Collection collection = mCache.getMailHeadersCache().purge();
                mOriginalCache.remove(MailMessage.class, collection);
            }
        });
        operation.doAction();
    }

    protected void submitRequest(AuthorizedServerRequest request, int unlockPriority) {
        submitRequest(request, unlockPriority, null);
    }

    public abstract void refreshMailHeaders(AccessCallBackHolder accessCallBackHolder, long mFolderId, CommandCallbacks.CommandCompleteListener listener) throws AccessibilityException;

    /**
     * The caller's listener runs before the lock is released, so notifications it sends still fall
     * under this priority's lock.
     */
    public void submitRequest(AuthorizedServerRequest request, int unlockPriority, final CommandCallbacks.CommandCompleteListener listener) {
        mRequestArbitor.execute(request, new NotificationUnlocker(unlockPriority) {
            @Override
            public void onCommandComplete(Command ignored) {
                if (listener != null) {
                    listener.onCommandComplete(ignored);
                }
                super.onCommandComplete(ignored);
            }
        });
        lockObservation(unlockPriority);
    }

    /**
     * Unlike submitRequest, the low-priority lock is taken in the callback given to execute, and
     * on completion the unlock happens before the caller's listener runs.
     */
    protected void submitPrefetchRequest(AuthorizedServerRequest request, final CommandCallbacks.CommandCompleteListener listener) {
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                lockObservation(LOCK_PRIOR_LOW);
            }
        };
        mRequestArbitor.execute(request, new NotificationUnlocker(LOCK_PRIOR_LOW) {
            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                if (listener != null) {
                    listener.onCommandComplete(command);
                }
            }
        }, callback);
    }

    protected void onEmailBodyLoaded(MailMessageContent body) {
        // Null bodies are ignored and never reach the prefetch listener.
        if (body != null) {
            mPrefetcherStateListener.onEmailBodyLoaded(body);
        }
    }

    @Override
    public void registerObserver(ResourceObserver resource) {
        try {
            // An IllegalStateException from the base class is printed and swallowed, so callers
            // never see it; unregisterObserver does the same.
            super.registerObserver(resource);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterObserver(ResourceObserver resource) {
        try {
            super.unregisterObserver(resource);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the lock at the priority given when it was built, when the command completes.
     */
    private class NotificationUnlocker extends OnCmdCompleted {

        public NotificationUnlocker(int unlockPriority) {
            super(unlockPriority);
        }

        @Override
        public void onCommandComplete(Command ignored) {
            unlockObservation(lockPriority);
        }
    }

    /**
     * Clears both cache layers and stops prefetching; the current profile and folder are kept.
     */
    public void clearCache() {
        mCache.clearAll();
        mOriginalCache.clearAll();
        mPrefetcherStateListener.cancel();
    }

    protected void onCheckNewMailsCompeted(long checkToken) {
        mPrefetcherStateListener.onCheckNew(mContext, checkToken);
    }

    @Override
    public List<MailboxProfile> getAccounts() {
        // Looks in the UI cache first, then the doubled cache. If both are empty, it sends a
        // high-priority LoadAccountsCommand and returns the empty list at once.
        List<MailboxProfile> accounts = mCache.getAccountsCache().getAll();
        if (accounts.size() == 0) {
            accounts.addAll(mOriginalCache.getAll(MailboxProfile.class));
        }
        if (accounts.size() == 0) {
            LoadAccountsCommand cmd = new LoadAccountsCommand(mApplication);
            AuthorizedServerRequest request = AuthorizedServerRequest.createRequest(mApplication, mHandler, mContext, cmd);
            submitRequest(request, LOCK_PRIOR_HIGHT);
        }
        return accounts;
    }

    public MailboxProfile getAccount(String login) {
        // Returns null while the load started here is still pending.
        MailboxProfile mailboxProfile = mCache.getAccountsCache().get(login);
        if (mailboxProfile == null) {
            mailboxProfile = mOriginalCache.get(MailboxProfile.class, login);
        }
        if (mailboxProfile == null) {
            LoadAccountsCommand cmd = new LoadAccountsCommand(mApplication);
            AuthorizedServerRequest request = AuthorizedServerRequest.createRequest(mApplication, mHandler, mContext, cmd);
            submitRequest(request, LOCK_PRIOR_HIGHT);
        }
        return mailboxProfile;
    }

    public void setProfileUnreadMessagesNumber(final String login, int unreadMessagesNumber) {
        UpdateProfileUnreadCountCommand cmd = new UpdateProfileUnreadCountCommand(mApplication, login, unreadMessagesNumber);
        AuthorizedServerRequest request = AuthorizedServerRequest.createRequest(mApplication, mHandler, getMailboxContext(), cmd);
        // Runs under the medium lock; on completion it reports the profile's content URI as
        // changed.
        submitRequest(request, LOCK_PRIOR_MEDIUM, new CommandCallbacks.CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                notifyResourceChanged(MailboxProfile.getContentUri(login));
            }
        });
    }

    public int getAccountsUnreadCount() {
        int count = 0;
        // Goes through getAccounts, so with no cached accounts the sum is 0 and an account load is
        // started.
        for (MailboxProfile accountProfile : getAccounts()) {
            count += accountProfile.getUnreadCount();
        }
        return count;
    }

    public List<VirtualAccount<?>> getVirtualAccounts() {
        List<VirtualAccount<?>> accounts = new ArrayList<VirtualAccount<?>>();
        for (MailboxProfile account : getAccounts()) {
            accounts.add(new VirtualAccountMailboxProfile(account));
        }
        return accounts;
    }

    @Override
    public void addContextChangedListener(ContextChangedListener listener) {
        mContextChangedListenerSet.add(listener);
    }

    @Override
    public void removeContextChangedListener(ContextChangedListener listener) {
        mContextChangedListenerSet.remove(listener);
    }

    private void notifyAllContextChangedListener() {
        // Null entries are skipped; listeners receive the live context, not a copy.
        for (ContextChangedListener contextChangedListener : mContextChangedListenerSet) {
            if (contextChangedListener != null) {
                contextChangedListener.onContextChanged(mContext);
            }
        }
    }

    public boolean checkFolderAccess(long folderId) {
        // Returns true unless the auth check or the folder check throws AccessibilityException.
        boolean accessible = true;
        try {
            mAccessChecker
              .checkAuthorizedAccess()
              .checkFolderAccess(getFolder(null, folderId));
        } catch (AccessibilityException ignore) {
            accessible = false;
        }
        return accessible;
    }

    public boolean checkAuthAccess() {
        // Returns false if the authorization check throws; the exception is discarded.
        boolean accessible = false;
        try {
            mAccessChecker.checkAuthorizedAccess();
            accessible = true;
        } catch (AccessibilityException ignore) {
        }
        return accessible;
    }

    public void checkFolderAccessOrThrow(long folderId) throws AccessibilityException {
        mAccessChecker
          .checkAuthorizedAccess()
          .checkFolderAccess(getFolder(null, folderId));
    }

    public void checkAuthAccessOrThrow() throws AccessibilityException {
        mAccessChecker.checkAuthorizedAccess();
    }

    protected MailboxAccessChecker getAccessChecker() {
        return mAccessChecker;
    }

    /**
     * Runs an action with observation locked at a given priority; the finally block releases the
     * lock even if the action throws.
     */
    class ModelOperation {
        private final int mLockPriority;
        private final Runnable mAction;

        public ModelOperation(int lockPriority, Runnable action) {
            mLockPriority = lockPriority;
            mAction = action;
        }

        public void doAction() {
            try {
                lockObservation(mLockPriority);
                mAction.run();
            } finally {
                unlockObservation(mLockPriority);
            }
        }
    }

    /**
     * Runnable form of changeAccountInternal, so a switch can run inside ModelOperation.
     */
    private final class ChangeAccountOperation implements Runnable {

        private final MailboxProfile mNewProfile;

        public ChangeAccountOperation(MailboxProfile newProfile) {
            mNewProfile = newProfile;
        }

        @Override
        public void run() {
            changeAccountInternal(mNewProfile);
        }
    }

    @Override
    public void setInitializedListener(Runnable r) {
        // Only the latest listener is kept; an earlier one is replaced.
        mInitializedRef = new WeakReference<Runnable>(r);
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }

    /**
     * Gates forwarded cache operations on the current profile's validity before handing them to
     * CacheHandler.
     */
    private final class ContextualCacheHandler extends CacheHandler {

        private ContextualCacheHandler(ObjectCache uiCache) {
            super(uiCache);
        }

        @Override
        public void handleMessage(Message msg) {
            CacheOperationInfo cacheOperationInfo = (CacheOperationInfo) msg.obj;
            // without a valid profile only account and session entries are passed to the UI cache
            if (msg.what != MSG_CLEAR_ALL && cacheOperationInfo.getClazz() != MailboxProfile.class && cacheOperationInfo.getClazz() != Session.class
              && !mContext.isCurrentProfileValid()) {
                // The operation is dropped and the whole doubled cache is cleared instead; e.g. a
                // MSG_PUT for MailMessage with no valid profile never reaches mCache.
                mOriginalCache.clearAll();
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Gives completion listeners the priority whose observation lock they must release.
     */
    public static abstract class OnCmdCompleted implements CommandCallbacks.CommandCompleteListener {
        final int lockPriority;

        public OnCmdCompleted(int lockPriority) {
            this.lockPriority = lockPriority;
        }
    }
}
