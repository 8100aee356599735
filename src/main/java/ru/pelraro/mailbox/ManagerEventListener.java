/*
 * Receives manager events, told apart by an int type with an Object payload.
 */
package ru.pelraro.mailbox;

public interface ManagerEventListener {
	public static final int EVENT_TYPE_A = 3;
    public static final int EVENT_TYPE_B = 11;

    public void onEvent(MailBoxManager manager, int type, Object data);
}
