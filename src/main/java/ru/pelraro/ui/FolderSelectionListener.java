package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The slide stack host closes the folders page and then switches to this folder.
 */
public interface FolderSelectionListener {

    /**
     * Call back called when folder is selected
     *
     * @param folder instance of {@link MailBoxFolder}
     */
    void onFolderSelected(MailBoxFolder folder);
}
