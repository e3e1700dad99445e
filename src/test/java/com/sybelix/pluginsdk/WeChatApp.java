/*
 * The steps share Robolectric's device state. install and uninstall change the shadow package
 * manager that isWXAppInstalled queries, request reads the next intent the app started, and answer
 * builds an entry activity around a message. Messages travel both ways as serializable extras
 * under WXAPIFactory.EXTRA_MESSAGE, the key that handleIntent reads.
 */
package com.sybelix.pluginsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Plays WeChat on the test device: it is installed, takes the request that the app opened it with,
// and answers by opening one of the app's entry activities.
class WeChatApp {

	static void install() {
		PackageInfo info = new PackageInfo();
		info.packageName = WXAPIFactory.WECHAT_PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static void uninstall() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(WXAPIFactory.WECHAT_PACKAGE);
	}

	// the request of the next intent that opened WeChat, or null when none comes within a second
	static BaseReq request() {
		Intent intent = null;
		for (int i = 0; i < 50 && intent == null; i++) {
			// The first pass does not wait and later passes wait 20 ms each, so 50 passes come to
			// about a second.
			LockSupport.parkNanos(i == 0 ? 0 : 20000000);
			// Idling before the check lets work posted to the main looper, such as a send that
			// follows a download, start its activity in time.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		// An intent without the extra gives null here.
		return intent == null ? null : (BaseReq) intent.getSerializableExtra(WXAPIFactory.EXTRA_MESSAGE);
	}

	static Activity answer(Class<? extends Activity> entry, Serializable message) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry)
				.putExtra(WXAPIFactory.EXTRA_MESSAGE, message);
		// Only create() runs, so onCreate has handled the intent and may have called finish; the
		// idle that follows runs anything it posted.
		Activity activity = Robolectric.buildActivity(entry, intent).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// runs the main looper until done: the web API's answers are posted to it from the HTTP threads
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 20 ms, about 20 seconds. When time runs out it returns without an
		// error and leaves the caller's assertions to fail.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
