/*
 * Pages implementing this return true once they have consumed a back press.
 */
package ru.pelraro.ui;

public interface BackPressHandler {

	boolean consumesBackPress();
}
