package com.android.porting.common.billing;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Receives the billing service's answers for one activity. Register it with
 * ResponseHandler.register; the answers run on the Handler given here.
 */
public abstract class PurchaseObserver {
	final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/** Whether the store supports billing of the given type ("inapp" or "subs"). */
	public abstract void onBillingSupported(boolean supported, String type);

	/** One purchase changed state. */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/** The verified purchases of one store notification. */
	public abstract void onPurchaseStateChange(ArrayList<Security.VerifiedPurchase> purchases);

	/** The store's answer to a purchase request. */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	/** The store's answer to a restore of transactions. */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/** A request failed before the store answered. */
	public abstract void onError(Consts.ResponseCode responseCode);

	/** Runs the answer on this observer's handler. */
	void post(Runnable answer) {
		mHandler.post(answer);
	}
}
