package com.ralnevan.android;

import android.app.Activity;

import java.util.Stack;

/**
 * This class manages the ActivityStack.  It will return the most recently pushed Activity. 
 */
public final class ActivityStack extends Stack
{
    /**
     * Created lazily on first getInstance call, without locking.
     */
    private static ActivityStack instance;

    private ActivityStack()
    {
    }
    
    public static ActivityStack getInstance()
    {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * Remove an activity
     * This function removes the Activity from the ActivityStack.  
     * If the activity is at the top, pop it.  Normally, this will be the top Activity.
     * @param activity The activity to remove.
     */
    public final void removeActivity(Activity activity)
    {
        // The topmost entry of the activity is removed, wherever it is in the stack.
        int index = this.lastIndexOf(activity);
        if (index >= 0)
        {
            this.removeElementAt(index);
        }
    }

    /**
     * The top activity
     * @return The top Activity on the Stack.  Null if empty
     */
    public final Activity topActivity()
    {
        // Returns null when empty instead of throwing EmptyStackException.
        return this.isEmpty() ? null : (Activity) super.peek();
    }
    
    /**
     * Overridden so that peek also returns null on an empty stack.
     */
    @Override
    public final Object peek()
    {
        return this.topActivity();
    }
}
