package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailMessage;

public interface MailMessageListener {

    /**
     * Call back called when mail is selected.
     *
     * @param message instance of {@link MailMessage}
     */
    void onMessageSelected(MailMessage message);

    /**
     * The menu key press is forwarded from the host; the slide stack uses it to toggle the folders
     * page.
     */
    void onMenuPressed();

}
