/*
 * Drives IAP through init, prices, purchases, consumes and installed-package checks against an
 * in-memory billing store. The IAPHost shadow takes the place of the game side and logs each
 * native callback as a string in GameHost.calls. Each test asserts on that log and on the latest
 * toast. setUp clears the shared lists, the store and IAP's static query results, so nothing
 * carries from one test to the next. Work posted to the main looper runs only when a test idles
 * it, and Timer-thread work is awaited through awaitCall.
 */
package com.zenlavex.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.zenlavex.host.GameHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * IAP against the in-memory BillingStore. Refreshes and consumes run on java.util.Timer
 * threads, so they are awaited with short bounded polls. Assertions hold whenever a refresh runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHost.IAPHost.class)
public class IAPTest {

	/**
	 * Token for every purchase that should go through; the one purchase paid with the shorter
	 * "short-token" ends in the "Purchase Incorrect" toast instead.
	 */
	static final String LONG_TOKEN = "token-0123456789-0123456789";

	Activity activity;

	@Before
	public void setUp() {
		GameHost.calls.clear();
		GameHost.skus.clear();
		BillingStore.reset();
		// IAP keeps these query results in static fields; without nulling them, one test's
		// purchases or SKU details would still be there in the next.
		IAP.PURCHASES = null;
		IAP.SKU_DETAILS = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The host list is filled before any init so IAPHost.getSKUList can register both SKUs;
		// "gems" is left out of both lists and the store, for the failure cases.
		GameHost.skus.addAll(Arrays.asList("coins", "noads"));
		BillingStore.addProduct("coins", "$0.99");
		BillingStore.addProduct("noads", "$2.99");
	}

	@After
	public void tearDown() {
		GameHost.calls.clear();
		GameHost.skus.clear();
		BillingStore.reset();
	}

	private void initConnected() {
		IAP.init(activity);
		ShadowLooper.idleMainLooper(); // connected, SKU details loaded
	}

	/** Idles the main looper until the host got the call (bounded real-time poll for Timer threads). */
	private static void awaitCall(String call) throws InterruptedException {
		// Six seconds is well past the 2.5 s delayed refresh the first test waits for; each 20 ms
		// sleep lets Timer threads run, and idling then delivers whatever they posted.
		long end = System.currentTimeMillis() + 6000;
		while (!GameHost.calls.contains(call)) {
			// After the deadline this fails with the whole call log in the message.
			assertTrue("no " + call + " in " + GameHost.calls, System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Registers the package with the shadow package manager so IAP.isAppInstalled finds it; the
	 * name is set on both PackageInfo and its ApplicationInfo.
	 */
	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void initRegistersHostSkusLoadsPricesAndReportsOwnedItems() throws Exception {
		BillingStore.addPurchase("noads", LONG_TOKEN);
		initConnected();
		// getSKUList must be the very first host call, ahead of any ownership or purchase report.
		assertEquals("IAP.getSKUList()", GameHost.calls.get(0));
		assertEquals("$0.99", IAP.getPrice("coins"));
		assertEquals("$2.99", IAP.getPrice("noads"));
		// An SKU without loaded details gives an empty string, not null.
		assertEquals("", IAP.getPrice("gems"));

		IAP.purchase("noads"); // owned in the store: restored
		ShadowLooper.idleMainLooper();
		assertTrue(GameHost.calls.contains("IAP.onPurchaseSuccess(noads)"));
		assertEquals("Item Restored", ShadowToast.getTextOfLatestToast());

		awaitCall("IAP.setOwnedSKU(noads)"); // refresh 2.5 s after the SKU details
		// Only SKUs with a purchase in the store are reported as owned.
		assertFalse(GameHost.calls.contains("IAP.setOwnedSKU(coins)"));
		assertTrue(IAP.hasPurchase("noads"));
		assertFalse(IAP.hasPurchase("coins"));
	}

	@Test
	public void purchaseOutcomesCanceledFailedPaidAndRestored() {
		initConnected();
		// With no payNextPurchase armed, the store leaves the flow unpaid, which shows as a
		// cancel.
		IAP.purchase("coins"); // nobody pays
		ShadowLooper.idleMainLooper();
		assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
		IAP.purchase("gems"); // not in the store
		ShadowLooper.idleMainLooper();
		// "gems" has no product in the store; the failure toast carries code 4.
		assertEquals("Purchase Failed : #4", ShadowToast.getTextOfLatestToast());
		assertFalse(GameHost.calls.toString().contains("onPurchaseSuccess"));

		BillingStore.payNextPurchase(LONG_TOKEN);
		IAP.purchase("coins");
		ShadowLooper.idleMainLooper();
		assertTrue(GameHost.calls.contains("IAP.onPurchaseSuccess(coins)"));
		assertEquals("Purchase Success", ShadowToast.getTextOfLatestToast());
		assertTrue(IAP.hasPurchase("coins"));

		GameHost.calls.clear();
		// There is no idle before the asserts: a SKU already known as owned is answered at once
		// with the callback and toast, and no store flow is launched.
		IAP.purchase("coins"); // already known as owned
		assertEquals(Arrays.asList("IAP.onPurchaseSuccess(coins)"), GameHost.calls);
		assertEquals("Item Restored", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void consumeReachesHostForOwnedItemAndFailsForOthers() throws Exception {
		BillingStore.addPurchase("coins", LONG_TOKEN);
		initConnected();
		IAP.consumePurchase("coins");
		// The toast appears at once, before the Timer thread does the consume.
		assertEquals("Processing purchase...", ShadowToast.getTextOfLatestToast());
		awaitCall("IAP.onConsumeSuccess(coins)");
		ShadowLooper.idleMainLooper(); // the refresh after consuming
		assertFalse(IAP.hasPurchase("coins"));

		// "noads" was never bought, so the host gets the failure callback instead.
		IAP.consumePurchase("noads");
		awaitCall("IAP.onConsumeFailed(noads)");
		assertFalse(GameHost.calls.contains("IAP.onConsumeSuccess(noads)"));
	}

	@Test
	public void consumeFromTheGameThreadOrWithoutAPurchaseListReachesTheHost() throws Exception {
		BillingStore.addPurchase("coins", LONG_TOKEN);
		initConnected();
		assertNull(AdMobWrappersTest.thrownOnTheGameThread(() -> IAP.consumePurchase("coins")));
		awaitCall("IAP.onConsumeSuccess(coins)");
		assertEquals("Processing purchase...", ShadowToast.getTextOfLatestToast());

		// PURCHASES is replaced after consumePurchase has returned, so the test counts on the
		// consume reading it later on its Timer thread.
		IAP.consumePurchase("noads");
		// the store could not answer the purchase query: a result without a list
		IAP.PURCHASES = new BillingClient.Builder(activity).setListener((code, purchases) -> {}).build()
				.queryPurchases(BillingClient.SkuType.INAPP);
		awaitCall("IAP.onConsumeFailed(noads)");
	}

	@Test
	public void patchersMakePurchasesFail() {
		initConnected();
		install("com.chelpus.lackypatch");
		// Only the installed package is found; the second one is installed further down.
		assertTrue(IAP.isAppInstalled("com.chelpus.lackypatch"));
		assertFalse(IAP.isAppInstalled("cc.madkite.freedom"));
		// With the first package installed, even a paid flow ends in the "Purchase Incorrect"
		// toast.
		BillingStore.payNextPurchase("short-token");
		IAP.purchase("coins");
		ShadowLooper.idleMainLooper();
		assertEquals("Purchase Incorrect. Contact : support@studio.example if you believe this is an error",
				ShadowToast.getTextOfLatestToast());

		// With the second package also installed, the purchase is refused with the interception
		// toast and no success callback.
		install("cc.madkite.freedom");
		BillingStore.payNextPurchase(LONG_TOKEN);
		IAP.purchase("noads");
		ShadowLooper.idleMainLooper(); // a launched flow would be paid and toast afterwards
		assertEquals("Purchase error! \nBilling intercepted by malicious app.", ShadowToast.getTextOfLatestToast());
		assertFalse(GameHost.calls.toString().contains("onPurchaseSuccess"));
	}

	@Test
	public void purchaseAndConsumeBeforeTheConnectionOnlyToast() {
		IAP.init(activity); // not idled: the client is not ready yet
		IAP.purchase("coins");
		assertEquals("couldn't connect to billing \ntry open Google Play Store app manually and try again",
				ShadowToast.getTextOfLatestToast());
		IAP.consumePurchase("coins");
		assertEquals("please check internet connection and restart app", ShadowToast.getTextOfLatestToast());
		// Before the connection neither call reaches the host; the only call recorded is
		// getSKUList from init.
		assertEquals(Arrays.asList("IAP.getSKUList()"), GameHost.calls);
	}
}
