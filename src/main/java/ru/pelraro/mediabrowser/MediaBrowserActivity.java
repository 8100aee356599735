/*
 * Lists every image and then every video path from the device's media store in a grid of square
 * thumbnails, newest first within each kind. Tapping a tile toggles it in the base browser's
 * selection, redraws the grid and refreshes the done button. The done button returns the selection
 * and closes the activity. The adapter must exist before the media is added, and the button must
 * be found before its first update.
 */
package ru.pelraro.mediabrowser;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.components.phonegallerrybrowser.base.BaseBrowser;
import ru.pelraro.util.bitmapfun.upgrade.BitmapLoadTask;

/**
 * Picks photos and videos of the phone's gallery; returns their file paths as a set in
 * {@code EXT_FILE_SET}.
 */
public class MediaBrowserActivity extends BaseBrowser<String, String> {
    private ArrayAdapter<String> adapter;
    private Button doneButton;
    private int thumbnailSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_browser);
        // Thumbnails are 96 dp square, converted to pixels; at density 2.0 that is 192 px, with
        // any fraction dropped by the cast.
        thumbnailSize = (int) (96 * getResources().getDisplayMetrics().density);
        adapter = new ArrayAdapter<String>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled tile keeps the previous item's background and padding, so both are
                // set again on every bind.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(MediaBrowserActivity.this);
                    view.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                String path = getItem(position);
                boolean selected = isSelected(path);
                view.setBackgroundResource(selected ? R.color.bar_background : android.R.color.transparent);
                // A selected tile shrinks inside a coloured border a tenth of its side: 192 / 10
                // gives 19 px of padding.
                int pad = selected ? thumbnailSize / 10 : 0;
                view.setPadding(pad, pad, pad, pad);
                ((MailApplication) getApplicationContext()).getImageLoader().loadImageFromLocalMedia(path,
                        new BitmapLoadTask(view), thumbnailSize, thumbnailSize, getApplicationContext());
                return view;
            }
        };
        // This relies on the adapter created above, since addMedia adds each path to it.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        GridView grid = (GridView) findViewById(R.id.media_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = adapter.getItem(position);
                setSelected(path, !isSelected(path));
                // Redraws every tile so the toggled one picks up its new border.
                adapter.notifyDataSetChanged();
                updateDoneButton();
            }
        });
        doneButton = (Button) findViewById(R.id.browser_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(FILE_SET_EXTRA, selectedFiles));
                finish();
            }
        });
        // Sets the first label and keeps the button disabled while nothing is selected.
        updateDoneButton();
    }

    /**
     * Reads only the file path column, newest first. A null cursor adds nothing, and the cursor is
     * closed even if reading fails.
     */
    private void addMedia(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    adapter.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The label carries the selection count, and the button is disabled at zero.
     */
    private void updateDoneButton() {
        doneButton.setText(getString(R.string.browser_attach_count, selectedFiles.size()));
        doneButton.setEnabled(!selectedFiles.isEmpty());
    }
}
