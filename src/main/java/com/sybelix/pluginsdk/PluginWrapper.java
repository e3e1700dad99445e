/*
 * The host activity calls the static lifecycle methods, and each one forwards the same call to
 * every registered listener in the order they were added. Plugins join with addListener and leave
 * with removeListener. runOnMainThread posts to the main looper, so the runnable runs later, never
 * inside the caller's own call, even when the caller is on the main thread.
 */
package com.sybelix.pluginsdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Hands the host activity's lifecycle to the plugins that listen, and runs their work on the main thread.
public class PluginWrapper {
	// a listener may remove itself while a call goes through the list
	static final List<PluginListener> sListeners = new CopyOnWriteArrayList<PluginListener>();

	public static void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void addListener(PluginListener listener) {
		// The contains check keeps a listener from being added twice, so it never gets a callback
		// twice.
		if (!sListeners.contains(listener))
			sListeners.add(listener);
	}

	public static void removeListener(PluginListener listener) {
		sListeners.remove(listener);
	}

	public static void onCreate() {
		for (PluginListener listener : sListeners)
			listener.onCreate();
	}

	public static void onResume() {
		for (PluginListener listener : sListeners)
			listener.onResume();
	}

	public static void onPause() {
		for (PluginListener listener : sListeners)
			listener.onPause();
	}

	public static void onDestroy() {
		for (PluginListener listener : sListeners)
			listener.onDestroy();
	}

	public static void onNewIntent(Intent intent) {
		for (PluginListener listener : sListeners)
			listener.onNewIntent(intent);
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean taken = false;
		// Every listener is asked, even after one has taken the result, because |= does not
		// short-circuit; the answer is true if any listener took it.
		for (PluginListener listener : sListeners)
			taken |= listener.onActivityResult(requestCode, resultCode, data);
		return taken;
	}

}
