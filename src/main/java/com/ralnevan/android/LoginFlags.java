package com.ralnevan.android;

/**
 * Plain holder of public mutable flags, defaulting to two false and two true.
 */
public final class LoginFlags {
	
	public boolean disabledOption = false;
    public boolean enabledOption = true;
	public boolean secondEnabledOption = true;
	public boolean secondDisabledOption = false;
}
