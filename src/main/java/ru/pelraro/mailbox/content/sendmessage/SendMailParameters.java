/*
 * Holds the fields of an outgoing mail message and turns them into the name-value pairs of the
 * send request. A Builder collects the values, and its build method picks the concrete class. The
 * constructor then copies the values, sets the mode fields and creates the command, in that order,
 * through two methods that subclasses override. The shown subclasses change only those mode fields
 * and the command class, so toNameValuePairList and the getters serve every mode.
 */
package ru.pelraro.mailbox.content.sendmessage;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.api.handler.ApiHandler;
import ru.pelraro.mailbox.cmd.send.SendMessageCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Описывает параметры отправки почтовых сообщений.
 */
public class SendMailParameters
{
	protected String mSendingModeFiledName;
	private String mSendingModeMessageId;
	/**
	 * Name of the pair carrying mSendingModeMessageId; it is null in this class, so no such pair
	 * is sent.
	 */
	protected String mMessageFieldName;
	protected String mFuncFiledValue;
	private String mMessageBody;
	private String mSubject;
	private String mCaptcha;
	private String mCc;
	private String mBcc;
	private String mTo;
	private boolean mIsHtml;
	private Handler mProgressHandler;
	private AttachmentsEditor mAttachmentsEditor;
	/**
	 * Generated at construction and used as the bundle id only when none was supplied.
	 */
	private String mUniqueMessageId;
	private String mBundleMessageId;
	/**
	 * Returned by getProgressHandlerAction: 4 here, 5 for draft editing.
	 */
	protected int progressHandlerAction;
	protected SendMessageCommand command;

	/**
	 * The mode fields are set after the builder values are copied and before createCommand, so the
	 * command is created from parameters that are already configured; both steps dispatch to
	 * subclass overrides.
	 */
	protected SendMailParameters(Builder builder, Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
	{
		setParams(builder);
		setSendingModeFields();
		command = createCommand(context, apiHandler, mailboxContext);
	}

	private void setParams(Builder builder)
	{
		mBundleMessageId = builder.mBundleMessageId;
		mSendingModeMessageId = builder.mSendingModeMessageId;
		mMessageBody = builder.mMessageBody;
		mSubject = builder.mSubject;
		mCaptcha = builder.mCaptcha;
		mCc = builder.mCc;
		mBcc = builder.mBcc;
		mTo = builder.mTo;
		mIsHtml = builder.mIsHtml;
		mProgressHandler = builder.mProgressHandler;
		mAttachmentsEditor = builder.mAttachmentsEditor;
	}

	protected void setSendingModeFields()
	{
		mUniqueMessageId = generateUniqueMailMessageId();
		mFuncFiledValue = "send";
		mSendingModeFiledName = "send";
		progressHandlerAction = 4;
	}

	/**
	 * Переопределяется в наследуемых классах
	 */
	protected SendMessageCommand createCommand(Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
	{
		return new SendMessageCommand(context, apiHandler, mailboxContext, this);
	}


	/**
	 * Формирует идентификатор письма из последних 8 шестнадцатеричных цифр текущего времени
	 */
	private String generateUniqueMailMessageId()
	{
		// Takes the hex form of the epoch milliseconds and keeps at most the last 8 digits; for
		// example 18c2a3b4d5e becomes 2a3b4d5e. Ids therefore repeat every 16^8 ms, about 49.7
		// days, and two objects built in the same millisecond get the same id.
		String uniqueMessageId = Long.toHexString(System.currentTimeMillis());
		int length = uniqueMessageId.length();
		if (length > 8)
		{
			uniqueMessageId = uniqueMessageId.substring(length - 8);
		}
		return uniqueMessageId;
	}

	/**
	 * Преобразовать параметры в список нэйм-вэлью пар
	 */
	public List<NameValuePair> toNameValuePairList()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// For the base class these give func_name=send and send=1; for draft editing,
		// func_name=message_to_draft and draft=1.
		params.add(new BasicNameValuePair("func_name", mFuncFiledValue));
		params.add(new BasicNameValuePair(mSendingModeFiledName, "1"));

		/* message_id - ссылка на исходное сообщение и его тип. */
		if (mMessageFieldName != null && mSendingModeMessageId != null)
		{
			// Reply, forward and draft modes add re_msg, fwd_msg or draft_msg here; both the name
			// and the id must be non-null.
			params.add(new BasicNameValuePair(mMessageFieldName, mSendingModeMessageId));
		}
		if (getIsHtml())
		{
			params.add(new BasicNameValuePair("HTMLMessage", "1"));
		}
		// Goes through the getter, so an id set later with setBundleMessageId, or else the
		// generated fallback, is sent.
		params.add(new BasicNameValuePair("message", getBundleMessageId()));
		// Body, Subject and To are added even when null, while CC and BCC are skipped only when
		// null, so an empty CC is still sent.
		params.add(new BasicNameValuePair("Body", mMessageBody));
		params.add(new BasicNameValuePair("Subject", mSubject));
		params.add(new BasicNameValuePair("To", mTo));
		if (null != mCc)
		{
			params.add(new BasicNameValuePair("CC", mCc));
		}
		if (null != mBcc)
		{
			params.add(new BasicNameValuePair("BCC", mBcc));
		}
		// The captcha pair is skipped for both null and empty text.
		if (!TextUtils.isEmpty(mCaptcha))
		{
			params.add(new BasicNameValuePair("security_image_word", mCaptcha));
		}
		return params;
	}

	public String getSendingModeMessageId()
	{
		return mSendingModeMessageId;
	}

	public Handler getProgressHandler()
	{
		return mProgressHandler;
	}

	/**
	 * @return the mMessageBody
	 */
	public String getMessageBody()
	{
		return mMessageBody;
	}

	/**
	 * @return the mSubject
	 */
	public String getSubject()
	{
		return mSubject;
	}

	/**
	 * @return the mCaptcha
	 */
	public String getCaptcha()
	{
		return mCaptcha;
	}

	/**
	 * @return the mCc
	 */
	public String getCc()
	{
		return mCc;
	}

	/**
	 * @return the mBcc
	 */
	public String getBcc()
	{
		return mBcc;
	}

	/**
	 * @return the mTo
	 */
	public String getTo()
	{
		return mTo;
	}

	/**
	 * @return the mIsHtml
	 */
	public boolean getIsHtml()
	{
		return mIsHtml;
	}

	/**
	 * @return the mAttachmentsEditor
	 */
	public AttachmentsEditor getAttachmentsEditor()
	{
		return mAttachmentsEditor;
	}

	/**
	 * По данному id можно сопоставлять запрос и ответ
	 */
	public String getBundleMessageId()
	{
		// Prefers the id given by the builder or by setBundleMessageId and falls back to the id
		// generated during construction.
		return mBundleMessageId != null ? mBundleMessageId : mUniqueMessageId;
	}

	/**
	 * Changes the bundle id after construction; passing null brings back the generated fallback.
	 */
	public void setBundleMessageId(String id)
	{
		mBundleMessageId = id;
	}

	public int getProgressHandlerAction()
	{
		return progressHandlerAction;
	}

	public SendMessageCommand getCommand()
	{
		return command;
	}

	/**
	 * Группа setter-ов для полей, общих для всех параметров
	 * независимо от режима отправки.
	 */
	public static class Builder
	{
		/**
		 * Unset fields stay null or false; each setter returns this for chaining, and the
		 * constructor copies every field.
		 */
		private String mSendingModeMessageId;
		private Handler mProgressHandler;
		private String mMessageBody;
		private String mSubject;
		private String mCaptcha;
		private String mCc;
		private String mBcc;
		private String mTo;
		private boolean mIsHtml;
		private AttachmentsEditor mAttachmentsEditor;
		private String mBundleMessageId;

		public Builder setSendingModeMessageId(String mSendingModeMessageId)
		{
			this.mSendingModeMessageId = mSendingModeMessageId;
			return this;
		}

		public Builder setProgressHandler(Handler mProgressHandler)
		{
			this.mProgressHandler = mProgressHandler;
			return this;
		}

		public Builder setMessageBody(String mMessageBody)
		{
			this.mMessageBody = mMessageBody;
			return this;
		}

		public Builder setSubject(String mSubject)
		{
			this.mSubject = mSubject;
			return this;
		}

		public Builder setCaptcha(String mCaptcha)
		{
			this.mCaptcha = mCaptcha;
			return this;
		}

		public Builder setCc(String mCc)
		{
			this.mCc = mCc;
			return this;
		}

		public Builder setBcc(String mBcc)
		{
			this.mBcc = mBcc;
			return this;
		}

		public Builder setTo(String mTo)
		{
			this.mTo = mTo;
			return this;
		}

		public Builder setHtml(boolean mIsHtml)
		{
			this.mIsHtml = mIsHtml;
			return this;
		}

		public Builder setAttachmentsEditor(AttachmentsEditor mAttachmentsEditor)
		{
			this.mAttachmentsEditor = mAttachmentsEditor;
			return this;
		}

		public Builder setBundleMessageId(String messageId)
		{
			this.mBundleMessageId = messageId;
			return this;
		}

		/**
		 * Subclass builders override this to construct their own parameter class, which is how the
		 * sending mode is chosen.
		 */
		public SendMailParameters build(Context context, ApiHandler apiHandler, MailboxContext mailboxContext)
		{
			return new SendMailParameters(this, context, apiHandler, mailboxContext);
		}
	}
}
