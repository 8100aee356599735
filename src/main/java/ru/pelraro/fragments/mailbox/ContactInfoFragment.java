/*
 * Profile screen for one mail contact, showing name, address and avatar, with actions to compose
 * to the contact, search all mail for the contact's address, or copy it. The contact arrives as a
 * serializable argument written by newInstance and read in onCreate. The avatar loader is taken
 * from the application in onAttach, before onCreateView uses it. Each action listener logs an
 * analytics event through the Flurry helper before running its action.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.io.Serializable;

import ru.pelraro.MailApplication;
import ru.pelraro.common.DataViewBinder;
import ru.pelraro.common.img.ImageDownloadInterface;
import ru.pelraro.fragments.view.ActionBar;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;

@SuppressLint("ValidFragment")
public class ContactInfoFragment extends Fragment {

    /**
     * Bundle key shared by newInstance, which writes the contact, and onCreate, which reads it
     * back.
     */
    private static final String CONTACT_INFO_KEY = "contactInfo";

    private ContactInfo contactInfo;
    /**
     * Set in onAttach; the cast requires the application context to be a MailApplication.
     */
    private AvatarImageLoader imageLoader;
    private ActionBar actionBar;

    /**
     * The back item delegates to the activity's back handling, so it behaves like the hardware
     * back key.
     */
    private final ActionBar.ActionBarItem backAction =
            new ActionBar.ActionBarItem(R.drawable.ic_top_bar_back) {
                @Override
                protected void onAction() {
                    getActivity().onBackPressed();
                }
            };

    View.OnClickListener composeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Flurry.contactComposeClicked();
            composeEmail();
        }
    };

    View.OnClickListener searchAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Flurry.contactSearchAllClicked();
            openSearch();
        }
    };

    View.OnClickListener copyEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Flurry.contactCopyEmailClicked();
            copyEmail();
        }
    };

    /**
     * Storing the contact in arguments lets the system restore it when it recreates the fragment
     * with the no-argument constructor.
     */
    public static ContactInfoFragment newInstance(ContactInfo contactInfo) {
        ContactInfoFragment fragment = new ContactInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(CONTACT_INFO_KEY, contactInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        imageLoader = ((MailApplication) activity.getApplicationContext()).getImageLoader();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires creation through newInstance, because a fragment built directly has no
        // arguments bundle to read.
        contactInfo = (ContactInfo) getArguments().getSerializable(CONTACT_INFO_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contactInfoView = inflater.inflate(R.layout.contact_info, container, false);

        String displayName = contactInfo.name;

        // Falls back to the email when the name is null, empty or only whitespace; for example,
        // the name "  " shows the email as the title.
        if (displayName == null || displayName.trim().length() == 0) {
            displayName = contactInfo.email;
        }

        ((TextView) contactInfoView.findViewById(R.id.contact_name)).setText(displayName);

        ((TextView) contactInfoView.findViewById(R.id.contact_email)).setText(contactInfo.email);

        // The display name is formatted into the "all letters" label, so the label also uses the
        // email when there is no usable name.
        String contactsLabel = getString(R.string.mapp_contact_all_letters, displayName);

        ((TextView) contactInfoView.findViewById(R.id.contact_all_mails_label)).setText(contactsLabel);

        contactInfoView.findViewById(R.id.action_search_all_mails).setOnClickListener(searchAllListener);
        contactInfoView.findViewById(R.id.action_compose).setOnClickListener(composeListener);
        contactInfoView.findViewById(R.id.action_copy_email).setOnClickListener(copyEmailListener);

        // getDimension returns pixels as a float, which is truncated here to a whole pixel size.
        int avatarSize = (int) getResources().getDimension(R.dimen.contact_info_avatar_size);
        // The avatar is looked up from the email and the raw name, not from the display name.
        imageLoader.loadAvatar((ImageView) contactInfoView.findViewById(R.id.contact_avatar), contactInfo.email, contactInfo.name, avatarSize, getActivity());

        actionBar = (ActionBar) contactInfoView.findViewById(R.id.top_bar);
        actionBar.addItem(backAction);
        actionBar.setTitle(R.string.profile);

        Flurry.contactInfoShown();

        return contactInfoView;
    }

    void composeEmail() {
        // Setting the package restricts the send intent to this app's own activities, so no
        // chooser with other apps appears. The recipient is the address field, not email.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setType("text/plain")
                .setPackage(getActivity().getPackageName())
                .putExtra(Intent.EXTRA_EMAIL, new String[]{contactInfo.address});
        startActivity(intent);
    }

    void openSearch() {
        Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
        // The search activity receives a MailboxSearch built from the contact's email under the
        // key it reads.
        searchIntent.putExtra("extra_search_query", new MailboxSearch(contactInfo.email));
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(searchIntent);
    }

    private void copyEmail() {
        // Uses the text-only clipboard API, so only the plain email string is copied.
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(contactInfo.email);

        Toast.makeText(getActivity(), R.string.mapp_contact_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Serializable, so it can travel inside the arguments bundle. All fields are final, and any of
     * them may be null.
     */
    public static class ContactInfo implements Serializable {

        public final String name;

        public final String email;

        public final String address;

        public ContactInfo(String name, String email, String address) {
            this.name = name;
            this.email = email;
            this.address = address;
        }

        @DataViewBinder.AdapterData(type = DataViewBinder.AdapterData.AdapterDataType.IMAGE,
                resourceType = ImageDownloadInterface.ResourceType.INTERNET_CONTENT, resourceId = R.drawable.list_avatar)
        public String getAvatar(Context context, int size) {
            return AvatarUrlCreator.createAvatarUrl(context, email, name, size);
        }
    }
}
