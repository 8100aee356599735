/*
 * An empty marker interface that declares no methods to implement.
 */
package ru.pelraro.ui;

public interface ContentMarker {

}
