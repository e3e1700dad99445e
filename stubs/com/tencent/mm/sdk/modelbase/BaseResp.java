// Stand-in for WeChat's Open SDK, which no registry serves: only the members this project uses.
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

// WeChat's answer to a request.
public abstract class BaseResp implements Serializable {
	public interface ErrCode {
		int ERR_OK = 0;
	}

	public int errCode;

	public abstract int getType();
}
