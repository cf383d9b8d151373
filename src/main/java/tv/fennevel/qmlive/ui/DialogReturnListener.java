/*
 * Callback through which a dialog hands its chosen value back to the caller.
 */
package tv.fennevel.qmlive.ui;

public abstract class DialogReturnListener<T> {
	public abstract void onReceivedReturnValue(T result);
}
