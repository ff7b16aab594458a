package com.android.porting.common.billing;

/**
 * Holds the type of a verified purchase. This stand-in has no store key and verifies nothing, so
 * it never produces one.
 */
public class Security {
	/** A purchase whose signature the store's key has verified. */
	public static class VerifiedPurchase {
		public final Consts.PurchaseState purchaseState;
		public final String productId;

		public VerifiedPurchase(Consts.PurchaseState purchaseState, String productId) {
			this.purchaseState = purchaseState;
			this.productId = productId;
		}
	}

	private Security() {
	}
}
