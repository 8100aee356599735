/*
 * Instrumentation tests that send messages through the send command chain and assert the resulting
 * ServerRequest status. Most tests fill a SendMailParameters builder, build it against a
 * MockMailContext for a profile and execute the command those parameters create. Test-only
 * subclasses swap in a request command with a hand-built URI so one test can send without form
 * tokens and expect NO_AUTH, while testBadSession registers the account with a wrong password and
 * expects BAD_SESSION.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

import ru.pelraro.Log;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.send.SendMessageCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.MockMailContext;
import ru.pelraro.mailbox.content.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.ReplySendMailParameters;
import ru.pelraro.mailbox.content.sendmessage.SendMailParameters;

@Log.LogConfig(level = Log.Level.D, tag = "ServerCommandBase")
public class SendMailCommandTest extends ServerCommandTestBase
{
	private static final Log LOG = Log.getLog(SendMailCommandTest.class);

	/**
	 * Shared builder with an empty attachments editor and a progress Handler; new Handler() needs
	 * a Looper on the calling thread.
	 */
	private SendMailParameters.Builder createBuilder() {
		SendMailParameters.Builder builder = new SendMailParameters.Builder();
		builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>()));
		builder.setProgressHandler(new Handler());
		return builder;
	}

	public void testSendPlainMessage()
	{
		SendMailParameters.Builder builder = createBuilder();
		// Empty captcha and a single To address: the plain-text baseline the other tests vary.
		builder.setMessageBody("email body").setSubject("subject").setCaptcha("").setTo(getTestAddress());
		SendMessageCommand command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	public void testSendHtmlMessage()
	{
		SendMailParameters.Builder builder = createBuilder();
		// setHtml(true) flags the markup in the body as HTML content.
		builder.setMessageBody("<center>centered message</center>").setSubject("html message").setCaptcha("").setTo(getTestAddress()).setHtml(true);
		SendMessageCommand command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	public void testForwardMessage()
	{
		SendMailParameters.Builder builder = new ForwardSendMailParameters.Builder();
		// Forwards a fixed existing message id with no body or subject of its own; the forward
		// builder type decides how that id is used.
		builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>())).setProgressHandler(new Handler()).setSendingModeMessageId("13830478530000000698").setTo(getTestAddress()).setHtml(true);
		SendMessageCommand command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	public void testSendWithCcAndBcc()
	{
		SendMailParameters.Builder builder = createBuilder();
		builder.setMessageBody("email body").setSubject("cc").setCaptcha("").setCc(getTestAddress()).setBcc(getTestAddress()).setTo(getTestAddress());

		SendMessageCommand command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	public void testSendCcWithoutTo()
	{
		SendMailParameters.Builder builder = createBuilder();
		// No To recipient, only Cc and Bcc, and the send is still expected to succeed.
		builder.setMessageBody("email body").setSubject("cc without to").setCaptcha("").setCc(getTestAddress()).setBcc(getTestAddress());

		SendMessageCommand command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	public void testReplyMessage()
	{
		// Reply builder with the target id and only a Cc address.
		SendMailParameters.Builder builder = new ReplySendMailParameters.Builder();
		builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>())).setProgressHandler(new Handler()).setSendingModeMessageId("13830478530000000698")
				.setMessageBody("email body").setSubject("reply to 13830478530000000698").setCaptcha("").setCc(getTestAddress());

		SendMessageCommand command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	public void testSendWithSubject()
	{
		// The test parameters subclass routes sending through SendMailCommand and
		// SentMessageRequestCommand; only a subject is set, no body.
		SendMailTestParameters.SendMailTestParametersBuilder builder = new SendMailTestParameters.SendMailTestParametersBuilder();
		builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>())).setProgressHandler(new Handler()).setSubject("subject").setCaptcha("").setTo(getTestAddress());
		SendMessageCommand command = sendMessage(builder);
		assertEquals(ServerRequest.Status.OK, command.getStatus());
	}

	public void testSendRequiresAuth()
	{
		// Runs a MailboxNameCommand for the first draft id, or null, before sending; its result is
		// not checked.
		new MailboxNameCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), getFirstMessageId()).execute();
		SendMailTestParameters.SendMailTestParametersBuilder builder = new SendMailTestParameters.SendMailTestParametersBuilder();
		builder.setAttachmentsEditor(new AttachmentsEditor(new ArrayList<MailAttacheEntry>())).setProgressHandler(new Handler()).setSubject("subject").setCaptcha("").setTo(getTestAddress());
		SendMailParameters parameters = builder.build(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext());
		// Executes the request command directly, without the outer SendMessageCommand, so the URI
		// with empty form_sign and form_token is sent as built and NO_AUTH is expected.
		ru.pelraro.mailbox.cmd.server.SendMessageCommand request = new SentMessageRequestCommand(getInstrumentation().getTargetContext(), new EmptyListener(), getTestMailboxContext(), parameters);
		request.execute();
		assertEquals(ServerRequest.Status.NO_AUTH, request.getStatus());
	}

	public void testBadSession()
	{
		// Same login as the test account but a wrong password; resetAccount re-registers the
		// account with it before sending.
		MailboxProfile profile = new MailboxProfile(getTestAddress(), "fakepassword");
		SendMailParameters.Builder builder = createBuilder();
		builder.setMessageBody("no_auth email").setSubject("no_auth subject").setCaptcha("").setTo(getTestAddress());
		resetAccount(profile);
		// Built against this profile rather than the one from setUp, so the mock context carries
		// the wrong-password profile.
		SendMessageCommand command = sendMessage(builder, profile);
		assertEquals(ServerRequest.Status.BAD_SESSION, command.getStatus());
	}

	private SendMessageCommand sendMessage(SendMailParameters.Builder builder) {
		return sendMessage(builder, getTestProfile());
	}

	/**
	 * Builds the parameters with a fresh MockMailContext for the profile, takes the command they
	 * create and executes it before returning it for status checks.
	 */
	private SendMessageCommand sendMessage(SendMailParameters.Builder builder, MailboxProfile profile) {
		SendMessageCommand command = builder.build(getInstrumentation().getTargetContext(), new EmptyListener(), new MockMailContext(profile, 0L)).getCommand();
		command.execute();
		return command;
	}

	/**
	 * Request command with a hand-built sent-message URI, used to send without real form tokens.
	 */
	private static class SentMessageRequestCommand extends ru.pelraro.mailbox.cmd.server.SendMessageCommand {
		protected SentMessageRequestCommand(Context context, ApiHandler handler, MailboxContext mailboxContext, SendMailParameters sendParameters) {
			super(context, handler, mailboxContext, sendParameters);
		}

		@Override
		protected Uri buildUri(Uri.Builder builder) throws ServerCommandBase.BadSessionException {
			builder
					.appendPath("cgi-bin").appendPath("sentmsg")
					.appendQueryParameter("ajaxmode", "1")
					.appendQueryParameter("ajax_call", "1")
			;

			// Only when the status is already NO_AUTH is a fresh SentSecurityTokens set appended;
			// otherwise both form fields go out empty.
			if (getStatus() == ServerRequest.Status.NO_AUTH) {
				ServerCommandBase.SentSecurityTokens tokens = new ServerCommandBase.SentSecurityTokens();
				tokens.appendTo(builder);
			} else {
				builder.appendQueryParameter("form_sign", "").appendQueryParameter("form_token", "");
			}
			return builder.build();
		}
	}

	/**
	 * Send command that replaces the default no-attachment step with SentMessageRequestCommand.
	 */
	private static class SendMailCommand extends SendMessageCommand {

		public SendMailCommand(Context context, ApiHandler handler, MailboxContext mailboxContext, SendMailParameters sendParameters) {
			super(context, handler, mailboxContext, sendParameters);
		}

		@Override
		protected void addNoAttachmentSend() {
			// Reuses this command's context, handler and parameters so the request matches the
			// outer send.
			addCommand(new SentMessageRequestCommand(mContext, mHandler, getMailboxContext(), sendParameters));
		}
	}

	/**
	 * Parameters subclass whose createCommand returns SendMailCommand, reached through
	 * SendMailTestParametersBuilder.
	 */
	private static class SendMailTestParameters extends SendMailParameters {
		protected SendMailTestParameters(SendMailTestParametersBuilder builder, Context context, ApiHandler handler, MailboxContext mailboxContext) {
			super(builder, context, handler, mailboxContext);
		}

		@Override
		protected SendMessageCommand createCommand(Context context, ApiHandler handler, MailboxContext mailboxContext) {
			return new SendMailCommand(context, handler, mailboxContext, this);
		}

		/**
		 * This build override is what makes the builder yield the test parameters and thus the
		 * test command.
		 */
		public static class SendMailTestParametersBuilder extends  SendMailParameters.Builder {
			@Override
			public SendMailParameters build(Context context, ApiHandler handler, MailboxContext mailboxContext)
			{
				return new SendMailTestParameters(this, context, handler, mailboxContext);
			}
		}
	}

	/**
	 * Used both as the login of the test profile in setUp and as the recipient address in the
	 * sends.
	 */
	@Override
	protected String getTestAddress() {
		return "qa.sender@testhost.example";
	}
}
