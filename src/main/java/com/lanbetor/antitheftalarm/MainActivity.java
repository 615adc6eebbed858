/*
 * The launcher screen restores the armed flag, the notification checkbox and the sound choice from
 * the default SharedPreferences, and writes each change back with commit(). Arming starts
 * TheService and disarming stops it. The stop button is kept in static state so that the static
 * enableStopButton can switch it without an activity instance, and showSoundStop lets a newly
 * created screen show the current playing state.
 */
package com.lanbetor.antitheftalarm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ToggleButton;

/**
 * The launcher screen: arms and disarms the alarm, silences it, and holds its settings.
 */
public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener {
	/** True while the alarm sounds, so that a reopened screen enables its stop button. */
	public static boolean showSoundStop = false;
	/**
	 * Static so the static enableStopButton can reach it; each onCreate replaces it with the
	 * newest screen's button.
	 */
	private static Button stopButton;
	private SharedPreferences SP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		SP = PreferenceManager.getDefaultSharedPreferences(this);
		((ToggleButton) findViewById(R.id.arm)).setChecked(SP.getBoolean(Util.CONST_ALARM_STATE, false));
		((CheckBox) findViewById(R.id.notif)).setChecked(SP.getBoolean(Const.KEY_PREF_NOTIF, false));
		Spinner sound = (Spinner) findViewById(R.id.sound);
		// The spinner position is the index into Util.soundFiles that SoundPlayer plays, so
		// spinner entries must stay in the same order as that list; position 2 plays R.raw.sound3.
		sound.setSelection(SP.getInt(Util.KEY_SOUND_ID, Util.KEY_SOUND_DEF_ID));
		sound.setOnItemSelectedListener(this);
		stopButton = (Button) findViewById(R.id.stop_sound);
		// A screen opened while the alarm sounds starts with its stop button enabled.
		enableStopButton(showSoundStop);
	}

	public static void enableStopButton(boolean enable) {
		// The service may sound the alarm before this screen was ever opened.
		if (stopButton != null) stopButton.setEnabled(enable);
	}

	public void onArm(View view) {
		boolean armed = ((ToggleButton) view).isChecked();
		// Saved synchronously before the service is started or stopped, so a screen opened later
		// shows the same toggle state.
		SP.edit().putBoolean(Util.CONST_ALARM_STATE, armed).commit();
		Intent intent = new Intent(this, TheService.class);
		if (armed) startService(intent);
		else stopService(intent);
	}

	public void onStopSound(View view) {
		SoundPlayer.getInstance().stopSound();
		// Cleared so screens opened afterwards also start with the stop button disabled.
		showSoundStop = false;
		enableStopButton(false);
	}

	public void onNotif(View view) {
		SP.edit().putBoolean(Const.KEY_PREF_NOTIF, ((CheckBox) view).isChecked()).commit();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Stores the raw position; playSound reads it at the next alarm, so a change does not
		// affect a sound already playing.
		SP.edit().putInt(Util.KEY_SOUND_ID, position).commit();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void onWalkthrough(View view) {
		startActivity(new Intent(this, WalkthroughActivity.class));
	}

	public void onFeedback(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This MIME type asks the chooser for apps that send mail messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { Util.EXTRA_EMAIL });
		intent.putExtra(Intent.EXTRA_SUBJECT, Util.EXTRA_CONTACT_SUBJECT);
		intent.putExtra(Intent.EXTRA_TEXT, Util.getFeedbackMailBody(this));
		startActivity(Intent.createChooser(intent, getString(R.string.feedback)));
	}
}
