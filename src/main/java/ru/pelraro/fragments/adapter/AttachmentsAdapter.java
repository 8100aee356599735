/*
 * Backs the attachment tiles of a message being composed. It binds the name and formatted size
 * into each tile and sends a tap on the remove control to the listener given at construction. The
 * adapter removes nothing itself: the owner drops the entry and passes the new list to
 * setAttachments, which copies it and refreshes the view.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;

/**
 * The attachments of the message being written, as tiles with name, size and a remove button.
 */
public class AttachmentsAdapter extends BaseAdapter {

    public interface AttachmentsAdapterListener {
        void onRemove(MailAttacheEntry entry);
    }

    private final Context mContext;
    private final AttachmentsAdapterListener mListener;
    private List<MailAttacheEntry> mAttachments;

    public AttachmentsAdapter(Context context, List<MailAttacheEntry> attachments, AttachmentsAdapterListener listener) {
        mContext = context;
        // The constructor keeps the caller's list itself, while setAttachments stores a copy, so
        // edits to the original list are seen only until the first setAttachments call.
        mAttachments = attachments;
        mListener = listener;
    }

    public void setAttachments(List<MailAttacheEntry> attachments) {
        mAttachments = new ArrayList<MailAttacheEntry>(attachments);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAttachments.size();
    }

    @Override
    public MailAttacheEntry getItem(int position) {
        return mAttachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.attachment_item, parent, false);
        final MailAttacheEntry entry = getItem(position);
        ((TextView) view.findViewById(R.id.attach_name)).setText(entry.getName());
        ((TextView) view.findViewById(R.id.attach_size)).setText(Attach.formatSize(entry.getSize(), mContext));
        // A new listener is set on every bind, so a recycled tile removes the entry it shows now,
        // not the one it was first made for.
        view.findViewById(R.id.attach_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRemove(entry);
            }
        });
        return view;
    }
}
