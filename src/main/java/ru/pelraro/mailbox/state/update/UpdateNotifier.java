package ru.pelraro.mailbox.state.update;

import java.util.Observable;

/**
 * Tells observers that the stored accounts changed (a sign-in stored or updated one); the argument
 * says whether they must reload even what they hold.
 */
public class UpdateNotifier extends Observable {

    /**
     * One shared instance, so every observer registers with the same notifier.
     */
    private static final UpdateNotifier INSTANCE = new UpdateNotifier();

    public static UpdateNotifier getInstance() {
        return INSTANCE;
    }

    public void notifyUpdate(boolean force) {
        // Observable.notifyObservers does nothing unless the changed flag is set, and it clears
        // the flag afterwards.
        setChanged();
        notifyObservers(force);
    }
}
