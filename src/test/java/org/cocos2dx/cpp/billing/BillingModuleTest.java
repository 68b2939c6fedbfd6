/*
 * Robolectric tests of BillingModule's input checks and of its answers when no store connects.
 * Both anonymous callbacks turn every report into a string in the shared reports list, so one list
 * assertion checks both which answers came and in what order.
 */
package org.cocos2dx.cpp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import org.cocos2dx.cpp.callbacks.BillingModuleCallback;
import org.cocos2dx.cpp.callbacks.CheckPurchaseCallback;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class BillingModuleTest {

    private final List<String> reports = new ArrayList<>();

    private final BillingModuleCallback billing = new BillingModuleCallback() {
        public void onStoreConnection(BillingModule m, int result) {
            reports.add("connection " + result);
        }

        public void onCheckProduct(BillingModule m, int result) {
            reports.add("product " + result);
        }

        public void onPurchaseResult(BillingModule m, int result) {
            reports.add("purchase " + result);
        }
    };

    private final CheckPurchaseCallback purchases = new CheckPurchaseCallback() {
        public void onUnstableServer() {
            reports.add("unstable");
        }

        public void onRestore(int code) {
            reports.add("restore " + code);
        }

        public void onSubscribe(BillingModule m, int code) {
            reports.add("subscribe " + code);
        }
    };

    @Test
    public void startNeedsAnActivityAndProducts() {
        // getInstance hands out a shared module whose setters return it for chaining, so settings
        // made in one test may remain in the next.
        BillingModule module = BillingModule.getInstance().setBillingModuleCallback(billing);
        // A null activity is refused at start even with a product listed; an empty product list is
        // refused even with an activity.
        assertThrows(IllegalArgumentException.class, () -> module.setActivity(null).setContentsList(new ArrayList<>(List.of("a"))).start());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertThrows(IllegalArgumentException.class, () -> module.setActivity(activity).setContentsList(new ArrayList<>()).start());
    }

    @Test
    public void withNoStoreEachCallReportsItsNoStoreAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // isPass is set to true first, so the final check shows it was actively cleared.
        activity.getSharedPreferences(activity.getPackageName(), 0).edit().putBoolean("isPass", true).commit();
        BillingModule module = BillingModule.getInstance().setActivity(activity).setBillingModuleCallback(billing)
                .setPurchaseCallback(purchases).setContentsList(new ArrayList<>(List.of("pororocon.ticket.011")))
                .setPurchaseType(BillingModule.PURCHASE_TYPE.SUBSCRIBE);

        module.start();
        module.checkSubscriptionState();
        module.restoreSubscriptionsState();
        // Runs any answers the module posted to the main looper before the list is checked.
        ShadowLooper.idleMainLooper();

        // start and checkSubscriptionState each report connection result 1, and the restore
        // reports code 0. The unstable and subscribe callbacks are never called.
        assertEquals(List.of("connection 1", "connection 1", "restore 0"), reports);
        // The read defaults to true, so the assertion passes only if false was written, not if the
        // key was removed.
        assertFalse(activity.getSharedPreferences(activity.getPackageName(), 0).getBoolean("isPass", true));
    }
}
