// Stand-in for WeChat's Open SDK, which no registry serves: only the members this project uses.
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

// A request between the app and WeChat.
public abstract class BaseReq implements Serializable {
	public String transaction;

	public abstract int getType();
}
