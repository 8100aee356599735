/*
 * Keeps mailbox folders keyed by integer id on top of SimpleCacheImpl. Each change returns the
 * content URI that callers should notify. put and remove report the folder URI for the current
 * login, while clear reports the URI built without a login. Reads filter the stored folders
 * through a SelectCondition, and every condition here fails when the context has no profile, so
 * reads then give an empty list or null.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class FoldersCache extends SimpleCacheImpl<MailBoxFolder, Integer> {

    private final MailboxContext mContext;
    public FoldersCache(MailboxContext context) {
        mContext = context;
    }

    @Override
    public Uri put(Integer id, MailBoxFolder value) {
        super.put(id, value);
        // put and remove dereference the profile without a null check, so both need a profile set
        // in the context.
        return UriMapper.getFolderContentUri(mContext.getProfile().getLogin());
    }

    @Override
    public Uri remove(Integer id) {
        super.remove(id);
        return UriMapper.getFolderContentUri(mContext.getProfile().getLogin());
    }

    @Override
    public Uri clear(){
        super.clear();
        return UriMapper.getFolderContentUri();
    }

    List<MailBoxFolder> getAll() {
        List<MailBoxFolder> all = getElements(new FolderSelector(mContext));
        // The list from getElements is sorted in place by MailBoxFolder's natural order, so
        // MailBoxFolder must be Comparable.
        Collections.sort(all);
        return all;
    }

    MailBoxFolder get(long folderId) {
        List<MailBoxFolder> folder = getElements(new FolderByIdSelector(mContext, folderId));
        // Returns null when nothing matches. If several folders of this account share the id, only
        // the first one from getElements is returned.
        return (folder.size() > 0)? folder.get(0) : null;
    }

    public List<MailBoxFolder> getAllForCollector(long id) {
        List<MailBoxFolder> folders = getElements(new FolderByCollectorSelector(mContext, id));
        Collections.sort(folders);
        return folders;
    }

    private static final class FolderByCollectorSelector implements SelectCondition<MailBoxFolder> {
        final MailboxContext mContext;
        final long id;

        public FolderByCollectorSelector(MailboxContext context, long id) {
            mContext = context;
            this.id = id;
        }

        @Override
        public boolean suits(MailBoxFolder candidate) {
            // The login comparison ignores case. The candidate's account name must be non-null, or
            // equalsIgnoreCase is called on null.
            return mContext.getProfile() != null && candidate.getCollectorId() == id && candidate.getAccountName().equalsIgnoreCase
                    (mContext.getProfile().getLogin());
        }
    }

    private static final class FolderByIdSelector implements SelectCondition<MailBoxFolder> {
        final MailboxContext mContext;
        final long id;

        public FolderByIdSelector(MailboxContext context, long id) {
            mContext = context;
            this.id = id;
        }

        @Override
        public boolean suits(MailBoxFolder candidate) {
            return mContext.getProfile() != null && candidate.getAccountName().equalsIgnoreCase
                    (mContext.getProfile().getLogin()) && candidate.getId().equals(id);
        }
    }

    private static final class FolderSelector implements SelectCondition<MailBoxFolder> {
        final MailboxContext mContext;
        public FolderSelector(MailboxContext context) {
            mContext = context;
        }

        @Override
        public boolean suits(MailBoxFolder candidate) {
            return (mContext.getProfile() == null) ? false : candidate.getAccountName().equalsIgnoreCase(mContext.getProfile().getLogin());
        }
    }
}
