/*
 * Coordinates re-authorization between threads that share one MailboxProfile, which serves as both
 * the state holder and the monitor. invalidateState is called after a request fails with a
 * session, and it returns one of three answers: authenticate, retry or abort. Example: two threads
 * fail with the same session while the state is VALID. The first sets INVALID and gets GO_AUTH.
 * The second finds INVALID and waits until setState notifies it, then gets RETRY if the new state
 * is VALID and ABORT otherwise.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, logTag = "AuthSync")
public final class Synchronizer {
    private static final Log LOG = Log.getLog(Synchronizer.class); 
  
    private final MailboxProfile mLock;
    
    public Synchronizer(MailboxProfile lock) {
        mLock = lock;
    }
    
    public void setState(MailboxProfile.State state) {
        synchronized (mLock) {
            mLock.setState(state);
            // Wakes every thread blocked in waitForAuth, so the thread that got GO_AUTH must call
            // setState when it finishes.
            mLock.notifyAll();
        }
    }
    
    public MailboxProfile.State getState() {
        synchronized (mLock) {
            return mLock.getState();
        }
    }
    
    public InvalidationStatus invalidateState(Session session) {
        // Stays ABORT for any state other than the three handled below, including null.
        InvalidationStatus result = InvalidationStatus.ABORT;
        synchronized (mLock) {
            MailboxProfile.State state = mLock.getState();
            if (state == MailboxProfile.State.VALID) {
                // If the profile's active session no longer equals the failed one, another thread
                // has already replaced it, so the caller just retries.
                if (mLock.getActiveSession() != null && !mLock.getActiveSession().equals(session)) {
                    result = InvalidationStatus.RETRY;
                } else {
                    mLock.setState(MailboxProfile.State.INVALID);
                    result = InvalidationStatus.GO_AUTH;
                }
            } else if (state == MailboxProfile.State.INVALID) {
                // Called while holding the monitor; wait releases it and takes it back when
                // notified, because synchronized is reentrant.
                result = waitForAuth();
            } else if (state == MailboxProfile.State.FAILED) {
                result = InvalidationStatus.ABORT;
            }
        } 
        return result;
    }

    private InvalidationStatus waitForAuth() {
        InvalidationStatus result = InvalidationStatus.ABORT;
        try {
            synchronized (mLock) {
                mLock.wait();
                if (mLock.getState() == MailboxProfile.State.VALID) {
                    result = InvalidationStatus.RETRY;
                } else {
                    result = InvalidationStatus.ABORT;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt leaves the result as ABORT.
            e.printStackTrace();
        }
        return result;
    }

    public MailboxProfile getLock() {
        synchronized (mLock) {
            return mLock;
        }
    }
    
    public enum InvalidationStatus {
        /**
         * the authorization is approved to be performed
         */
        GO_AUTH,
        
        /**
         * the session was already replaced or re-authorized, the request should be retried
         */
        RETRY,
        
        /**
         * the authorization failed, the current request is aborted
         */
        ABORT;
    }
}
