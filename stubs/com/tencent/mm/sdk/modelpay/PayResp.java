// Stand-in for WeChat's Open SDK, which no registry serves: only the members this project uses.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

// WeChat's answer to a PayReq: unpaid (cancelled) unless the caller sets errCode to ERR_OK.
public class PayResp extends BaseResp {
	public PayResp() {
		errCode = -2;
	}

	public int getType() {
		return 5;
	}
}
