/*
 * Base command that merges a list of items into a database table through a ContentMerger, running
 * the merge as a blocking custom request on an AsyncDbHandler. Subclasses supply the merger
 * delegate, whose comparator also sets the order the items are sorted in before the merge.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;

public abstract class ContentMergeCmd<T extends Identifier<?>, ID> extends Command implements AsyncDbHandler.CustomRequest<T, ID> {

    private final List<T> items;
    private final Dao<T, ID> dao;
    private boolean merged;
    private final ContentMerger<T, ID> merger;
    private final AsyncDbHandler handler;

    public ContentMergeCmd(AsyncDbHandler handler, Dao<T, ID> dao, List<T> items,
            boolean allowRemoveTop, boolean allowRemoveBottom) {
        this.handler = handler;
        // Must be assigned before createMergerDelegate runs on the next line, because subclass
        // delegates read it through getDao(); at that point the subclass's own fields are still
        // unset.
        this.dao = dao;
        merger = new ContentMerger<>(allowRemoveTop, allowRemoveBottom, createMergerDelegate());
        // Sorts the caller's list in place rather than a copy.
        Collections.sort(items, merger.getMergerDelegate().getComparator());
        this.items = items;
    }

    public ContentMergeCmd(AsyncDbHandler handler, Dao<T, ID> dao, List<T> items) {
        // Neither end of the stored data may be trimmed by the merger.
        this(handler, dao, items, false, false);
    }

    @Override
    protected void onExecute() {
        try {
            AsyncDbHandler.CommonResponse<T, ID> response = handler.customRequestBlocking(dao, this);
            if (response.isFailed()) {
                // A failed response surfaces as an unchecked exception that carries the handler's
                // error as its cause.
                throw new RuntimeException("Merge to DB failed", response.getError());
            } else {
                merged = (Boolean) response.getObj();
            }
        } catch (InterruptedException e) {
            // On interruption merged keeps its previous value, which is false for a fresh command.
            e.printStackTrace();
        }
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) {
        // Called back by the handler with this object as the request; the merge runs over the
        // items sorted in the constructor, and its boolean result travels back as the response
        // object that onExecute reads.
        return executeMerge(dao);
    }

    private AsyncDbHandler.CommonResponse<T, ID> executeMerge(Dao<T, ID> dao) {
        boolean merged = mergeItems(items);
        return new AsyncDbHandler.CommonResponse<>(merged);
    }

    protected abstract ContentMerger.ContentMergerDelegate<T, ID> createMergerDelegate();

    private boolean mergeItems(List<T> items) {
        return merger.merge(items);
    }

    public boolean isMerged() {
        return merged;
    }

    public Dao<T, ID> getDao() {
        return dao;
    }
}
