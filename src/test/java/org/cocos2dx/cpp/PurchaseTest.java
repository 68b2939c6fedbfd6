/*
 * Checks AppActivity's in-app purchase flow against two billing stores. One is bound at a plain
 * launch and, as these tests show, fails every purchase. The other is PaidStore, handed to the
 * activity's bind request through a Binder. Game results are read as call strings from
 * Cocos2dxActivity.nativeGameCalls and restore answers from AndroidNDKHelper.sent.
 * Backend.receiptCheck decides which receipts the backend accepts, while Backend.receipts and
 * Backend.logs record what reached it.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import backend.Backend;

import com.android.vending.billing.IInAppBillingService;
import com.easyndk.classes.AndroidNDKHelper;
import com.lanrilia.project.pororocon.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class PurchaseTest {

    /** A store where things were paid for: test code only. */
    static class PaidStore implements IInAppBillingService {
        /**
         * owned answers the inapp query and subs the "subs" query; each holds purchase JSON.
         * consumed records tokens in call order.
         */
        final List<String> owned = new ArrayList<>(), subs = new ArrayList<>(), consumed = new ArrayList<>();
        /**
         * When set, getPurchases throws RemoteException, as an unreachable store would.
         */
        boolean down;

        public Bundle getSkuDetails(int v, String pkg, String type, Bundle skus) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            return b;
        }

        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // The buy intent is an immutable PendingIntent that carries the requested sku.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("buy").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        public Bundle getPurchases(int v, String pkg, String type, String token) throws RemoteException {
            if (down) {
                throw new RemoteException("store down");
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // The list is handed out as a copy, and the query type picks which list.
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>("subs".equals(type) ? subs : owned));
            return b;
        }

        public int consumePurchase(int v, String pkg, String token) {
            consumed.add(token);
            return 0;
        }

        public IBinder asBinder() {
            // The activity reaches this store through the Binder built in launchWithPaidStore, so
            // this method is not relied on.
            return null;
        }
    }

    static String purchase(String sku) throws Exception {
        // For example, purchase("x") gives
        // {"orderId":"o-x","productId":"x","purchaseToken":"t-x"}, so consumed tokens read "t-"
        // plus the sku.
        return new JSONObject().put("orderId", "o-" + sku).put("productId", sku).put("purchaseToken", "t-" + sku).toString();
    }

    private PaidStore store;

    @Before
    public void clear() {
        LaunchedApp.backend();
        Backend.receipts.clear();
        Backend.logs.clear();
        // Receipts start rejected; a test opts in to acceptance. The same is restored after each
        // test because the hook is static.
        Backend.receiptCheck = receipt -> false;
        AndroidNDKHelper.sent.clear();
        // Drains game calls left from earlier tests, so game() sees only this test's.
        Cocos2dxActivity.nativeGameCalls();
    }

    @After
    public void unpaid() {
        Backend.receiptCheck = receipt -> false;
    }

    /** AppActivity bound to the paid test store instead of the stand-in. */
    private AppActivity launchWithPaidStore() {
        store = new PaidStore();
        Binder binder = new Binder();
        // attachInterface makes the Binder return store itself for the billing descriptor. It is
        // registered for the vending bind intent before launch, so the activity binds to it.
        binder.attachInterface(store, IInAppBillingService.DESCRIPTOR);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), binder);
        return LaunchedApp.launch();
    }

    private static String game() {
        // Idling first includes results the activity posted to the main looper.
        ShadowLooper.idleMainLooper();
        return Cocos2dxActivity.nativeGameCalls();
    }

    @Test
    public void unpaidStoreFailsEveryPurchaseAndTheGameHearsByItemName() {
        AppActivity app = LaunchedApp.launch();
        // The game hears the result by item name: story items through nativeCppResultStory, game
        // items through nativeCppResultGame, everything else through nativeCppResultPurchase. 0
        // means failure.
        app.purchaseInAppJni("", "pororocon.story.01");
        assertEquals("nativeCppResultStory(0)\n", game());
        app.purchaseInAppJni("", "pororocon.game.02");
        assertEquals("nativeCppResultGame(0)\n", game());
        app.purchaseInAppJni("", "pororocon.candy.100");
        assertEquals("nativeCppResultPurchase(0)\n", game());
        app.purchaseInAppJni("", "pororocon.ticket.011");
        assertEquals("nativeCppResultPurchase(0)\n", game());
        // The ticket is a subscription, and a failed subscription also shows the cannot_subs
        // toast.
        assertEquals(app.getString(R.string.cannot_subs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedCandyAndInvalidCopiesAreConsumedBeforeBuying() throws Exception {
        AppActivity app = launchWithPaidStore();
        // An owned candy is consumed before a new buy, so it can be bought again.
        store.owned.add(purchase("pororocon.candy.100"));
        app.purchaseInAppJni("", "pororocon.candy.100");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("t-pororocon.candy.100"), store.consumed);

        // Receipts are still rejected here, so the owned story copy counts as invalid and is
        // consumed too.
        store.owned.add(purchase("pororocon.story.01"));
        app.purchaseInAppJni("", "pororocon.story.01");
        ShadowLooper.idleMainLooper();
        assertEquals("t-pororocon.story.01", store.consumed.get(1));

        Backend.receiptCheck = receipt -> true;
        // Once the receipt is accepted, the owned story is kept: no new consume and no game call.
        app.purchaseInAppJni("", "pororocon.story.01");
        ShadowLooper.idleMainLooper();
        assertEquals(2, store.consumed.size());
        assertEquals("", game());
    }

    @Test
    public void receiptNotValidIsAskedThreeTimesThenFails() throws Exception {
        AppActivity app = launchWithPaidStore();
        app.purchaseInAppJni("", "pororocon.item.01");
        // 1001 is the request code the activity's buy result comes back under.
        app.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase("pororocon.item.01")));
        ShadowLooper.idleMainLooper();
        assertEquals(1, Backend.receipts.size());
        // A rejected receipt is checked at once, then twice more, each after one second of main
        // looper time: 1 becomes 3. Only then does the failure toast and result 0 follow.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, Backend.receipts.size());
        assertEquals(app.getString(R.string.cannot_receipt), ShadowToast.getTextOfLatestToast());
        assertEquals("nativeCppResultPurchase(0)\n", game());
    }

    @Test
    public void validReceiptSucceedsAndConsumesCandy() throws Exception {
        AppActivity app = launchWithPaidStore();
        Backend.receiptCheck = receipt -> true;
        app.purchaseInAppJni("", "pororocon.candy.100");
        app.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase("pororocon.candy.100")));
        // An accepted receipt reports 1, and candy is consumed once so it can be bought again.
        assertEquals("nativeCppResultPurchase(1)\n", game());
        assertEquals(List.of("t-pororocon.candy.100"), store.consumed);
    }

    @Test
    public void cancelledOrBrokenPurchaseAnswersAndIsLogged() {
        AppActivity app = LaunchedApp.launch();
        app.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        // A cancelled buy answers -1.
        assertEquals("nativeCppResultPurchase(-1)\n", game());

        app.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertEquals("nativeCppResultPurchase(0)\n", game());
        Map<String, String> log = Backend.logs.get(0);
        assertEquals(AppActivity.deviceId, log.get("id"));
        // Unparsable purchase data answers 0 and logs an entry of type "2" with the device id and
        // the exception name as msg.
        assertEquals("2", log.get("type"));
        assertTrue(log.get("msg").startsWith("org.json.JSONException"));
    }

    @Test
    public void restoreListsValidItemsAndThePass() throws Exception {
        AppActivity app = launchWithPaidStore();
        store.owned.add(purchase("pororocon.item.story1"));
        store.owned.add(purchase("pororocon.candy.100"));
        store.owned.add(purchase("pororocon.item.bad"));
        store.subs.add(purchase("pororocon.ticket.011"));
        // Only receipts containing "bad" are rejected, so the bad item is invalid.
        Backend.receiptCheck = receipt -> !receipt.contains("bad");

        app.sendRestore(null);
        app.sendRestoreJni();
        // Both restore calls give the same answer. story1 is an accepted item and pass stands for
        // the accepted ticket subscription. Candy is neither listed nor sent for checking, and the
        // rejected item is consumed.
        assertEquals(List.of("sendRestore {\"story1\":1,\"pass\":1}", "sendRestore {\"story1\":1,\"pass\":1}"), AndroidNDKHelper.sent);
        assertTrue(store.consumed.contains("t-pororocon.item.bad"));
        assertFalse(Backend.receipts.stream().anyMatch(r -> r.contains("candy")));
    }

    @Test
    public void restoreWithNothingOrNoStore() {
        AppActivity app = LaunchedApp.launch();
        app.sendRestore(null);
        // The plain-launch store yields "null" as the answer.
        assertEquals("sendRestore null", AndroidNDKHelper.sent.get(0));

        app = launchWithPaidStore();
        store.down = true;
        app.sendRestore(null);
        // A store that throws gives {"res":0} instead.
        assertEquals("sendRestore {\"res\":0}", AndroidNDKHelper.sent.get(1));
    }

    @Test
    public void subscriptionStateFollowsTheStoreElseTheStoredValue() throws Exception {
        AppActivity app = launchWithPaidStore();
        store.subs.add(purchase("pororocon.ticket.011"));
        Backend.receiptCheck = receipt -> true;
        // An owned, accepted subscription reads as true.
        assertTrue(app.checkSubscriptionJni());

        store.down = true;
        // While the store throws, the answer falls back to the stored value, still true from the
        // line before.
        assertTrue(app.checkSubscriptionJni());
        store.down = false;
        Backend.receiptCheck = receipt -> false;
        assertFalse(app.checkSubscriptionJni());
        // With the store back and the receipt rejected, the answer is false, and false is also
        // written to isPass.
        assertFalse(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("isPass", true));
    }
}
