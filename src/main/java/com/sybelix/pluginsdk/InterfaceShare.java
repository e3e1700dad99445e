/*
 * Starts a share from string-keyed fields; its outcome comes back later through ShareWrapper.
 */
package com.sybelix.pluginsdk;

import java.util.Hashtable;

public interface InterfaceShare {

	public void share(Hashtable<String, String> cpInfo);

}
