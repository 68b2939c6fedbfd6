/*
 * Receives a BillingModule's store connection, product check and purchase outcomes, each with an
 * integer result code.
 */
package org.cocos2dx.cpp.callbacks;

import org.cocos2dx.cpp.billing.BillingModule;

public interface BillingModuleCallback{
	 void onStoreConnection(BillingModule billingModule,int connectionResult);
	 void onCheckProduct(BillingModule billingModule, int resultCode);
	 void onPurchaseResult(BillingModule billingModule,int resultCode);
}
