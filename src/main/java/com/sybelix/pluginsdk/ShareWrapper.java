/*
 * Keeps one static listener that the game sets and that a share plugin reports into. Setting a
 * listener replaces the one before it, and a result reported while none is set is dropped without
 * notice.
 */
package com.sybelix.pluginsdk;

// Hands a plugin's share result to the game. Codes: 0 done, 1 failed, 2 cancelled.
public class ShareWrapper {

	public interface OnShareResultListener {
		public void onShareResult(InterfaceShare plugin, int ret, String msg);
	}

	private static OnShareResultListener sListener = null;

	public static void setListener(OnShareResultListener listener) {
		sListener = listener;
	}

	public static void onShareResult(InterfaceShare plugin, int ret, String msg) {
		if (sListener != null)
			sListener.onShareResult(plugin, ret, msg);
	}

}
