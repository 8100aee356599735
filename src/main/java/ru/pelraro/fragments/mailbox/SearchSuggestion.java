/*
 * Holds one suggestion's text and position; toString returns just the text, so widgets that render
 * items through toString display it.
 */
package ru.pelraro.fragments.mailbox;

public class SearchSuggestion {

    private String text;
    private int position;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return text;
    }

}
