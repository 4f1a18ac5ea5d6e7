/*
 * Mutable login options; by default no timeout, visible, progress shown, load not delayed.
 */
package com.ralnevan.android;

public final class LoginFlags {
	
	public boolean timeoutEnabled = false;
    public boolean visible = true;
	public boolean progressEnabled = true;
	public boolean delayNextLoad = false;
}
