package ru.pelraro.fragments.mailbox;

/**
 * A person among the search suggestions: the name is the key (shown as title), the address is the
 * label (shown as subtitle); the search string is the lowercase match key the search screen builds.
 * toString gives the address, the text a picked suggestion puts into the search field.
 */
public class FolderLabel {

    private String mKey;
    private String mLabel;
    /**
     * Starts empty rather than null, so a label with no search string set still returns a string
     * here.
     */
    private String mSearchString = "";

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getTitle() {
        return mKey;
    }

    public String getSubtitle() {
        return mLabel;
    }

    public String getSearchString() {
        return mSearchString;
    }

    public void setSearchString(String searchString) {
        mSearchString = searchString;
    }

    @Override
    public String toString() {
        // Null until setLabel is called, the same as the subtitle.
        return mLabel;
    }
}
