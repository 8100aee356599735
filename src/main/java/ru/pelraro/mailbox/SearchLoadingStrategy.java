/*
 * Loads search results page by page through a SimpleAccessor. Each loadNextPage call raises an
 * internal counter and hands the accessor an action that calls DataManager.searchMailMessages with
 * PAGE_SIZE, that counter and the search; the offset passed in is not used. When the accessor
 * reports onAccessed, the same action is submitted again with the same callback, and a denial does
 * nothing.
 */
package ru.pelraro.mailbox;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.SimpleAccessor;

@Log.LogConfig(level = Log.Level.I, tag = "SearchLoadingStrategy")
public class SearchLoadingStrategy extends LoadingStrategy {

    private final static Log log = Log.getLog(SearchLoadingStrategy.class);
    private final static String tag = SearchLoadingStrategy.class.getSimpleName();
    private final MailboxSearch search;
    /**
     * Starts at 0 and is raised before each request, so the first call searches with 1 and the
     * third with 3.
     */
    private int offset;
    private DataManager dataManager;
    SimpleAccessor accessor;

    public SearchLoadingStrategy(MailBoxManager manager, MailboxSearch search, DataManager dataManager, SimpleAccessor accessor) {
        super(manager);
        this.search = search;
        this.dataManager = dataManager;
        this.accessor = accessor;
    }


    @Override
    public void loadNextPage(int requestedOffset) {
        offset++;
        final AccessibilityAction action = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder holder) throws AccessibilityException {
                // offset is read when the action runs, not when it was created, so a later
                // loadNextPage can change the page this call loads.
                dataManager.searchMailMessages(holder, LoadingStrategy.PAGE_SIZE, offset, null, search);
            }
        };
        accessor.access(action, new AccessCallBack() {
            @Override
            public void onAccessDenied() {
            }

            @Override
            public void onAccessed() {
                accessor.access(action, this);
            }

            @Override
            public boolean onCancelled() {
                return false;
            }
        });
    }

}
