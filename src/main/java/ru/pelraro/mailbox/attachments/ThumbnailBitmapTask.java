/*
 * Fills an attachment tile once its thumbnail bitmap has loaded. The preview replaces the
 * placeholder, the type icon is cleared, the name label gets its background colour and the frame
 * is turned on. Views are held through weak references so the pending task does not keep them
 * alive.
 */
package ru.pelraro.mailbox.attachments;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.lang.ref.WeakReference;

import ru.pelraro.Log;
import ru.pelraro.fragments.view.FramedImageView;
import ru.pelraro.util.bitmapfun.upgrade.BitmapLoadTask;

@Log.LogConfig(level = Log.Level.D, tag = "ThumbnailLoadedListener")
public class ThumbnailBitmapTask extends BitmapLoadTask {

    private static final Log LOG = Log.getLog(ThumbnailBitmapTask.class);
    private final WeakReference<ImageView> imageViewRef;
    private final WeakReference<FramedImageView> framedViewRef;
    private final WeakReference<TextView> textViewRef;

    public ThumbnailBitmapTask(FramedImageView imageView, ImageView iconView, TextView textView) {
        super(imageView);
        textViewRef = new WeakReference<TextView>(textView);
        framedViewRef = new WeakReference<FramedImageView>(imageView);
        imageViewRef = new WeakReference<ImageView>(iconView);
    }


    @Override
    public void onBitmapLoaded(BitmapDrawable result) {
        final FramedImageView imageView = framedViewRef.get();
        final TextView textView = textViewRef.get();
        final ImageView iconView = imageViewRef.get();
        // If any of the three views has been collected, nothing changes, so a tile is never left
        // half updated.
        if (imageView != null && textView != null && iconView != null) {
            imageView.setImageDrawable(result);
            // Resource 0 removes the placeholder background behind the preview.
            imageView.setBackgroundResource(0);
            iconView.setImageDrawable(null);
            textView.setBackgroundResource(R.color.attach_name_background);
            imageView.setFrameEnabled(true);
        }
    }
}
