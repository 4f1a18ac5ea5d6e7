/*
 * Gives callers a set of sound-effect methods and a message relay, all bound to one activity. Each
 * sound method logs its action and plays one raw sound resource through the activity's audio
 * player. sendMessage forwards a string to the registered Callback and does nothing when none is
 * set.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.Activity;

import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.MainActivity;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.R;

public class JavaScriptInterface {

    public interface Callback {
        public void onComplete(String message);
    }

    private Callback callback;
    protected Activity activity;

    public JavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void sendMessage(String message) {
        if (callback != null) {
            callback.onComplete(message);
        }
    }

    /**
     * The cast needs the activity passed to the constructor to be a MainActivity; with any other
     * activity every sound method throws ClassCastException.
     */
    public void plow() {
        Log.i("JsInterface", "####### plow");
        ((MainActivity)activity).getAudioPlayer().playSound(R.raw.se_002);
    }
    
    public void sow() {
        Log.i("JsInterface", "####### sow");
        ((MainActivity)activity).getAudioPlayer().playSound(R.raw.se_003);
    }
    
    public void harvest() {
        Log.i("JsInterface", "####### harvest");
        ((MainActivity)activity).getAudioPlayer().playSound(R.raw.se_004);
    }
    
    public void water() {
        Log.i("JsInterface", "####### water");
        ((MainActivity)activity).getAudioPlayer().playSound(R.raw.se_005);
    }
    
    public void trap() {
        Log.i("JsInterface", "####### trap");
        ((MainActivity)activity).getAudioPlayer().playSound(R.raw.se_006);
    }
}
