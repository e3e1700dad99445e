/*
 * The host activity's lifecycle as a plugin receives it through PluginWrapper. onActivityResult
 * answers whether this plugin took the result.
 */
package com.sybelix.pluginsdk;

import android.content.Intent;

public interface PluginListener {

	public void onCreate();

	public void onResume();

	public void onPause();

	public void onDestroy();

	public void onNewIntent(Intent intent);

	public boolean onActivityResult(int requestCode, int resultCode, Intent data);

}
