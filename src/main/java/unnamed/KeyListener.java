/*
 * Receives one key code per press, as HumanPlayer's cursor handling does.
 */
package unnamed;

public abstract interface KeyListener {
	public void onKey(int keyCode);
}
