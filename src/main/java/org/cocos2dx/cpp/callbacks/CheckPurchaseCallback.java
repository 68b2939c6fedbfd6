/*
 * Receives purchase check outcomes: an unstable server, a restore or a subscription, the latter
 * two with error codes.
 */
package org.cocos2dx.cpp.callbacks;

import org.cocos2dx.cpp.billing.BillingModule;

public interface CheckPurchaseCallback
{
	void onUnstableServer();
	void onRestore(int errorCode);
	void onSubscribe(BillingModule billingModule, int errorCode);
}
