/*
 * Receives progress as a current value against a total.
 */
package ru.pelraro.mailbox;

public interface ProgressListener {
	public void onProgress(int progress, int total);
}
