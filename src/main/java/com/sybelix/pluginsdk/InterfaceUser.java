/*
 * Login, login state and logout; a login's outcome comes back later through UserWrapper.
 */
package com.sybelix.pluginsdk;

import java.util.Hashtable;

public interface InterfaceUser {

	public void pluginLogin(Hashtable<String, String> info);

	public boolean isLoggedIn();

	public void logout();

}
