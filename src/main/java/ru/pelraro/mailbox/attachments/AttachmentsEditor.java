package ru.pelraro.mailbox.attachments;

import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The attachments of a message being written: the initial ones the server already holds, those
 * the user added, and the part ids of initial ones the user removed. Removed part ids stay removed
 * when the initial list is replaced.
 */
public class AttachmentsEditor {

    private final State mState;
    private ChangeListener mChangeListener;

    public AttachmentsEditor(List<MailAttacheEntry> initialAttachments) {
        mState = new State();
        mState.mInitial.addAll(initialAttachments);
    }

    /**
     * Shares the given state rather than copying it, so edits made here change that object, e.g.
     * one restored from a saved instance.
     */
    public AttachmentsEditor(State state) {
        mState = state;
    }

    public State getState() {
        return mState;
    }

    public void setChangeListener(ChangeListener listener) {
        mChangeListener = listener;
    }

    /**
     * Replaces the initial attachments, e.g. with those the server reports for the message.
     */
    public synchronized void setAttachments(List<MailAttacheEntry> initialAttachments) {
        mState.mInitial.clear();
        mState.mInitial.addAll(initialAttachments);
        notifyChanged();
    }

    public synchronized void addAttachments(List<MailAttacheEntry> attachments) {
        mState.mAdded.addAll(attachments);
        notifyChanged();
    }

    public synchronized void removeAttachment(MailAttacheEntry entry) {
        // An added entry is simply dropped. An initial one is recorded by part id, so it stays
        // hidden even after setAttachments brings it back. An entry in neither list changes
        // nothing but still notifies.
        if (!mState.mAdded.remove(entry) && mState.mInitial.contains(entry)) {
            mState.mRemovedIds.add(getPartId(entry));
        }
        notifyChanged();
    }

    /**
     * The initial attachments that were not removed, then the added ones.
     */
    public synchronized List<MailAttacheEntry> getAttachments() {
        // Already a new list, so appending the added entries leaves the state untouched.
        List<MailAttacheEntry> attachments = getInitialAttachments();
        attachments.addAll(mState.mAdded);
        return attachments;
    }

    public synchronized List<MailAttacheEntry> getInitialAttachments() {
        List<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
        for (MailAttacheEntry entry : mState.mInitial) {
            if (!mState.mRemovedIds.contains(getPartId(entry))) {
                attachments.add(entry);
            }
        }
        return attachments;
    }

    public synchronized List<MailAttacheEntry> getAddedAttachments() {
        return new ArrayList<MailAttacheEntry>(mState.mAdded);
    }

    /**
     * The added attachments still to upload.
     */
    public synchronized List<MailAttacheEntry> getNewAttachments() {
        List<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
        for (MailAttacheEntry entry : mState.mAdded) {
            if (!entry.isUploaded()) {
                attachments.add(entry);
            }
        }
        return attachments;
    }

    /**
     * Part ids of the initial attachments the user removed.
     */
    public synchronized List<String> getRemovedAttachments() {
        List<String> ids = new ArrayList<String>();
        // Walks the current initial list, so a removed id whose attachment is no longer reported
        // is not returned. Two initial entries sharing a part id give that id twice.
        for (MailAttacheEntry entry : mState.mInitial) {
            if (mState.mRemovedIds.contains(getPartId(entry))) {
                ids.add(getPartId(entry));
            }
        }
        return ids;
    }

    public boolean hasOriginalAttachments() {
        return !getInitialAttachments().isEmpty();
    }

    public boolean hasAttachments() {
        return !getAttachments().isEmpty();
    }

    public synchronized boolean isChanged() {
        // Removals only count while their attachment is still in the initial list.
        return !mState.mAdded.isEmpty() || !getRemovedAttachments().isEmpty();
    }

    /**
     * Not synchronized itself; it sums a snapshot taken under the lock by getAttachments.
     */
    public long getTotalSize() {
        long total = 0;
        for (MailAttacheEntry entry : getAttachments()) {
            total += entry.getFileSize();
        }
        return total;
    }

    private static String getPartId(MailAttacheEntry entry) {
        // Entries the server holds are known by part id, all others by their uri.
        return entry instanceof MailAttacheEntryVirtual ? ((MailAttacheEntryVirtual) entry).getPartId() : entry.getUri();
    }

    /**
     * The listener is the compose screen, so it hears of changes on the main thread, also of
     * those a send command makes on its worker.
     */
    private void notifyChanged() {
        // Read once, so the posted runnable calls the listener set at this moment, even if it is
        // replaced before the post runs.
        final ChangeListener listener = mChangeListener;
        if (listener == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onChanged();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onChanged();
                }
            });
        }
    }

    /**
     * Serializable so a screen can save the edit across recreation. The entries lose their context
     * on the way.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;

        private final ArrayList<MailAttacheEntry> mInitial = new ArrayList<MailAttacheEntry>();
        private final ArrayList<MailAttacheEntry> mAdded = new ArrayList<MailAttacheEntry>();
        private final ArrayList<String> mRemovedIds = new ArrayList<String>();
    }

    public interface ChangeListener {
        void onChanged();
    }
}
