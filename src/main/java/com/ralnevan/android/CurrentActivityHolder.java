package com.ralnevan.android;

import android.app.Activity;

/**
 * The CurrentActivityHolder stores references to the currently selected Activity
 */
public final class CurrentActivityHolder {

    /**
     * Created lazily on first getInstance call, without locking.
     */
    private static CurrentActivityHolder instance = null;
    
    public static CurrentActivityHolder getInstance()
    {
        if (CurrentActivityHolder.instance == null) {
            CurrentActivityHolder.instance = new CurrentActivityHolder();
        }
        return CurrentActivityHolder.instance;
    }
    
    private CurrentActivityHolder(){
        this.activity = null;
    }
    
    /**
     * Current Activity
     */
    private Activity activity;

    /**
     * Get current activity
     * @return The current activity
     */
    public final Activity getActivity() {
        return this.activity;
    }

    /**
     * Set the current activity
     * @param activity The activity to set as the current one
     */
    public final void setActivity(Activity activity) {
        // Keeps a strong reference to the activity. Null is accepted and clears it, as
        // Ralnevan.popActivity does on an empty stack.
        this.activity = activity;
    }
}
