/*
 * Checks the plugin end to end. setUp points each wrapper's listener at the shared results list,
 * starts a new web API serving the mutable profile map, installs WeChat on the test device, and
 * configures a new plugin against that server before idling the main looper. Each test sends a
 * request out, reads it with WeChatApp.request, answers through an entry activity with
 * WeChatApp.answer, and compares the results strings, "kind code message", in the order they
 * arrived. Answers that pass through the web API come back on the main looper from other threads,
 * so those tests wait with WeChatApp.await; the others see their results as soon as answer
 * returns.
 */
package com.sybelix.pluginsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.pelvavik.yzchz.wxapi.WXEntryActivity;
import com.pelvavik.yzchz.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.sdk.modelbiz.JumpToBizWebview;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wechat.WeChatWebApi;

@RunWith(RobolectricTestRunner.class)
public class IAPWeChatTest {
	/**
	 * Every wrapper callback appends to this list, so its toString shows the order and codes of
	 * all results. An empty message leaves a trailing space, as in "pay 2 ".
	 */
	private final List<String> results = new ArrayList<String>();
	/**
	 * The info of the latest login result. isSupportedTellsWhetherWeChatIsInstalled reads its
	 * accessToken entry as a status.
	 */
	private Hashtable<String, String> loginInfo;
	private Activity game;
	private IAPWeChat plugin;
	private WeChatWebApi webApi;
	/**
	 * The map is copied into a HashMap because Map.of is immutable and one test removes unionid.
	 * The web API keeps this same map, so the removal shows in its answers.
	 */
	private final Map<String, Object> profile = new HashMap<String, Object>(Map.of("openid", "o1", "unionid", "u1",
			"nickname", "Player", "sex", 1, "headimgurl", "http://127.0.0.1/head.png"));

	@Before
	public void setUp() throws Exception {
		// The listeners are static in each wrapper, so setting them here replaces the previous
		// test's listeners.
		UserWrapper.setListener((p, ret, info) -> {
			results.add("login " + ret);
			loginInfo = info;
		});
		PayWrapper.setListener((p, ret, msg) -> results.add("pay " + ret + " " + msg));
		ShareWrapper.setListener((p, ret, msg) -> results.add("share " + ret + " " + msg));
		// This is the same appid and secret that configure gets below; the web API refuses a code
		// exchange with any other pair.
		webApi = new WeChatWebApi("wx1", "secret1", profile);
		WeChatApp.install();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		plugin = new IAPWeChat(game);
		plugin.configDeveloperInfo(info("appid", "wx1", "secret", "secret1", "apiurl", webApi.start()));
		// Idling runs whatever configure left on the main looper before any test starts;
		// configureRegistersWithWeChatAndTheHost relies on this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		webApi.stop();
	}

	/**
	 * Builds a table from alternating keys and values. info() gives an empty table, and an odd
	 * number of arguments throws on pairs[i + 1].
	 */
	private static Hashtable<String, String> info(String... pairs) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			info.put(pairs[i], pairs[i + 1]);
		return info;
	}

	@Test
	public void configureRegistersWithWeChatAndTheHost() {
		assertNotNull(IAPWeChat.getWXAPI());
		assertTrue(PluginWrapper.sListeners.contains(plugin));
	}

	@Test
	public void hostDestroyRemovesThePlugin() {
		// Only onDestroy is called here, so the plugin's removal has to come from its own handling
		// of that call.
		PluginWrapper.onDestroy();
		assertFalse(PluginWrapper.sListeners.contains(plugin));
	}

	@Test
	public void loginEndsWithThePlayersProfile() throws Exception {
		plugin.pluginLogin(info());
		SendAuth.Req req = (SendAuth.Req) WeChatApp.request();
		assertEquals("snsapi_userinfo Android", req.scope + " " + req.state);
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "code1";
		WeChatApp.answer(WXEntryActivity.class, resp);
		// The login result comes only after the plugin has used the code with the web API on other
		// threads, so the test polls the looper.
		WeChatApp.await(() -> !results.isEmpty());
		assertEquals("[login 0]", results.toString());
		// Worked example: unionid, nickname and headimgurl (as headurl) come from the profile, the
		// int sex 1 becomes the string "1", and openid is not part of the expected table.
		assertEquals(info("unionid", "u1", "nickname", "Player", "sex", "1", "headurl", "http://127.0.0.1/head.png"),
				loginInfo);
	}

	@Test
	public void loginWithoutProfileOrWebApiFails() throws Exception {
		// No pluginLogin call is needed first, because an answer to the entry activity is handled
		// on its own. The test expects a profile without unionid to end in code 1.
		profile.remove("unionid");
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "code1";
		WeChatApp.answer(WXEntryActivity.class, resp);
		WeChatApp.await(() -> !results.isEmpty());
		// With the server stopped, the second code exchange fails at the network and also gives 1.
		// The same resp is reused because its code does not matter here.
		webApi.stop();
		WeChatApp.answer(WXEntryActivity.class, resp);
		WeChatApp.await(() -> results.size() > 1);
		assertEquals("[login 1, login 1]", results.toString());
	}

	@Test
	public void cancelledLoginGivesEmptyToken() {
		SendAuth.Resp resp = new SendAuth.Resp();
		// -2 is WeChat's cancel code. No web API call follows it, so the result arrives during
		// answer and no await is needed.
		resp.errCode = -2;
		WeChatApp.answer(WXEntryActivity.class, resp);
		assertEquals("[login 2]", results.toString());
		assertEquals(info("accessToken", "", "openID", ""), loginInfo);
	}

	@Test
	public void payCarriesTheOrderAndHandsOnEachAnswer() {
		plugin.payForProduct(info("partnerid", "p1", "prepayid", "pp1", "noncestr", "n1", "timestamp", "t1",
				"package", "Sign=WXPay", "sign", "s1"));
		PayReq req = (PayReq) WeChatApp.request();
		assertEquals("wx1 p1 pp1 n1 t1 Sign=WXPay s1", String.join(" ", req.appId, req.partnerId, req.prepayId,
				req.nonceStr, req.timeStamp, req.packageValue, req.sign));
		// Each errCode maps to a result code: 0 gives 0, -2 gives 2 with an empty message, and -1
		// gives 1. The answers are passed on one at a time, in that order.
		for (int code : new int[] { 0, -2, -1 }) {
			PayResp resp = new PayResp();
			resp.errCode = code;
			WeChatApp.answer(WXPayEntryActivity.class, resp);
		}
		// A login answer sent to the pay entry activity is expected to produce no result at all,
		// so the list stays at three pay entries.
		WeChatApp.answer(WXPayEntryActivity.class, new SendAuth.Resp());
		assertEquals("[pay 0 支付成功, pay 2 , pay 1 支付失败]", results.toString());
	}

	@Test
	public void shareWithoutWeChatFails() {
		// Without WeChat, the share is expected to fail at once with code 1 and to start no
		// intent, so request() polls for its full second and gives null.
		WeChatApp.uninstall();
		plugin.share(info("type", "word", "text", "hi", "scene", "0"));
		assertEquals("[share 1 没有安装微信]", results.toString());
		assertNull(WeChatApp.request());
	}

	@Test
	public void shareTextGoesWithItsSceneAndHandsOnTheAnswer() {
		plugin.share(info("type", "word", "text", "hi", "scene", "1"));
		SendMessageToWX.Req req = (SendMessageToWX.Req) WeChatApp.request();
		// scene "1" is expected to arrive as the int scene of the request.
		assertEquals(1, req.scene);
		assertEquals("hi", ((WXTextObject) req.message.mediaObject).text);
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		WeChatApp.answer(WXEntryActivity.class, resp);
		// Changing resp after the first answer is harmless because answer has already run that
		// entry activity; the second answer is expected to give 2 with an empty message.
		resp.errCode = -2;
		WeChatApp.answer(WXEntryActivity.class, resp);
		assertEquals("[share 0 分享成功, share 2 ]", results.toString());
	}

	/**
	 * Opaque pixels with random colours from a fixed seed make the same image on every run. Noise
	 * compresses poorly, so the 640x480 PNG below is large.
	 */
	private static Bitmap noise(int width, int height) {
		int[] pixels = new int[width * height];
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void largeLocalPictureIsSentAsSmallJpegWithThumbnail() throws Exception {
		// The picture is written to the activity's cache dir, and imageUrl is a plain file path,
		// not a URL.
		File file = new File(game.getCacheDir(), "big.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			noise(640, 480).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		plugin.share(info("type", "pic", "imageUrl", file.getPath(), "scene", "0"));
		WXMediaMessage msg = ((SendMessageToWX.Req) WeChatApp.request()).message;
		byte[] image = ((WXImageObject) msg.mediaObject).imageData;
		// Expected: the image data stays under 150000 bytes at the full 640 width and begins with
		// 0xff as a JPEG does, while the thumbnail fits in 32767 bytes and is 72 pixels high.
		assertTrue(image.length < 150000);
		assertEquals(640, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
		assertEquals((byte) 0xff, image[0]);
		assertTrue(msg.thumbData.length <= 32767);
		assertEquals(72, BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length).getHeight());
	}

	@Test
	public void pictureAndWebPageThumbnailComeFromHttp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		noise(40, 30).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The latch holds each HTTP reply until the test has idled the main looper. If the
		// download ran on the main thread, idle() would block inside it, await would time out
		// after 2 seconds, and waited would be set.
		CountDownLatch mainThreadFree = new CountDownLatch(1);
		// This is an array so that the handler lambda can write to it.
		boolean[] waited = { false };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/p.png", exchange -> {
			try {
				// With |=, a timeout stays recorded across both requests. The latch stays open
				// after the first share, so only the first download is checked for blocking.
				waited[0] |= !mainThreadFree.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
		try {
			plugin.share(info("type", "pic", "imageUrl", url, "scene", "0"));
			shadowOf(Looper.getMainLooper()).idle(); // the download must not hold the main thread
			mainThreadFree.countDown();
			// request() idles and polls for up to a second, which gives the background download
			// time to finish.
			byte[] image = ((WXImageObject) ((SendMessageToWX.Req) WeChatApp.request()).message.mediaObject).imageData;
			assertEquals(40, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
			// There is no title key here, and the test expects text to become the web page's
			// title.
			plugin.share(info("type", "url", "url", "http://game/", "imageUrl", url, "text", "come", "scene", "0"));
			WXMediaMessage msg = ((SendMessageToWX.Req) WeChatApp.request()).message;
			assertEquals("come", msg.title);
			// Height 30 is the 40x30 source's own height.
			assertEquals(30, BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length).getHeight());
			assertFalse(waited[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void webPageNamingThePackageTakesShareAsset() {
		// The test expects an imageUrl equal to the package name, which is neither a file path nor
		// an http URL, still to give a thumbnail 64 pixels wide.
		plugin.share(info("type", "url", "url", "http://game/", "imageUrl", game.getPackageName(), "title", "T",
				"text", "come", "scene", "0"));
		WXMediaMessage msg = ((SendMessageToWX.Req) WeChatApp.request()).message;
		// When a title is given, title and text are expected to go to title and description.
		assertEquals("T come", msg.title + " " + msg.description);
		assertEquals(64, BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length).getWidth());
	}

	@Test
	public void followSendsTheOfficialAccount() {
		// Attention is expected to send a JumpToBizWebview request and gotoPublicWechat a
		// JumpToBizProfile, each with the id as toUserName.
		plugin.Attention("gh_1");
		assertEquals("gh_1", ((JumpToBizWebview.Req) WeChatApp.request()).toUserName);
		plugin.gotoPublicWechat("gh_2");
		assertEquals("gh_2", ((JumpToBizProfile.Req) WeChatApp.request()).toUserName);
	}

	@Test
	public void isSupportedTellsWhetherWeChatIsInstalled() {
		// isSupported reports through the login listener by way of the main looper, always with
		// code 2: accessToken "1" when WeChat is installed and "2" when it is not.
		plugin.isSupported();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", loginInfo.get("accessToken"));
		WeChatApp.uninstall();
		plugin.isSupported();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[login 2, login 2]", results.toString());
		assertEquals("2", loginInfo.get("accessToken"));
	}

	@Test
	public void entryActivitiesHandWeChatsRequestsToOnReqAndClose() {
		// When WeChat sends a request rather than a response, each entry activity is expected to
		// finish without any wrapper result.
		assertTrue(WeChatApp.answer(WXEntryActivity.class, new SendAuth.Req()).isFinishing());
		assertTrue(WeChatApp.answer(WXPayEntryActivity.class, new SendAuth.Req()).isFinishing());
		assertEquals("[]", results.toString());
	}
}
