package ru.pelraro.mailbox.content;

/**
 * A data call that may need a signed-in account or an unlocked folder; run through SimpleAccessor.
 */
public interface AccessibilityAction {

    void access(AccessCallBackHolder holder) throws AccessibilityException;
}
