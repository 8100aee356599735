/*
 * Carries the fields of a new mail: content, message id, body, subject, attachments and
 * recipients. Instances are filled only through the nested builder, whose constructor access is
 * the only way in. Nothing is copied: the attachment list and recipient array are the same objects
 * the builder was given, and the getters return them as they are. Because the class is
 * Serializable, serializing an instance succeeds only if the MailMessageContent and
 * MailAttacheEntry values it holds are serializable too.
 */
package ru.pelraro.share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailMessageContent;

public class NewMailParameters implements Serializable {
    private static final long serialVersionUID = -6757447816877191413L;
    
    private final MailMessageContent content;
    private final String messageId;
    private final String body;
    private final String subject;
    private final ArrayList<MailAttacheEntry> attachments;
    private final String[] recipients;

    /**
     * Takes the builder's current values. Later builder calls do not change these fields, though
     * the list and array objects stay shared.
     */
    private NewMailParameters(MailParametersBuilder builder) {
        this.content = builder.content;
        this.messageId = builder.messageId;
        this.body = builder.body;
        this.subject = builder.subject;
        this.attachments = builder.attachments;
        this.recipients = builder.recipients;
    }

    public MailMessageContent getContent() {
        return content;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Declared as CharSequence but backed by a String. It is never null here, since setBody
     * ignores null and the default is empty.
     */
    public CharSequence getBody() {
        return body;
    }

    public CharSequence getSubject() {
        return subject;
    }

    public ArrayList<MailAttacheEntry> getAttachments() {
        return attachments;
    }

    public String[] getRecipients() {
        return recipients;
    }
    
    @Override
    public String toString() {
        // The content field is left out of this text.
        return "NewMailParameters [messageId=" + messageId + ", body=" + body + ", subject=" + subject + ", attachments="
                + attachments + ", recipients=" + Arrays.toString(recipients) + "]";
    }

    public static class MailParametersBuilder {
        private MailMessageContent content;        
        /**
         * Non-null defaults, so an instance built without handler input has empty strings. Content
         * and recipients have no default and stay null.
         */
        private String messageId = "";
        private String body = "";
        private String subject = "";
        private ArrayList<MailAttacheEntry> attachments = new ArrayList<MailAttacheEntry>();
        private String[] recipients;

        public MailParametersBuilder() {
        }

        public MailParametersBuilder setContent(MailMessageContent content) {
            this.content = content;
            return this;
        }

        public MailParametersBuilder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        /**
         * A null body is ignored rather than clearing the field. For example, setBody("hi")
         * followed by setBody(null) leaves "hi".
         */
        public MailParametersBuilder setBody(CharSequence body) {
            if (body != null) {
                this.body = body.toString();
            }
            return this;
        }

        public MailParametersBuilder setSubject(CharSequence subject) {
            if (subject != null) {
                this.subject = subject.toString();
            }
            return this;
        }

        /**
         * Unlike the text setters, a null list is stored as given and replaces the default empty
         * list.
         */
        public MailParametersBuilder setAttachments(ArrayList<MailAttacheEntry> attachments) {
            this.attachments = attachments;
            return this;
        }

        public MailParametersBuilder setRecipients(String[] recipients) {
            this.recipients = recipients;
            return this;
        }

        /**
         * May be called repeatedly; each call makes a new instance from the builder's current
         * state.
         */
        public NewMailParameters build() {
            return new NewMailParameters(this);
        }
    }
}
