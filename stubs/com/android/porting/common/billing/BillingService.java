package com.android.porting.common.billing;

import android.content.Context;

/**
 * Stand-in for the store's billing service. The store is never reached: billing is reported as
 * not supported, and purchase and restore requests are dropped, so no purchase is ever made.
 */
public class BillingService {
	/** A request to buy one product. */
	public static class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	/** A request to restore the purchases already made. */
	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	/** Answers through the registered observer, posted on its handler: not supported. */
	public void checkBillingSupported(String type) {
		ResponseHandler.checkBillingSupportedResponse(false, type);
	}

	/** Dropped: the store is not reached, so nothing is bought and no answer comes. */
	public void requestPurchase(String productId, String type, String developerPayload) {
	}

	/** Dropped: the store is not reached, so nothing is restored and no answer comes. */
	public void restoreTransactions() {
	}

	/** Nothing is bound, so there is nothing to release. */
	public void unbind() {
	}
}
