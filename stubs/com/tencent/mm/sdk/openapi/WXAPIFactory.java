// Stand-in for WeChat's Open SDK, which no registry serves: only the members this project uses.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.io.Serializable;

public class WXAPIFactory {
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	// the extra of an intent between the app and WeChat that holds a BaseReq or a BaseResp
	public static final String EXTRA_MESSAGE = "wxapi_message";

	/**
	 * appId and checkSignature are ignored here, unlike the real SDK, which verifies WeChat's
	 * signature when asked.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public void unregisterApp() {
			}

			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			// The real SDK also checks WeChat's supported API level.
			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}

			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled())
					return false;
				context.startActivity(new Intent().setPackage(WECHAT_PACKAGE).putExtra(EXTRA_MESSAGE, req));
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
				if (message instanceof BaseResp)
					handler.onResp((BaseResp) message);
				else if (message instanceof BaseReq)
					handler.onReq((BaseReq) message);
				else
					return false;
				return true;
			}
		};
	}
}
