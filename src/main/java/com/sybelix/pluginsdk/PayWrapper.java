/*
 * Keeps one static listener that the game sets and that a pay plugin reports into. Setting a
 * listener replaces the one before it, and a result reported while none is set is dropped without
 * notice.
 */
package com.sybelix.pluginsdk;

// Hands a plugin's pay result to the game. Codes: 0 done, 1 failed, 2 cancelled.
public class PayWrapper {

	public interface OnPayResultListener {
		public void onPayResult(InterfacePay plugin, int ret, String msg);
	}

	private static OnPayResultListener sListener = null;

	public static void setListener(OnPayResultListener listener) {
		sListener = listener;
	}

	public static void onPayResult(InterfacePay plugin, int ret, String msg) {
		if (sListener != null)
			sListener.onPayResult(plugin, ret, msg);
	}

}
