// Stands in for the analytics service: every event only goes to the log.
package ru.pelraro.util;

import java.util.Map;

import ru.pelraro.Log;

/**
 * The app's analytics events, one method per event.
 */
@Log.LogConfig(tag = "Flurry", level = Log.Level.D)
public final class Flurry {
    /**
     * Debug-level logger that every event of this class goes through; both logEvent and log end in
     * its d method.
     */
    private static final Log LOG = Log.getLog(Flurry.class);

    /**
     * Never instantiated: events are static calls, and the nested event classes are static too.
     */
    private Flurry() {
    }

    /**
     * Package-private so FlurryEvent.send can reach it. A null or empty map logs the bare name;
     * otherwise the map's toString follows a space, so a move from 3 to 7 logs "QuickAction_Move
     * {from=3, to=7}", the same shape that log builds.
     */
    static void logEvent(String event, Map<String, String> params) {
        LOG.d(params == null || params.isEmpty() ? event : event + " " + params);
    }

    /**
     * Takes alternating keys and values, each appended through its toString, so a null value
     * prints as "null" instead of failing.
     */
    private static void log(String event, Object... keysAndValues) {
        StringBuilder b = new StringBuilder(event);
        // Stepping by two while i + 1 is in range reads only whole pairs; a trailing key without a
        // value is dropped silently.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // The first pair opens the brace, and each later pair is joined by a comma and space.
            b.append(i == 0 ? " {" : ", ").append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
        }
        // The closing brace is added only when a pair was written; with no arguments or a lone key
        // the line is just the event name.
        LOG.d(keysAndValues.length > 1 ? b.append('}').toString() : b.toString());
    }

    // login and account choice
    public static void serviceChooserAuthFailed() { log("ServiceChooser_AuthFailed"); }
    /**
     * Login and account-choice events carry no parameters, so each logs only its name.
     */
    public static void serviceChooserLoginError() { log("ServiceChooser_LoginError"); }
    public static void onLoginScreenShown() { log("Login_ScreenShown"); }
    public static void onLoginClicked() { log("Login_Clicked"); }
    public static void onLoginError() { log("Login_Error"); }
    public static void onAuthFailed() { log("Login_AuthFailed"); }
    public static void onInvalidCredentials() { log("Login_InvalidCredentials"); }
    public static void onFlowFinished() { log("Login_FlowFinished"); }
    public static void onMailServiceBound() { log("Login_MailServiceBound"); }
    public static void onRegisterClicked() { log("Login_RegisterClicked"); }
    public static void onRestorePasswordClicked() { log("Login_RestorePasswordClicked"); }

    // main screen, folders and list
    public static void trackSettings(Map<String, String> settings) { logEvent("Settings", settings); }
    /**
     * Count events box the int into the varargs: trackAccountsCount(2) logs "Accounts_Count
     * {count=2}".
     */
    public static void trackAccountsCount(int count) { log("Accounts_Count", "count", count); }
    public static void trackMailListShown() { log("MailList_Shown"); }
    public static void trackFoldersShown() { log("Folders_Shown"); }
    public static void trashCleaned() { log("Folders_TrashCleaned"); }
    public static void spamCleaned() { log("Folders_SpamCleaned"); }
    public static void trackLoadMore() { log("MailList_LoadMore"); }
    public static void logPullToRefresh() { log("MailList_PullToRefresh"); }
    public static void logNewMailClick() { log("MailList_NewMailClick"); }
    public static void logSearchClick() { log("MailList_SearchClick"); }
    public static void logSelectAll(int count) { log("MailList_SelectAll", "count", count); }
    public static void logFlag(int count) { log("MailList_Flag", "count", count); }
    public static void logUnflag(int count) { log("MailList_Unflag", "count", count); }
    public static void logMarkRead(int count) { log("MailList_MarkRead", "count", count); }
    public static void logMarkUnread(int count) { log("MailList_MarkUnread", "count", count); }
    public static void logMarkSpam(int count) { log("MailList_MarkSpam", "count", count); }
    public static void logMarkNoSpam(int count) { log("MailList_MarkNoSpam", "count", count); }
    public static void logMoveToTrash(int count) { log("MailList_MoveToTrash", "count", count); }
    public static void logMoveFromTrash(int count) { log("MailList_MoveFromTrash", "count", count); }
    /**
     * Three pairs in order: moving 4 messages from folder 1 to folder 9 logs
     * "MailList_MoveToFolder {from=1, to=9, count=4}".
     */
    public static void logMoveToFolder(long fromFolder, long toFolder, int count) {
        log("MailList_MoveToFolder", "from", fromFolder, "to", toFolder, "count", count);
    }

    // read screen and attachments
    public static void trackMessageView() { log("Read_MessageView"); }
    /**
     * Push-opened events are kept apart from the plain message view, each with its own name.
     */
    public static void trackPushMessageOpened() { log("Read_PushMessageOpened"); }
    public static void trackPushMessageInFolderOpened() { log("Read_PushMessageInFolderOpened"); }
    public static void trackReply() { log("Read_Reply"); }
    public static void trackReplyAll() { log("Read_ReplyAll"); }
    public static void trackForward() { log("Read_Forward"); }
    public static void trackFlag() { log("Read_Flag"); }
    public static void trackUnflag() { log("Read_Unflag"); }
    public static void trackReadToggle() { log("Read_ReadToggle"); }
    public static void trackMarkSpam() { log("Read_MarkSpam"); }
    public static void trackMarkNoSpam() { log("Read_MarkNoSpam"); }
    public static void trackMoveToTrash() { log("Read_MoveToTrash"); }
    public static void trackMoveFromTrash() { log("Read_MoveFromTrash"); }
    public static void trackFolderMove(long fromFolder, long toFolder) { log("Read_FolderMove", "from", fromFolder, "to", toFolder); }
    /**
     * The content type goes in as given; a null type shows as type=null.
     */
    public static void trackAttachDownload(String contentType) { log("Attach_Download", "type", contentType); }
    public static void trackAttachOpen(String contentType) { log("Attach_Open", "type", contentType); }
    public static void trackFileOpened() { log("Attach_FileOpened"); }
    public static void contactInfoShown() { log("Contact_InfoShown"); }
    public static void contactComposeClicked() { log("Contact_ComposeClicked"); }
    public static void contactSearchAllClicked() { log("Contact_SearchAllClicked"); }
    public static void contactCopyEmailClicked() { log("Contact_CopyEmailClicked"); }

    // compose, feedback and share
    public static void newMailOpened() { log("Compose_Opened"); }
    public static void attachClicked() { log("Compose_AttachClicked"); }
    public static void sendMailStarted() { log("Compose_SendStarted"); }
    /**
     * Types and network are logged as the caller formats them; nothing is split or checked here.
     */
    public static void attachmentsSent(int count, String types, String network) {
        log("Compose_AttachmentsSent", "count", count, "types", types, "network", network);
    }
    public static void saveDraftClicked() { log("Compose_SaveDraftClicked"); }
    public static void draftDiscarded() { log("Compose_DraftDiscarded"); }
    public static void feedbackOpened() { log("Feedback_Opened"); }
    public static void feedbackSent() { log("Feedback_Sent"); }
    public static void shareIntentHandled() { log("Share_IntentHandled"); }

    // search and push settings
    public static void searchOpened() { log("Search_Opened"); }
    public static void searchResultsShown() { log("Search_ResultsShown"); }
    /**
     * Sending push settings logs success and failure as two separate names, not one event with a
     * status.
     */
    public static void sendPushSettingsSuccess() { log("PushSettings_Sent"); }
    public static void sendPushSettingsFailure() { log("PushSettings_Failed"); }

    /** A quick action move: the source folder is set when the folder dialog opens, the target on choice. */
    public static class QuickActionMoveEvent extends FlurryEvent {
        /**
         * Parameters keep the order of their first put because the map is a LinkedHashMap; setting
         * a folder again replaces its value without moving it.
         */
        public QuickActionMoveEvent() { super("QuickAction_Move"); }
        public void setFromFolder(long folderId) { put("from", folderId); }
        public void setToFolder(long folderId) { put("to", folderId); }
    }

    /**
     * The folder is put at construction, so every delete event carries it when sent.
     */
    public static class QuickActionDeleteEvent extends FlurryEvent {
        public QuickActionDeleteEvent(long folderId) { super("QuickAction_Delete"); put("folder", folderId); }
    }

    /**
     * With no parameters, send logs just the event name.
     */
    public static class QuickActionMarkSpamEvent extends FlurryEvent {
        public QuickActionMarkSpamEvent() { super("QuickAction_MarkSpam"); }
    }

    public static class QuickActionMarkNotSpamEvent extends FlurryEvent {
        public QuickActionMarkNotSpamEvent() { super("QuickAction_MarkNotSpam"); }
    }
}
