/*
 * Robolectric tests of the compose screens' sending paths: new mail, reply and reply-all, forward,
 * drafts, feedback, recipient checks, and intents from other apps. Each test acts through the
 * screen, typing into fields and tapping bar items and dialog buttons, then checks the mail server
 * by opening the relevant mailbox and finding messages by subject. In these tests bar item 2 sends
 * and bar item 0 closes. The compose helper builds an intent for an action string resource,
 * carrying the message id in NewMailParameters for the reply, forward and draft screens.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Intent;
import android.net.Uri;

import com.my.mail.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.NewMailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ComposeSendTest extends ComposeTestBase {
    private static final long INBOX = StandInMailbox.INBOX;

    private Intent compose(int action, String messageId) {
        // The action argument is a string resource id, resolved to the intent action.
        return new Intent(app.getString(action)).putExtra(NewMailParamsFragment.EXTRA_NEW_MAIL_PARAMS,
                new NewMailParameters.MailParametersBuilder().setMessageId(messageId).build());
    }

    @Test
    public void newMailReachesBothRecipientsAndSent() throws Exception {
        NewMailFragment screen = open(new Intent(app.getString(R.string.action_new_mail)));
        // Each address ends with a comma so the field takes it as a whole recipient.
        type(screen.toView, "anna@mail.example,boris@mail.example,");
        screen.subjectView.setText("Plans for May");
        screen.bodyView.setText("Let us meet at ten.");
        tapBar(screen, 2);
        waitClosed(screen);

        assertEquals(app.getString(R.string.mapp_send_success), ShadowToast.getTextOfLatestToast());
        JSONObject received = mailbox("anna@mail.example", "secret2").find(INBOX, "Plans for May");
        // The delivered body is read from the let_body_converted field.
        assertTrue(received.getString("let_body_converted").contains("Let us meet at ten."));
        // anna's copy lists boris in To, so both were sent together.
        assertTrue(received.getString("To").contains("boris@mail.example"));
        assertNotNull(mailbox("boris@mail.example", "secret3").find(INBOX, "Plans for May"));
        // The sender's own copy is checked in Sent.
        assertNotNull(mailbox("ivan@mail.example", "secret1").find(StandInMailbox.SENT, "Plans for May"));
    }

    @Test
    public void replyAnswersTheSenderAndReplyAllTheOthersToo() throws Exception {
        // anna writes to ivan and boris, with olga in the second address argument, which reply-all
        // later shows in copy.
        mailbox("anna@mail.example", "secret2").send("ivan@mail.example, boris@mail.example", "olga@gmail.com", "Trip plan", "Train at nine?");
        String id = mailbox("ivan@mail.example", "secret1").idOf(INBOX, "Trip plan");
        showFolder(INBOX);

        ReplyFragment reply = open(compose(R.string.action_reply, id).putExtra(ReplyFragment.REPLY_ALL_EXTRA, false));
        assertTrue(reply.toView.getRecipients().contains("anna@mail.example"));
        // A plain reply goes only to the sender.
        assertFalse(reply.toView.getRecipients().contains("boris@mail.example"));
        assertEquals("", reply.copyView.getRecipients());
        assertEquals("Re: Trip plan", reply.subjectView.getText().toString());

        ReplyFragment replyAll = open(compose(R.string.action_reply, id).putExtra(ReplyFragment.REPLY_ALL_EXTRA, true));
        assertTrue(replyAll.toView.getRecipients().contains("boris@mail.example"));
        // The address from the original's second list ends up in the copy field.
        assertTrue(replyAll.copyView.getRecipients().contains("olga@gmail.com"));
        tapBar(replyAll, 2);
        waitClosed(replyAll);
        JSONObject received = mailbox("boris@mail.example", "secret3").find(INBOX, "Re: Trip plan");
        assertTrue(received.getString("let_body_converted").contains("Train at nine?"));
        assertNotNull(mailbox("anna@mail.example", "secret2").find(INBOX, "Re: Trip plan"));
        // The original in ivan's inbox gets its Reply flag set to 1.
        assertEquals(1, mailbox("ivan@mail.example", "secret1").find(INBOX, "Trip plan").getInt("Reply"));
    }

    @Test
    public void closingAnUntouchedReplyAsksNothing() throws Exception {
        String id = mailbox("ivan@mail.example", "secret1").idOf(INBOX, "Agenda and chart");
        showFolder(INBOX);
        ReplyFragment reply = open(compose(R.string.action_reply, id));
        tapBar(reply, 0);
        // Nothing was edited, so closing finishes the screen with no dialog.
        assertTrue(reply.getActivity().isFinishing());
    }

    @Test
    public void forwardCarriesTheOriginalTextAndAttachments() throws Exception {
        String id = mailbox("ivan@mail.example", "secret1").idOf(INBOX, "Agenda and chart");
        showFolder(INBOX);
        ForwardFragment forward = open(compose(R.string.action_forward, id));
        assertEquals("Fwd: Agenda and chart", forward.subjectView.getText().toString());
        // Both attachments of the original are on the forward before sending.
        assertEquals(2, forward.attachmentsEditor.getAttachments().size());
        type(forward.toView, "anna@mail.example,");
        tapBar(forward, 2);
        waitClosed(forward);

        JSONObject received = mailbox("anna@mail.example", "secret2").find(INBOX, "Fwd: Agenda and chart");
        assertTrue(received.getString("let_body_converted").contains("The agenda and the chart are attached."));
        assertEquals(2, received.getJSONArray("Attachments").length());
    }

    @Test
    public void closingWithTextSavesADraftThatOpensForEditing() throws Exception {
        NewMailFragment screen = open(new Intent(app.getString(R.string.action_new_mail)));
        type(screen.toView, "anna@mail.example,");
        screen.subjectView.setText("Half an idea");
        screen.bodyView.setText("To be continued");
        tapBar(screen, 0);
        // Yes in the close dialog saves the message as a draft.
        tapDialog(R.string.yes);
        waitClosed(screen);
        assertEquals(app.getString(R.string.mapp_save_drafts_success), ShadowToast.getTextOfLatestToast());
        String id = mailbox("ivan@mail.example", "secret1").idOf(StandInMailbox.DRAFTS, "Half an idea");
        showFolder(StandInMailbox.DRAFTS);

        DraftNewMailFragment draft = open(compose(R.string.action_draft, id));
        assertEquals("anna@mail.example", draft.toView.getRecipients());
        // Checked with startsWith, since more text can follow the saved body.
        assertTrue(draft.bodyView.getText().toString().startsWith("To be continued"));
        draft.subjectView.setText("A whole idea");
        tapBar(draft, 2);
        waitClosed(draft);
        assertNotNull(mailbox("anna@mail.example", "secret2").find(INBOX, "A whole idea"));
        // Sending the draft takes the old draft out of Drafts.
        assertNull(mailbox("ivan@mail.example", "secret1").idOf(StandInMailbox.DRAFTS, "Half an idea"));
    }

    @Test
    public void closingFeedbackWithTextBelowTheReportAsksFirst() throws Exception {
        FeedbackFragment screen = open(new Intent(app.getString(R.string.action_feedback)));
        // Text is appended after whatever the feedback body already holds.
        screen.bodyView.append("\nThe list is slow");
        tapBar(screen, 0);
        // Closing is held until the user answers the dialog.
        assertFalse(screen.getActivity().isFinishing());
        assertTrue(dialogTexts().contains(app.getString(R.string.mailbox_create_new_cancel_confirm)));
    }

    @Test
    public void recipientWithoutAtAndEmptyToAreRefused() throws Exception {
        NewMailFragment screen = open(new Intent(app.getString(R.string.action_new_mail)));
        screen.subjectView.setText("Nowhere");
        // With no recipient at all, sending is refused with the no-sender message.
        tapBar(screen, 2);
        assertTrue(dialogTexts().contains(app.getString(R.string.mapp_err_no_sender)));
        type(screen.toView, "annamail.example,");
        tapBar(screen, 2);
        // The error names the address that has no "@".
        assertTrue(dialogTexts().contains(app.getString(R.string.mapp_err_bad_sender, "annamail.example")));
        idle();
        // After both refusals the screen stays open and nothing is in Sent.
        assertFalse(screen.getActivity().isFinishing());
        assertNull(mailbox("ivan@mail.example", "secret1").idOf(StandInMailbox.SENT, "Nowhere"));
    }

    @Test
    public void textSharedByAnotherAppOpensComposeFilledIn() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Nice article")
                .putExtra(Intent.EXTRA_TEXT, "http://news.example/1").putExtra(Intent.EXTRA_EMAIL, new String[]{"anna@mail.example"});
        // The manifest must route a text/plain ACTION_SEND to NewMailActivity.
        assertEquals(NewMailActivity.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        DraftFragment screen = open(share);
        assertEquals("Nice article", screen.subjectView.getText().toString());
        assertTrue(screen.bodyView.getText().toString().startsWith("http://news.example/1"));
        assertEquals("anna@mail.example", screen.toView.getRecipients());
        tapBar(screen, 2);
        waitClosed(screen);
        assertNotNull(mailbox("anna@mail.example", "secret2").find(INBOX, "Nice article"));
    }

    @Test
    public void mailtoLinkWithASubjectOpensComposeToItsAddress() throws Exception {
        // The mailto address fills To; the subject from the query is not checked here.
        DraftFragment screen = open(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:anna@mail.example?subject=Hello")));
        assertEquals("anna@mail.example", screen.toView.getRecipients());
    }
}
