/*
 * Holds shared constants: preference keys, the selected store id and name, and feedback mail
 * fields. It also keeps a fixed list of raw alarm sounds. getFeedbackMailBody builds a mail body
 * that ends with device and build details.
 */
package com.lanbetor.antitheftalarm;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * A utility class that holds shared constants and helpers.
 *
 */

public class Util {
	/**
	 * Preference key for the chosen sound; KEY_SOUND_DEF_ID is its default value.
	 */
	public static final String KEY_SOUND_ID = "KEY_SOUND_ID";
	public static final int KEY_SOUND_DEF_ID = 7;
	public static final int STORE_INT_GOOGLE = 1;
	public static final int STORE_INT_AMAZON =2;
	public static final int STORE_INT_SLIDEME =3;
	public static final int STORE_INT_NOOK = 4;

	/**
	 * Mutable static values, set by default to the Google store constants.
	 */
	public static int APPSTORE_ID = STORE_INT_GOOGLE;
	private static String STORE_GOOGLE = "PlayStore";
	public static String APPSTORE_NAME = STORE_GOOGLE;
	
	public static String EXTRA_EMAIL = "support@app-feedback.example";
	public static String EXTRA_SUBJECT = "Proximi ATA ";
	public static String EXTRA_CONTENT = "Hello,\n";
	public static String EXTRA_CONTACT_SUBJECT = "Proximi ATA Feedback ";
	
	public static String CONST_ALARM_STATE = "alarm_enable";
	
	/**
	 * Builds a greeting, blank lines and a dotted separator, then model, release, display build
	 * and the app_build string, each on its own line, with no newline after the last.
	 */
	public static String getFeedbackMailBody(Context context) {
		String feedbackBody = "Hello,\n";
		feedbackBody += "\n\n\n..............";
		feedbackBody += "\nDevice - " + Build.MODEL + "\n";
		feedbackBody += "Android - " + Build.VERSION.RELEASE + "\n";
		feedbackBody += "OS - "+ Build.DISPLAY+"\n";
		feedbackBody += "Build - "+ context.getString(R.string.app_build);
		return feedbackBody;
	}

	/**
	 * Filled once by the static block when the class loads, so index 0 is sound1 and index 8 is
	 * sound9.
	 */
	public static ArrayList<Integer> soundFiles = new ArrayList<Integer>();
	static {
		soundFiles.add(R.raw.sound1);
		soundFiles.add(R.raw.sound2);
		soundFiles.add(R.raw.sound3);
		soundFiles.add(R.raw.sound4);
		soundFiles.add(R.raw.sound5);
		soundFiles.add(R.raw.sound6);
		soundFiles.add(R.raw.sound7);
		soundFiles.add(R.raw.sound8);
		soundFiles.add(R.raw.sound9);
	}
}
