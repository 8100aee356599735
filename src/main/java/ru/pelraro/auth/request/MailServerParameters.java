/*
 * Holds one attempt's sign-in and server settings for MailServerParametersRequest, which reads
 * every getter to build its form. The constructor sets only login and password. The rest keep Java
 * defaults until a setter fills them: null text, port 0, no SSL and no incoming type. A non-null
 * captchaId is what makes the request add the captcha fields, so set it together with captchaCode
 * once the service has asked for a captcha.
 */
package ru.pelraro.auth.request;

/**
 * Mail server settings the user enters for a domain the service does not know: the incoming
 * (IMAP or POP3) and outgoing (SMTP) servers, and the captcha when the service asks for one.
 */
public class MailServerParameters {

    /**
     * The request sends the constant's name in lower case as collect_type, so IMAP goes out as
     * "imap" and POP3 as "pop3".
     */
    public enum INCOMING_SERVER_TYPE {
        IMAP, POP3
    }

    private String login;
    private String password;
    /**
     * Stays null until the service answers 429; while it is null no captcha fields are posted.
     */
    private String captchaId;
    private String captchaCode;
    private INCOMING_SERVER_TYPE incomingType;
    private String incomingHost;
    /**
     * Sent as decimal text; left unset it goes out as "0".
     */
    private int incomingPort;
    /**
     * Sent as "1" when true and "0" when false; outgoingSsl is sent the same way.
     */
    private boolean incomingSsl;
    private String outgoingHost;
    private int outgoingPort;
    private boolean outgoingSsl;

    public MailServerParameters(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCaptchaId() {
        return captchaId;
    }

    public void setCaptchaId(String captchaId) {
        this.captchaId = captchaId;
    }

    public String getCaptchaCode() {
        return captchaCode;
    }

    public void setCaptchaCode(String captchaCode) {
        this.captchaCode = captchaCode;
    }

    public INCOMING_SERVER_TYPE getIncomingType() {
        return incomingType;
    }

    public void setIncomingType(INCOMING_SERVER_TYPE incomingType) {
        this.incomingType = incomingType;
    }

    public String getIncomingHost() {
        return incomingHost;
    }

    public void setIncomingHost(String incomingHost) {
        this.incomingHost = incomingHost;
    }

    public int getIncomingPort() {
        return incomingPort;
    }

    public void setIncomingPort(int incomingPort) {
        this.incomingPort = incomingPort;
    }

    public boolean isIncomingSsl() {
        return incomingSsl;
    }

    public void setIncomingSsl(boolean incomingSsl) {
        this.incomingSsl = incomingSsl;
    }

    public String getOutgoingHost() {
        return outgoingHost;
    }

    public void setOutgoingHost(String outgoingHost) {
        this.outgoingHost = outgoingHost;
    }

    public int getOutgoingPort() {
        return outgoingPort;
    }

    public void setOutgoingPort(int outgoingPort) {
        this.outgoingPort = outgoingPort;
    }

    public boolean isOutgoingSsl() {
        return outgoingSsl;
    }

    public void setOutgoingSsl(boolean outgoingSsl) {
        this.outgoingSsl = outgoingSsl;
    }
}
