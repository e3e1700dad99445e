// Stand-in for WeChat's Open SDK, which no registry serves: only the members this project uses.
package com.tencent.mm.sdk.modelbiz;

import com.tencent.mm.sdk.modelbase.BaseReq;

// Opens an official account's page in WeChat.
public final class JumpToBizWebview {
	public static class Req extends BaseReq {
		public String toUserName;
		public int webType;

		public int getType() {
			return 4;
		}
	}
}
