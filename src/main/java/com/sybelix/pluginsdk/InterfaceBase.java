/*
 * The shared setup that every plugin kind takes: string-keyed developer settings, a debug switch
 * and version reports.
 */
package com.sybelix.pluginsdk;

import java.util.Hashtable;

public interface InterfaceBase {

	public void configDeveloperInfo(Hashtable<String, String> devInfo);

	public void setDebugMode(boolean debug);

	public String getSDKVersion();

	public String getPluginVersion();

}
