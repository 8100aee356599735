package ru.pelraro.mailbox.content;

/**
 * The database-generated key of a row, as opposed to its server id.
 */
public interface RawId<T> {

    /**
     * Set by the database when the row is created, and unrelated to Identifier.getId().
     */
    T getGeneratedId();

    void setGeneratedId(T id);
}
