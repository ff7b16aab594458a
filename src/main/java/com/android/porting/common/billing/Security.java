package com.android.porting.common.billing;

/** Purchases as the store reports them once their signature has been checked. */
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
