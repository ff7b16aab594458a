package com.android.porting.common.billing;

/** Constants of the billing library. */
public class Consts {
	/** Turns on the billing classes' debug logging. */
	public static final boolean DEBUG = false;

	/** Answers of the store to a request, plus the app's own RESULT_NETWORKERROR. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_ERROR,
		RESULT_NETWORKERROR,
		RESULT_CANCELED,
		RESULT_REFUNDED
	}

	/** State of one purchase as the store reports it. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	private Consts() {
	}
}
