/*
 * Wraps the Google Play Billing client as one shared instance that a caller configures with
 * chained setters and then drives through start, checkSubscriptionState or
 * restoreSubscriptionsState. start connects to the store, queries details for the configured
 * product IDs, and opens a purchase screen for each product returned. Finished purchases come back
 * through the purchase listener and are consumed or acknowledged according to the current product
 * type. The two subscription methods open their own connection, query owned subscriptions, store
 * an isPass flag in the app's package-named shared preferences and report through the check
 * callback. Results reach the caller only through the two callback objects, and the check callback
 * is called without a null check, so it must be set before the subscription flows run.
 */
package org.cocos2dx.cpp.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import org.cocos2dx.cpp.Constant;
import org.cocos2dx.cpp.callbacks.BillingModuleCallback;
import org.cocos2dx.cpp.callbacks.CheckPurchaseCallback;
import org.json.JSONObject;

public class BillingModule {
    private static String CANDY_PASS = "pororocon.ticket.011";
    private static final String TAG = "BillingModule";
    /**
     * Store product type used both for the SKU details query and for routing finished purchases;
     * it is INAPP until setPurchaseType changes it.
     */
    private String PRODUCT_TYPE = BillingClient.SkuType.INAPP;
    private Activity _activity;
    /**
     * Built lazily by whichever of start, checkSubscriptionState or restoreSubscriptionsState runs
     * first, then reused, so the purchase listener attached there serves every flow.
     */
    private BillingClient _billingClient;
    /**
     * Product IDs kept by reference exactly as passed to setContentsList.
     */
    private List<String> _skuProductList;
    private BillingModuleCallback _billingModuleCallback;
    private CheckPurchaseCallback _checkPurchaseCallback;
    /* 소모성 구매 */
    private ConsumeResponseListener consumeResponseListener = (responseCode, purchaseToken) -> _billingModuleCallback.onPurchaseResult(this, responseCode.getResponseCode());

    /**
     * Reports the acknowledge result code to the module callback whether or not it is OK; a non-OK
     * code also shows an error toast carrying that code.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = responseCode -> {
        if(responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK){
            _billingModuleCallback.onPurchaseResult(this, responseCode.getResponseCode());
        }else {
            _billingModuleCallback.onPurchaseResult(this, responseCode.getResponseCode());
            showToastMessage("결제를 진행하는 도중 에러가 발생하였습니다.\nError Code : " + responseCode.getResponseCode());
        }
    };

    /* 구매 가능한 상품 정보 */
    private SkuDetailsResponseListener getProductCallback = (billingResult, list) -> {
        // Receives the details query from getProduct and reports one product status: null list,
        // empty list, products found, or any non-OK response treated as a connection failure.
        Log.d(TAG, "_____ Product Result :: " + billingResult.getResponseCode() + " AND Product Size :: " + (list != null ? list.size() : 0));
        if(billingResult.getResponseCode() == BillingResponseCode.OK){
            if(list == null) {
                if(_billingModuleCallback != null){
                    _billingModuleCallback.onCheckProduct(this, Constant.BILLING_PRODUCT.PRODUCT_NULL);
                }
            }else if(list.size() == 0){
                if(_billingModuleCallback != null){
                    _billingModuleCallback.onCheckProduct(this, Constant.BILLING_PRODUCT.PRODUCT_EMPTY);
                }
            }else {
                if(_billingModuleCallback != null){
                    _billingModuleCallback.onCheckProduct(this, Constant.BILLING_PRODUCT.PRODUCT_GET);
                }
                // launchBillingFlow is called once for each returned SKU in list order, so several
                // configured IDs mean several flow requests back to back.
                for(SkuDetails skuDetails : list){
                    showBilling(skuDetails);
                }
            }
        }else {
            if(_billingModuleCallback != null){
                _billingModuleCallback.onCheckProduct(this, Constant.BILLING_PRODUCT.CONNECTION_FAIL);
            }
        }
    };

    /* 구매 완료후, 구매 정보 콜백 */
    private PurchasesUpdatedListener _purchaseUpdateListener = (billingResult, purchases) -> {
        // Only an OK result with a non-null list is handled, each purchase through handlePurchase;
        // an OK result with a null list falls to the last branch and is reported as OK with
        // nothing consumed. User cancellation shows a toast before reporting its code.
        if(billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null){
            for(Purchase purchase : purchases){
                handlePurchase(purchase);
            }
        }else if(billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED){
            showToastMessage("결제를 취소하였습니다.");
            _billingModuleCallback.onPurchaseResult(this, billingResult.getResponseCode());
        }else {
            _billingModuleCallback.onPurchaseResult(this, billingResult.getResponseCode());
        }
    };

    /**
     * Used by the holder below, so the shared instance starts with no activity until setActivity
     * is called.
     */
    private BillingModule(){}
    private BillingModule(Activity activity){
        this._activity = activity;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE when this nested class is first initialized, which
     * happens on the first getInstance call, and class initialization runs only once even across
     * threads.
     */
    private static class BillingPlaceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final BillingModule INSTANCE = new BillingModule();
    }

    public static BillingModule getInstance(){ return BillingPlaceHolder.INSTANCE; }

    /**
     * Replaces the activity used for the billing flow, toasts, shared preferences and any client
     * built after this; a client already built keeps the context it was built with.
     */
    public BillingModule setActivity(@NonNull Activity activity) {
        this._activity = activity;
        return this;
    }

    public BillingModule setContentsList(@NonNull List<String> productList) {
        // Clears the previously held list in place before swapping references; that list is the
        // object a caller passed earlier, so its contents are emptied for that caller too.
        if(_skuProductList != null && _skuProductList.size() > 0){
            this._skuProductList.clear();
        }
        this._skuProductList = productList;
        return this;
    }

    /**
     * Any value other than SUBSCRIBE, null included, selects INAPP.
     */
    public BillingModule setPurchaseType(PURCHASE_TYPE type) {
        if(type == PURCHASE_TYPE.SUBSCRIBE){
            PRODUCT_TYPE = BillingClient.SkuType.SUBS;
        }else {
            PRODUCT_TYPE = BillingClient.SkuType.INAPP;
        }
        return this;
    }

    public BillingModule setBillingModuleCallback(BillingModuleCallback callback){
        this._billingModuleCallback = callback;
        return this;
    }

    public BillingModule setPurchaseCallback(CheckPurchaseCallback callback){
        this._checkPurchaseCallback = callback;
        return this;
    }

    /**
     * Checks its preconditions in order (activity, non-null list, non-empty list) and throws
     * before touching the client, so nothing connects on a bad setup.
     */
    public BillingModule start() {
        if(_activity == null){
            throw new IllegalArgumentException("ERROR : activity must be 'Not Null'");
        }
        if(_skuProductList == null){
            throw new IllegalArgumentException("ERROR: sku product list must be 'not Null'");
        }
        if(_skuProductList.size() == 0){
            throw new IllegalArgumentException("ERROR : sku product list size greater than '0'");
        }
        // The client is built once; later calls reuse it and only start a new connection.
        if(_billingClient == null){
            _billingClient = BillingClient.newBuilder(_activity)
                    .setListener(_purchaseUpdateListener)
                    .enablePendingPurchases()
                    .build();
        }
        // Connecting is asynchronous; the product query and purchase screens follow from the setup
        // callback, not from this return.
        getBillingConnection();
        return this;
    }

    /* 결제 연결 상태 확인 */
    private void getBillingConnection() {
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only a successful setup moves on to the product query; a failed setup or a later
                // disconnection is reported and the flow stops there.
                if(billingResult.getResponseCode() == BillingResponseCode.OK){
                    if(_billingModuleCallback != null){
                        _billingModuleCallback.onStoreConnection(BillingModule.this, Constant.BILLING_CONNECTION.OK);
                    }
                    getProduct();
                }else {
                    if(_billingModuleCallback != null){
                        _billingModuleCallback.onStoreConnection(BillingModule.this, Constant.BILLING_CONNECTION.FAILED);
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                if(_billingModuleCallback != null){
                    _billingModuleCallback.onStoreConnection(BillingModule.this, Constant.BILLING_CONNECTION.CANCEL);
                }
            }
        });
    }

    /* 구독 상태 체크 */
    public void checkSubscriptionState(){
        // Same lazy build as in start with the same purchase listener, so this can run before
        // start, but the activity must already be set.
        if(_billingClient == null){
            _billingClient = BillingClient.newBuilder(_activity)
                    .setListener(_purchaseUpdateListener)
                    .enablePendingPurchases()
                    .build();
        }
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Preferences file named after the package in private mode;
                // restoreSubscriptionsState writes the same file and isPass key.
                SharedPreferences sharedPreferences = _activity.getSharedPreferences(_activity.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(billingResult.getResponseCode() == BillingResponseCode.OK){
                    if(_billingModuleCallback != null){
                        _billingModuleCallback.onStoreConnection(BillingModule.this, 0);
                    }
                    if(billingResult.getResponseCode() == BillingResponseCode.OK){
                        // Queries owned subscriptions regardless of the configured PRODUCT_TYPE.
                        _billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                // Each purchase is parsed from its original JSON in list order; a
                                // parse failure is printed and the loop moves on to the next
                                // purchase.
                                if(list.size() > 0){
                                    for (int i = 0; i < list.size(); i++) {
                                        Purchase purchase = list.get(i);
                                        Log.d(TAG, "_____ Purchase Info Result :: " + purchase.getOriginalJson());
                                        try {
                                            JSONObject obj = new JSONObject(purchase.getOriginalJson());
                                            long purchaseTime = obj.getLong("purchaseTime");
                                            int purchaseState = obj.getInt("purchaseState");
                                            boolean autoRenewing = obj.getBoolean("autoRenewing");

                                            // purchaseState 1 ends the whole check right after
                                            // reporting it; other states let the loop continue, so
                                            // several purchases can produce several onSubscribe
                                            // calls and the last write to isPass wins. States
                                            // outside 0, 1 and 2 write and report nothing.
                                            if(purchaseState == 1){
                                                editor.putBoolean("isPass", true);
                                                editor.apply();
                                                _checkPurchaseCallback.onSubscribe(BillingModule.this, purchaseState);
                                                return;
                                            }else if(purchaseState == 0){
                                                // With state 0, an auto-renewing subscription grants
                                                // the pass and reports 1 at once.
                                                if(autoRenewing){   // 정기결제(자동 갱신)
                                                    editor.putBoolean("isPass", true);
                                                    editor.apply();
                                                    _checkPurchaseCallback.onSubscribe(BillingModule.this, 1);
                                                }else {             // 정기결제(자동 갱신 중단됨)
                                                    // Whole days since purchaseTime at 86,400,000 ms per
                                                    // day, remainder dropped. Example: a purchase 10.5
                                                    // days old gives 907,200,000 / 86,400,000 = 10,
                                                    // under 30, so isPass is set and 1 reported; at 45
                                                    // days the flag is cleared and 0 reported.
                                                    int period = (int) ((System.currentTimeMillis() - purchaseTime) / (1000 * 60 * 60 * 24));
                                                    if(period < 30){    //     결제 기간 30일
                                                        editor.putBoolean("isPass", true);
                                                        editor.apply();
                                                        _checkPurchaseCallback.onSubscribe(BillingModule.this, 1);
                                                    }else {
                                                        editor.putBoolean("isPass", false);
                                                        editor.apply();
                                                        _checkPurchaseCallback.onSubscribe(BillingModule.this, 0);
                                                    }
                                                }
                                            }else if(purchaseState == 2){
                                                // State 2 clears the pass and passes 2 through
                                                // unchanged.
                                                editor.putBoolean("isPass", false);
                                                editor.apply();
                                                _checkPurchaseCallback.onSubscribe(BillingModule.this, 2);
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }else {
                                    // No owned subscriptions: the pass is cleared and -1 is
                                    // reported.
                                    Log.d(TAG, "_________ onBillingSetupFinished: " + list.size());
                                    editor.putBoolean("isPass", false);
                                    editor.apply();
                                    _checkPurchaseCallback.onSubscribe(BillingModule.this, -1);
                                }
                            }
                        });
                    } else {
                        _checkPurchaseCallback.onUnstableServer();
                    }
                }else {
                    // A failed setup clears the pass without calling the check callback; only the
                    // module callback, if set, hears of it.
                    editor.putBoolean("isPass", false);
                    editor.apply();
                    if(_billingModuleCallback != null){
                        _billingModuleCallback.onStoreConnection(BillingModule.this, 1);
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnection leaves the stored isPass flag as it was.
                if(_billingModuleCallback != null){
                    _billingModuleCallback.onStoreConnection(BillingModule.this, 2);
                }
            }
        });
    }

    /* 구독 복원 */
    public void restoreSubscriptionsState(){
        // Builds the client the same way as the other entry points if none exists yet; the builder
        // calls differ only in order.
        if(_billingClient == null){
            _billingClient = BillingClient.newBuilder(_activity)
                    .enablePendingPurchases()
                    .setListener(_purchaseUpdateListener)
                    .build();
        }
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Every failure path here reports 0 through onRestore, the disconnection handler
                // below included.
                if(billingResult.getResponseCode() != BillingResponseCode.OK){
                    _checkPurchaseCallback.onRestore(0);
                }else {
                    _billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            if(list.size() > 0){
                                // Set by the first auto-renewing subscription found, which writes
                                // isPass true, reports 1 and stops the loop.
                                boolean isPass = false;
                                for (int i = 0; i < list.size(); i++) {
                                    Purchase purchase = list.get(i);
                                    try {
                                        JSONObject obj = new JSONObject(purchase.getOriginalJson());
                                        boolean autoRenewing = obj.getBoolean("autoRenewing");
                                        if(autoRenewing){
                                            isPass = true;
                                            SharedPreferences sharedPreferences = _activity.getSharedPreferences(_activity.getPackageName(),  Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putBoolean("isPass", true);
                                            editor.apply();
                                            _checkPurchaseCallback.onRestore(1);
                                            break;
                                        }
                                    }catch (Exception e){
                                        // A purchase whose JSON can't be read reports 0 and the
                                        // loop continues, so a later auto-renewing purchase can
                                        // still report 1 after it.
                                        e.printStackTrace();
                                        _checkPurchaseCallback.onRestore(0);
                                    }
                                }
                                // Reached whether the loop broke or not; reports 0 only when no
                                // purchase was auto-renewing. Unlike checkSubscriptionState, a
                                // restore that finds nothing leaves isPass as it was.
                                if(!isPass){
                                    _checkPurchaseCallback.onRestore(0);
                                }
                            }else {
                                _checkPurchaseCallback.onRestore(0);
                            }
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                _checkPurchaseCallback.onRestore(0);
            }
        });
    }

    /* _skuProductList에 저장된 상품 정보 가져오기 */
    private void getProduct(){
        // Returns silently with no callback; start already rejects an empty list, so this only
        // matters for other callers.
        if(_skuProductList == null || _skuProductList.size() == 0){
            return;
        }
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        // The type comes from PRODUCT_TYPE at query time, so setPurchaseType has to precede start
        // for the query to use the subscription type.
        builder.setSkusList(_skuProductList).setType(PRODUCT_TYPE);
        _billingClient.querySkuDetailsAsync(builder.build(), getProductCallback);
    }

    /* 결제 창 생성 */
    private void showBilling(SkuDetails details) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
        // Uses the current activity; the outcome arrives later through _purchaseUpdateListener,
        // not from this call.
        _billingClient.launchBillingFlow(_activity, flowParams);
    }

    private void handlePurchase(Purchase purchase){
        // Routing follows PRODUCT_TYPE as it is when the purchase arrives, not the type in force
        // when the flow was launched.
        switch (PRODUCT_TYPE){
            case BillingClient.SkuType.INAPP:
                handlePurchaseINAPP(purchase);
                break;
            case BillingClient.SkuType.SUBS:
                handlePurchaseSUBS(purchase);
                break;
            default:
                // Only reachable if PRODUCT_TYPE held something other than INAPP or SUBS, which
                // this class never assigns.
                throw new IllegalArgumentException("Undefined purchase type!");
        }
    }

    /* 인앱 상품 결제 처리 */
    private void handlePurchaseINAPP(Purchase purchase) {
        // In-app purchases are consumed by token whatever their state; the consume listener
        // reports the result code to the module callback without a null check, so that callback
        // must be set.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        _billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    /* 구독상품 결제 처리 */
    private void handlePurchaseSUBS(Purchase purchase){
        // A purchased subscription is acknowledged only once; one already acknowledged produces no
        // callback at all.
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            if(!purchase.isAcknowledged()){
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                _billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);
            }
        }else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
            // Pending and every other state share the same toast and report the raw Purchase state
            // to the check callback.
            showToastMessage("결제 진행 중 오류가 발생하였습니다.\nError State  :" + purchase.getPurchaseState());
            _checkPurchaseCallback.onSubscribe(this, purchase.getPurchaseState());
        }else {
            showToastMessage("결제 진행 중 오류가 발생하였습니다.\nError State  :" + purchase.getPurchaseState());
            _checkPurchaseCallback.onSubscribe(this, purchase.getPurchaseState());
        }
    }

    /* toast 메세지 */
    private void showToastMessage(String message){
        // Short toast on the current activity; billing listeners call this, so the activity must
        // be set before any flow starts.
        Toast.makeText(_activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Mapped to PRODUCT_TYPE by setPurchaseType.
     */
    public enum PURCHASE_TYPE{
        IN_APP, SUBSCRIBE
    }
}
