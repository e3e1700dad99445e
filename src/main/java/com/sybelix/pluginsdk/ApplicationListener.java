/*
 * Callbacks a proxy application forwards: creation, base-context attachment and configuration
 * changes.
 */
package com.sybelix.pluginsdk;

import android.content.Context;
import android.content.res.Configuration;

public interface ApplicationListener {

	public void onProxyCreate();

	public void onProxyAttachBaseContext(Context baseContext);

	public void onProxyConfigurationChanged(Configuration newConfig);

}
