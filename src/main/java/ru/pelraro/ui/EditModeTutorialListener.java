/*
 * Hosts implement this to show the edit-mode tutorial on request.
 */
package ru.pelraro.ui;

public interface EditModeTutorialListener {

    void showEditModeTutorial();

}
