// Stand-in for WeChat's Open SDK, which no registry serves: only the members this project uses.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

// Login: asks the player to grant the app a code for the web API.
public final class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;

		public int getType() {
			return 1;
		}
	}

	public static class Resp extends BaseResp {
		public String code;

		public int getType() {
			return 1;
		}
	}
}
