package ru.pelraro.components.phonegallerrybrowser.base;

/**
 * A screen that hosts the choice of items of type T.
 */
public interface SelectionHost<T> {
}
