/*
 * Plays one looping background track at a time through a MediaPlayer, and short effects through a
 * SoundPool of up to ten streams. Track resource ids are tracked so that starting the current
 * track again does nothing and the last stopped track can be resumed by restartMusic. Effect
 * resource ids map to pool sound ids: loadSound fills the map and playSound reads it. onDestroy
 * stops the music and releases the pool.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

public class AudioPlayer {
    private MediaPlayer mediaPlayer;
    /**
     * 0 serves as "no track" for both ids, which is why restartMusic does nothing before any track
     * has been stopped.
     */
    private int previousBGMResid = 0;
    private int currentBGMResid = 0;

    private final SoundPool soundPool;
    private final Map<Integer, Integer> soundMap;
    private final static int MAX_SOUND = 10;

    public AudioPlayer() {
        soundPool = new SoundPool(MAX_SOUND, AudioManager.STREAM_MUSIC, 0);
        soundMap = new HashMap<Integer, Integer>();
    }

    public void startMusic(Context context, int resid) {
        // Only the current id is compared, and stopMusic resets it to 0, so a stopped track is
        // started again here.
        if (currentBGMResid != resid) {
            playMusic(context, resid);
        }
    }

    public void restartMusic(Context context) {
        if (previousBGMResid != 0) {
            playMusic(context, previousBGMResid);
        }
    }

    private void playMusic(Context context, int resid) {
        // Stopping first moves the outgoing id into previousBGMResid before the new id becomes
        // current.
        stopMusic();

        currentBGMResid = resid;

        mediaPlayer = MediaPlayer.create(context, resid);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    public void stopMusic() {
        // A player that exists but is not playing is left alone, and in that case neither id
        // changes.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            previousBGMResid = currentBGMResid;
            currentBGMResid = 0;
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void loadSound(Context context, int resId) {
        // Loading the same resource again replaces its entry with the newer pool id.
        soundMap.put(resId, soundPool.load(context, resId, 1));
    }

    /**
     * Ids never passed to loadSound are ignored. A loaded sound plays at full volume on both
     * channels, with no loop, at normal rate.
     */
    public void playSound(int resourceId) {
        if (soundMap.containsKey(resourceId)) {
            int soundId = soundMap.get(resourceId).intValue();
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    public void releaseSound() {
        if (soundPool != null) {
            soundPool.release();
        }
    }
    public void onDestroy() {
        stopMusic();
        releaseSound();
    }
}
