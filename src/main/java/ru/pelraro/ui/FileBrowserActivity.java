/*
 * Lists one directory at a time: the parent row first, then visible subfolders and files, with
 * folders before files. Tapping a folder reopens the list there through open(). Tapping a file
 * toggles it in the selection kept by the base browser and refreshes the rows and the done button.
 * The done button returns either the current directory or the selected paths. The current
 * directory survives recreation through the saved state.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.components.phonegallerrybrowser.base.BaseBrowser;

/**
 * Walks the phone's storage. With {@code extra_only_folder} it picks a folder and returns its path
 * in {@code EXT_FOLDER_FOR_SAVE}; otherwise it picks files and returns their paths as a list in
 * {@code EXT_FILE_SET}.
 */
public class FileBrowserActivity extends BaseBrowser<File, String> {
    public static final String EXTRA_ONLY_FOLDER = "extra_only_folder";
    public static final String EXT_FOLDER_FOR_SAVE = "EXT_FOLDER_FOR_SAVE";
    private static final String CURRENT_DIR_KEY = "current_dir";

    /**
     * In folder mode files are never listed, so only directories can be entered, and the current
     * one is the answer.
     */
    private boolean onlyFolder;
    private File currentDir;
    private ArrayAdapter<File> adapter;
    private TextView pathView;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        onlyFolder = getIntent().getBooleanExtra(EXTRA_ONLY_FOLDER, false);
        pathView = (TextView) findViewById(R.id.browser_path);
        doneButton = (Button) findViewById(R.id.browser_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        adapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_multiple_choice) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                // Only the first row can be the parent, and open() puts it there whenever the
                // directory has one.
                boolean parentRow = position == 0 && file.equals(currentDir.getParentFile());
                row.setText(parentRow ? getString(R.string.browser_parent) : file.getName() + (file.isDirectory() ? "/" : ""));
                if (file.isDirectory()) {
                    // Directories are opened, not selected, so they show no check box.
                    row.setCheckMarkDrawable(null);
                } else {
                    row.setCheckMarkDrawable(isSelected(file.getAbsolutePath()) ? android.R.drawable.checkbox_on_background
                            : android.R.drawable.checkbox_off_background);
                }
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.browser_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = adapter.getItem(position);
                if (file.isDirectory()) {
                    open(file);
                } else {
                    // Each tap flips the file's state, so a second tap unselects it. The redraw
                    // updates its check box and the count on the button.
                    setSelected(file.getAbsolutePath(), !isSelected(file.getAbsolutePath()));
                    adapter.notifyDataSetChanged();
                    updateDoneButton();
                }
            }
        });
        // After recreation the saved path is reopened. Otherwise browsing starts at the external
        // storage root.
        String saved = savedInstanceState == null ? null : savedInstanceState.getString(CURRENT_DIR_KEY);
        open(saved != null ? new File(saved) : Environment.getExternalStorageDirectory());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_DIR_KEY, currentDir.getAbsolutePath());
    }

    private void open(File dir) {
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        List<File> items = new ArrayList<File>();
        if (dir.getParentFile() != null) {
            items.add(dir.getParentFile());
        }
        // listFiles gives null for a directory it cannot read, and then only the parent row is
        // shown.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders sort before files, and within each group entries sort by name
                    // ignoring case. A folder "zip" comes before a file "a.txt", and "a.txt" comes
                    // before "B.txt".
                    return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                // Hidden entries are skipped, and in folder mode every file is skipped too.
                if (!file.isHidden() && (file.isDirectory() || !onlyFolder)) {
                    items.add(file);
                }
            }
        }
        adapter.clear();
        adapter.addAll(items);
        updateDoneButton();
    }

    private void updateDoneButton() {
        doneButton.setText(onlyFolder ? getString(R.string.browser_select_folder)
                : getString(R.string.browser_attach_count, selectedFiles.size()));
        // In file mode the button stays disabled until at least one file is selected. In folder
        // mode it is always enabled.
        doneButton.setEnabled(onlyFolder || !selectedFiles.isEmpty());
    }

    private void onDone() {
        Intent data = new Intent();
        if (onlyFolder) {
            data.putExtra(EXT_FOLDER_FOR_SAVE, currentDir.getAbsolutePath());
        } else {
            // The selection is copied into a new list for the result.
            data.putStringArrayListExtra(FILE_SET_EXTRA, new ArrayList<String>(selectedFiles));
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
