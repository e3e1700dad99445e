// Stand-in for WeChat's Open SDK, which no registry serves: only the members this project uses.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

// Share: sends a message to a WeChat scene (0 a chat, 1 the moments, 2 favourites).
public final class SendMessageToWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;

		public int getType() {
			return 2;
		}
	}

	public static class Resp extends BaseResp {
		public int getType() {
			return 2;
		}
	}
}
