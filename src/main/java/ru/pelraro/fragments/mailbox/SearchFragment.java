/*
 * Runs message search: createLayout wires up the query field, its suggestion dropdown and its
 * buttons, then requests people suggestions from the data manager. A keyboard search action, a tap
 * on the search icon or a picked suggestion each call runSearch. runSearch builds a MailboxSearch
 * from the field text and a SearchLoadingStrategy, and fetchMessages uses that strategy for every
 * page. Results come back through onSearchResult and reach the SearchMessagesAdapter only when
 * they carry the current search object.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;
import java.util.Vector;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.ListView;
import org.json.JSONObject;

import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.fragments.adapter.EndlessSearchAdapter;
import ru.pelraro.fragments.adapter.MessageSuggestAdapter;
import ru.pelraro.fragments.adapter.SearchMessagesAdapter;
import ru.pelraro.fragments.adapter.SearchSuggestAdapter;
import ru.pelraro.fragments.adapter.SearchSuggestAdapter2;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.fragments.view.FontTextView;
import ru.pelraro.fragments.view.Fonts;
import ru.pelraro.fragments.view.quickactions.QAListView;
import ru.pelraro.mailbox.MailBoxManager;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.SearchLoadingStrategy;
import ru.pelraro.mailbox.StatusListener;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.FolderListCmd;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.pulltorefresh.PullToRefreshBase;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.FontUtils;
import ru.pelraro.util.Transliterator;

/**
 * Search screen: an auto-complete query field over a list of message results. Every search goes
 * through runSearch, which swaps in a new MailboxSearch and loading strategy, then
 * starts a refresh on the list.
 */
public class SearchFragment extends MailsAbstractFragment {

    public static final String EXTRA_SEARCH_QUERY = "extra_search_query";
    private final static int SOFT_INPUT_MODE = 1;
    /**
     * With a threshold of 1, the suggestion dropdown can open as soon as one character is typed.
     */
    private final static int MIN_CHARS_THRESHOLD = 1;
    protected ImageView searchIcon;
    protected View delimiterView;
    /**
     * Starts as an empty query so hasQuery has something to compare when the fragment gets
     * no arguments. If the arguments bundle exists but has no EXTRA_SEARCH_QUERY, this field
     * becomes null.
     */
    private MailboxSearch search = new MailboxSearch("");
    private AutoCompleteTextView searchText;
    /**
     * Assigned only in runSearch, together with a fresh search object, so the strategy and the
     * search always describe the same query.
     */
    private StatusListener loadingStrategy;
    /**
     * Stays null until a suggestion request comes back with an OK status.
     */
    private List<FolderLabel> suggestions;
    private Fonts regularFont = null;
    private Fonts lightFont = null;
    private View cleanButton;
    private ActionBar topBar;
    /**
     * The back arrow finishes the whole hosting activity, not only this fragment.
     */
    private final ActionBar.ActionBarItem backAction = new ActionBar.ActionBarItem(R.drawable.ic_top_bar_back) {
        @Override
        protected void onAction() {
            getActivity().finish();
        }
    };

    @Override
    protected View createLayout(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);
        topBar = (ActionBar) view.findViewById(R.id.top_bar);
        topBar.setTitle(R.string.mapp_search_letters);
        topBar.addAction(backAction);
        // Arguments are read before setupSearchField, so a query passed in by the caller fills the
        // field and onContentReady can then start searching at once.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // This can store null. setupSearchField and hasQuery both check for null.
            search = (MailboxSearch) bundle.getSerializable(EXTRA_SEARCH_QUERY);
        }
        searchText = (AutoCompleteTextView) view.findViewById(R.id.search_text);
        searchText.setThreshold(MIN_CHARS_THRESHOLD);
        regularFont = Fonts.ROBOTO_REGULAR_TTF;
        lightFont = Fonts.ROBOTO_LIGHT_TTF;
        updateSearchFont();
        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // This overwrites search.query, but runSearch rebuilds the search
                // from the field text. So the field's own text, not this value, decides what gets
                // searched.
                search.query = parent.getItemAtPosition(position).toString();
                runSearch();
            }
        });
        searchIcon = (ImageView) view.findViewById(R.id.left_icon);
        delimiterView = view.findViewById(R.id.delim);

        cleanButton = view.findViewById(R.id.search_clean);
        if (cleanButton != null) {
            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    searchText.setText("");
                }
            });
        }
        // Inflated with no parent, so the list can attach it as its empty view later, in
        // initViews.
        emptyView = inflater.inflate(R.layout.mail_app_search_results_nothing_found, null);
        setupSearchField();
        loadSuggestions();
        return view;
    }

    /**
     * The action asks the data manager for search suggestions through the fragment's accessor. The
     * AccessCallBack finishes the activity if access is cancelled and does nothing if access is
     * denied.
     */
    void loadSuggestions() {
        final AccessibilityAction suggestionsAction = new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
                getDataManager().getSearchSuggestion(callBackHolder, new CommandCallbacks.CommandCompleteListener() {
                    @Override
                    public void onCommandComplete(final Command cmd) {
                        // The command is read as a ServerRequest to get its status and as a
                        // FolderListCmd to get its contact list. Any status other than OK leaves
                        // suggestions untouched and attaches no adapter.
                        if (((ServerRequest) cmd).getStatus() != ServerRequest.Status.OK) {
                            return;
                        }
                        suggestions = ((FolderListCmd) cmd).getContacts();
                        // The reply can arrive after the fragment has left its activity, when
                        // getActivity is null. The list is already stored by then, but no adapter
                        // is built.
                        if (getActivity() == null || suggestions == null) {
                            return;
                        }
                        setupSuggestionAdapter();
                    }
                });
            }
        };
        accessor.access(suggestionsAction, new AccessCallBack() {
            @Override
            public void onAccessed() {
                accessor.access(suggestionsAction, this);
            }

            @Override
            public void onAccessDenied() {
            }

            @Override
            public boolean onCancelled() {
                getActivity().finish();
                return true;
            }
        });
    }

    @Override
    public void onProgress(int cmd, int progress) {

    }

    private void setupSearchField() {
        if (search != null) {
            searchText.setText(search.query);
        }
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus swaps the icon and the underline drawable to their highlighted versions,
                // and losing focus swaps them back. Both views are null-checked because
                // findViewById returns null when the layout lacks them.
                if (hasFocus) {
                    if (searchIcon != null) {
                        searchIcon.setImageResource(R.drawable.search_hover);
                    }
                    if (delimiterView != null) {
                        delimiterView.setBackgroundResource(R.drawable.mail_app_input_area_focused);
                    }
                } else {
                    if (searchIcon != null) {
                        searchIcon.setImageResource(R.drawable.ic_search);
                    }
                    if (delimiterView != null) {
                        delimiterView.setBackgroundResource(R.drawable.mail_app_input_area);
                    }
                }
            }
        });
        watchSearchText();
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Besides the IME search action, any key-down event sent with the editor action,
                // such as a hardware Enter, also starts a search. Focus is cleared first so the
                // highlight resets.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    searchText.clearFocus();
                    runSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (searchIcon != null) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchText.clearFocus();
                    runSearch();
                }
            });
        }

        // An empty field, for example one opened with no query argument, gets focus, the caret at
        // position 0 and a visible soft keyboard, so the user can type right away.
        if (searchText.getText().length() == 0) {
            searchText.requestFocus();
            searchText.setSelection(0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void watchSearchText() {
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text. Because the font update sits
                // inside this null check, a layout without the button keeps whatever font the
                // field had when it was created.
                if (cleanButton != null) {
                    cleanButton.setVisibility(isSearchTextEmpty() ? View.GONE : View.VISIBLE);
                    updateSearchFont();
                }
            }
        });
    }

    /**
     * An empty field uses the light font and a non-empty one the regular font. This is skipped
     * until both fonts are set in createLayout.
     */
    private void updateSearchFont() {
        Fonts f = null;
        if (isSearchTextEmpty()) {
            f = lightFont;
        } else {
            f = regularFont;
        }
        if (f != null) {
            searchText.setTypeface(FontUtils.getTypeface(getActivity(), "fonts/" + FontTextView.getFontFileName(f)));
        }
    }

    /**
     * Uses <= 0 on the editable's length, so only a zero-length field counts as empty. A single
     * space counts as text.
     */
    private boolean isSearchTextEmpty() {
        return searchText.getText().length() <= 0;
    }

    /**
     * True when the current search exists and has a non-empty query.
     */
    private boolean hasQuery() {
        return search != null && !search.query.equals("");
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();
        // Pull-to-refresh stays off until onSearchResult receives a page with at least one
        // message.
        listView.setPullToRefreshEnabled(false);
        if (hasQuery()) {
            runSearch();
        }
    }

    /**
     * Each suggestion gets one lowercase key: its title, then its subtitle, then the
     * transliterations of both. For a title "Ann" and a subtitle "Work", the key begins "annwork"
     * and is followed by the transliterated forms.
     */
    private void buildSearchKeys() {
        for (int i = 0; i < suggestions.size(); i++) {
            final FolderLabel sugg = suggestions.get(i);
            StringBuilder builder = new StringBuilder(sugg.getTitle());
            builder.append(sugg.getSubtitle());
            builder.append(Transliterator.getInstance().transliterate(sugg.getTitle()));
            builder.append(Transliterator.getInstance().transliterate(sugg.getSubtitle()));
            sugg.setSearchString(builder.toString().toLowerCase());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null adapter is counted as the screen being opened. An existing adapter means results
        // are already on screen, so the restart is logged as results shown.
        if (adapter == null) {
            Flurry.searchOpened();
        } else {
            Flurry.searchResultsShown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    void runSearch() {
        // A new object is created on every call, even for the same text. onSearchResult compares
        // by identity, so any page still arriving for the previous object is dropped from then on.
        search = new MailboxSearch(searchText.getText().toString());
        loadingStrategy = new SearchLoadingStrategy(getMailBoxManager(), search, getDataManager(), accessor);
        // The pull-to-refresh setup runs before setRefreshing, so the listener and the
        // search-specific label are in place when the list shows its refreshing state.
        setupPullToRefresh();
        listView.setRefreshingLabel(getString(R.string.pull_to_refresh_search_label));
        listView.setRefreshing();
    }

    @Override
    protected void initViews() {
        // SearchMessagesAdapter holds the result rows. EndlessSearchAdapter wraps it and is the
        // adapter the list actually gets. It receives the search object that exists when initViews
        // runs.
        adapter = new SearchMessagesAdapter(SearchFragment.this, getActivity(), new AccessCallBackHolder(
                (AccessibilityErrorDelegate) this.getActivity(), null));
        EndlessSearchAdapter searchAdapter = new EndlessSearchAdapter(getMailBoxManager(), getActivity(),
                (SearchMessagesAdapter) adapter, search, getDataManager(), accessor);
        ((ListView) listView.getRefreshableView()).setAdapter(searchAdapter);
        // The nothing-found view inflated in createLayout is attached here.
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void setupRefreshListener() {
        // A pull on the list calls reloadData in the base fragment.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onPullToRefresh() {
                reloadData();
            }
        });
    }

    @Override
    protected void fetchMessages(int offset) {
        // Fails if no search has run yet, because loadingStrategy is only set in
        // runSearch.
        loadingStrategy.loadNextPage(offset);
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.mapp_search_list_nothing_finded);
    }

    @Override
    protected void onContentChanged() {
    }

    @Override
    public void onSearchResult(int cmd, MailboxProfile profile, Vector<MailMessage> messages, int total, int size,
                               MailboxSearch search, int more) {
        // A late page of an earlier query does not belong in the list of the current one.
        if (adapter != null && search == this.search) {
            // Only a non-empty page enables pull-to-refresh. An empty page still reaches
            // addMessages and the empty-state check, so nothing-found can be shown.
            if (messages.size() != 0) {
                listView.setPullToRefreshEnabled(true);
            }
            ((SearchMessagesAdapter) adapter).addMessages(messages);
            showNoNetworkText();
            checkEmptyState();
            Flurry.searchResultsShown();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    protected String getNoNetworkText() {
        return null;
    }

    @Override
    public void onJsonResult(int cmd, JSONObject data) {

    }

    @Override
    public void onDestroyView() {
        // Unregisters the wrapped list adapter as a sync listener before the view goes away. The
        // adapter must implement SyncStateListener or the cast fails.
        getMailBoxManager().removeSyncListener(
                ((MailBoxManager.SyncStateListener) ((QAListView) listView.getRefreshableView()).getWrappedAdapter()));
        super.onDestroyView();
    }

    private void setupSuggestionAdapter() {
        // The search keys must be built before the list goes to the adapters, so each FolderLabel
        // already carries its lowercase search string.
        buildSearchKeys();
        SearchSuggestAdapter2 suggestionAdapter = new SearchSuggestAdapter2(getActivity(),
                suggestions, getDataManager().getApiHandler(), getDataManager().getMailboxContext());
        // The dropdown has two sections: people built from the fetched suggestions, then an
        // in-letters section whose adapter is created here without that list.
        suggestionAdapter.addSection(new CompositeAdapter.Section(getResources().getString(R.string.search_suggestions_people),
                new SearchSuggestAdapter(getActivity(), suggestions)));
        suggestionAdapter.addSection(new CompositeAdapter.Section(getResources().getString(R.string.search_suggestions_in_letters),
                new MessageSuggestAdapter(getActivity())));
        searchText.setAdapter(suggestionAdapter);

    }
}
