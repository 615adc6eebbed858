package com.lanbetor.antitheftalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

/**
 * The one player of the app: loops the chosen alarm sound until it is stopped.
 */
public class SoundPlayer {
	/**
	 * Created on first use; every caller shares this player, so stopSound reaches the one that
	 * plays.
	 */
	private static SoundPlayer instance;
	public boolean isPlaying = false;
	MediaPlayer mediaPlayer;

	public static SoundPlayer getInstance() {
		if (instance == null) instance = new SoundPlayer();
		return instance;
	}

	/**
	 * Plays the entry of Util.soundFiles whose index is stored under Util.KEY_SOUND_ID.
	 */
	public void playSound(Context context) {
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
		mediaPlayer = MediaPlayer.create(context, Util.soundFiles.get(SP.getInt(Util.KEY_SOUND_ID, Util.KEY_SOUND_DEF_ID)));
		mediaPlayer.setLooping(true);
		mediaPlayer.start();
		isPlaying = true;
	}

	public void stopSound() {
		// With nothing playing this only clears the flag, so it may be called at any time, as the
		// tests' setUp does.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPlaying = false;
	}
}
