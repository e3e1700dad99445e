/*
 * Starts a payment from string-keyed order fields; its outcome comes back later through
 * PayWrapper.
 */
package com.sybelix.pluginsdk;

import java.util.Hashtable;

public interface InterfacePay {

	public void payForProduct(Hashtable<String, String> productInfo);

}
