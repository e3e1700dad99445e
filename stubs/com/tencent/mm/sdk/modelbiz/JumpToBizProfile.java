// Stand-in for WeChat's Open SDK, which no registry serves: only the members this project uses.
package com.tencent.mm.sdk.modelbiz;

import com.tencent.mm.sdk.modelbase.BaseReq;

// Opens an official account's profile in WeChat.
public final class JumpToBizProfile {
	public static class Req extends BaseReq {
		public String toUserName;
		public int profileType;
		public String extMsg;

		public int getType() {
			return 3;
		}
	}
}
