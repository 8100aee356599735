/*
 * Hosts a SearchFragment for the query in the launch intent and opens messages chosen from its
 * results.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SearchFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchActivity extends BaseMailActivity implements MailMessageListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_mails);
        Intent intent = getIntent();
        // Without an intent an empty query is used; otherwise the extra is passed on as is, null
        // included, under the same key.
        MailboxSearch search = intent != null ? ((MailboxSearch) intent.getSerializableExtra("extra_search_query")) : new MailboxSearch("");
        SearchFragment fragment = new SearchFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("extra_search_query", search);
        fragment.setArguments(arguments);
        addFragment(R.id.fragment_container, fragment);
    }

    @Override
    public void onMessageSelected(MailMessage message) {
        openMessage(message);
    }

    /**
     * The menu key has no effect on this screen.
     */
    @Override
    public void onMenuPressed() {

    }

    @Override
    public void onFolderAccessRetry(MailBoxFolder folder) {
        finish();
    }
}
