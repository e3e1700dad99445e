/*
 * Walks one session in the order the plugin needs. The wrapper listeners are set before any call,
 * then the developer settings are configured and the main looper is idled so anything that
 * configure posted has run. After that, login, payment and sharing each send a request, which
 * WeChatApp picks up and answers by opening an entry activity. Only login waits, on the loggedIn
 * flag, because its result comes after the plugin's trip to the web API on other threads; the pay
 * and share results are printed within answer's own looper idle.
 */
package com.sybelix.pluginsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pelvavik.yzchz.wxapi.WXEntryActivity;
import com.pelvavik.yzchz.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wechat.WeChatWebApi;

// The game's part, run under Robolectric: it loads the WeChat plugin, logs in, pays and shares,
// while WeChatApp plays WeChat on the device and WeChatWebApi its web API. Run: mvn -q test -Dtest=GameExample
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	/**
	 * Set by the login listener on the main looper, for any result code. await polls this flag, so
	 * login counts as finished once any result has come back.
	 */
	private boolean loggedIn = false;

	@Test
	public void play() throws Exception {
		WeChatApp.install();
		// The web API accepts only this appid and secret, which match devInfo below, and it trades
		// any non-null code for this profile.
		WeChatWebApi webApi = new WeChatWebApi("wxgame", "gamesecret", Map.of("openid", "openid-7",
				"unionid", "unionid-7", "nickname", "Lin", "sex", 2, "headimgurl", "http://127.0.0.1/lin.png"));
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		IAPWeChat plugin = new IAPWeChat(game);
		UserWrapper.setListener((p, ret, info) -> {
			System.out.println("login result: " + ret + " " + info);
			loggedIn = true;
		});
		PayWrapper.setListener((p, ret, msg) -> System.out.println("pay result: " + ret + " \"" + msg + "\""));
		ShareWrapper.setListener((p, ret, msg) -> System.out.println("share result: " + ret + " \"" + msg + "\""));

		Hashtable<String, String> devInfo = new Hashtable<String, String>();
		devInfo.put("appid", "wxgame");
		devInfo.put("secret", "gamesecret");
		// start() binds a free port and returns its base URL, so the web API has to be started
		// before configure.
		devInfo.put("apiurl", webApi.start());
		plugin.configDeveloperInfo(devInfo);
		shadowOf(Looper.getMainLooper()).idle();

		plugin.pluginLogin(new Hashtable<String, String>());
		System.out.println("WeChat asked to log in: " + WeChatApp.request().getClass().getName());
		SendAuth.Resp auth = new SendAuth.Resp();
		auth.code = "code-1";
		// errCode stays 0, so this is a granted login. Its result comes only after the code has
		// gone to the web API, which is why await follows.
		WeChatApp.answer(WXEntryActivity.class, auth);
		WeChatApp.await(() -> loggedIn);

		Hashtable<String, String> order = new Hashtable<String, String>();
		order.put("partnerid", "partner-1");
		order.put("prepayid", "prepay-1");
		order.put("noncestr", "nonce-1");
		order.put("timestamp", "1700000000");
		order.put("package", "Sign=WXPay");
		order.put("sign", "sign-1");
		plugin.payForProduct(order);
		System.out.println("WeChat asked to pay: " + WeChatApp.request().getClass().getName());
		// A new PayResp has errCode -2, so this answer reports a cancelled payment, result code 2
		// with an empty message.
		WeChatApp.answer(WXPayEntryActivity.class, new PayResp());

		Hashtable<String, String> text = new Hashtable<String, String>();
		text.put("type", "word");
		text.put("text", "Come and play!");
		text.put("scene", "0");
		// type word sends plain text, and scene 0 is the chat scene in SendMessageToWX's codes.
		plugin.share(text);
		System.out.println("WeChat asked to share: " + WeChatApp.request().getClass().getName());
		WeChatApp.answer(WXEntryActivity.class, new SendMessageToWX.Resp());

		// The tests expect the plugin to remove itself on onDestroy, so the value printed below is
		// false.
		PluginWrapper.onDestroy();
		System.out.println("host destroyed; plugin still listening: " + PluginWrapper.sListeners.contains(plugin));
		webApi.stop();
	}
}
