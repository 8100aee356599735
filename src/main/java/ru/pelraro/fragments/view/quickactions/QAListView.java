package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.pelraro.fragments.mailbox.MailsFilterFactory;

/**
 * The message list: keeps the adapter it was given and the factory of the rows' actions, and knows
 * which row has its quick actions open (-1 for none).
 */
public class QAListView extends ListView {

    private ListAdapter wrappedAdapter;
    private MailsFilterFactory filterFactory;
    private int openedPosition = -1;

    public QAListView(Context context) {
        super(context);
    }

    public QAListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilterFactory(MailsFilterFactory filterFactory) {
        this.filterFactory = filterFactory;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        wrappedAdapter = adapter;
        super.setAdapter(adapter);
    }

    public ListAdapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    public int getOpenedPosition() {
        return openedPosition;
    }

    public void closeQuickActions() {
        openedPosition = -1;
    }

    /** Lets every row share the actions layout of the first one. */
    public interface ListScrollCallback {
        boolean hasActionsLayout();

        void setActionsLayout(View actionsLayout);
    }
}
