package com.android.porting.common.billing;

/**
 * Stand-in for the billing library's response router: it hands the billing service's answers to
 * the observer registered last.
 */
public class ResponseHandler {
	private static PurchaseObserver sObserver;

	private ResponseHandler() {
	}

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sObserver == observer) {
			sObserver = null;
		}
	}

	/** Tells the registered observer, on its handler, whether billing is supported. */
	static synchronized void checkBillingSupportedResponse(boolean supported, String type) {
		if (sObserver != null) {
			sObserver.postBillingSupported(supported, type);
		}
	}
}
