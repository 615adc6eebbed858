package com.lanbetor.antitheftalarm;

/**
 * Preference keys shared by the screens and the service.
 */
public class Const {
	/**
	 * Read with default false, so notifications stay off until ticked.
	 */
	public static final String KEY_PREF_NOTIF = "KEY_PREF_NOTIF";
}
