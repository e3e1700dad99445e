/*
 * Keeps one static listener that the game sets and that a user plugin reports into. Setting a
 * listener replaces the one before it, the info table is passed on as given, and a result reported
 * while none is set is dropped.
 */
package com.sybelix.pluginsdk;

import java.util.Hashtable;

// Hands a plugin's login result to the game. Codes: 0 done, 1 failed, 2 cancelled.
public class UserWrapper {

	public interface OnLoginResultListener {
		public void onLoginResult(InterfaceUser plugin, int ret, Hashtable<String, String> info);
	}

	private static OnLoginResultListener sListener = null;

	public static void setListener(OnLoginResultListener listener) {
		sListener = listener;
	}

	public static void onLoginResult(InterfaceUser plugin, int ret, Hashtable<String, String> info) {
		if (sListener != null)
			sListener.onLoginResult(plugin, ret, info);
	}

}
