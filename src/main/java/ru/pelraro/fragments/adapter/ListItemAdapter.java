package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.FramedImageView;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachInfo;
import ru.pelraro.mailbox.attachments.ThumbnailBitmapTask;

/**
 * The attachments of a message, one row each, showing the attachment's icon and name; an
 * attachment the server previews shows its thumbnail instead of the icon once it is loaded.
 */
public class ListItemAdapter<T extends AttachInfo> extends ArrayAdapter<T> {

    public ListItemAdapter(Context context, List<T> items) {
        // ArrayAdapter first fills attach_name from toString; getView then replaces it with the
        // name.
        super(context, R.layout.mailview_attach_item, R.id.attach_name, items);
    }

    public T getItemAt(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row each time: a recycled one would keep another attachment's thumbnail.
        View view = super.getView(position, null, parent);
        TextView name = (TextView) view.findViewById(R.id.attach_name);
        name.setText(getItem(position).getName());
        // Other attachments keep the icon from the layout.
        if (getItem(position) instanceof Attach && ((Attach) getItem(position)).isShowThumbnail()) {
            FramedImageView thumbnail = (FramedImageView) view.findViewById(R.id.attach_thumbnail);
            // The layout width must be a fixed pixel size, since it is used as both the requested
            // width and height.
            int size = thumbnail.getLayoutParams().width;
            ((MailApplication) getContext().getApplicationContext()).getImageLoader().loadImageFromServer(
                    Attach.buildThumbnailUrl(getContext(), ((Attach) getItem(position)).getPartId(), size, size),
                    new ThumbnailBitmapTask(thumbnail, (ImageView) view.findViewById(R.id.attach_icon), name),
                    size, size, getContext().getApplicationContext());
        }
        return view;
    }
}
