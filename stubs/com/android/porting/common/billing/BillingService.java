package com.android.porting.common.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the store's billing service. It answers through ResponseHandler as the store
 * would for an account that has bought nothing: billing is supported, a purchase request and
 * its order are canceled (nobody pays), and a restore reports the account's purchases, which are
 * none unless a test's own call to ownForTest gives the account an item.
 */
public class BillingService {
	private static final Set<String> sOwned = new LinkedHashSet<String>();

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

	private Context mContext;

	/** For tests only: from now on the account owns these products, and no others. */
	public static synchronized void ownForTest(String... productIds) {
		sOwned.clear();
		Collections.addAll(sOwned, productIds);
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void checkBillingSupported(String type) {
		ResponseHandler.checkBillingSupportedResponse(mContext, true, type);
	}

	/** Nobody pays in this stand-in: the request ends as canceled by the user, and the order too. */
	public void requestPurchase(String productId, String type, String developerPayload) {
		ResponseHandler.requestPurchaseResponse(mContext, new RequestPurchase(productId),
				Consts.ResponseCode.RESULT_USER_CANCELED);
		ArrayList<Security.VerifiedPurchase> canceled = new ArrayList<Security.VerifiedPurchase>();
		canceled.add(new Security.VerifiedPurchase(Consts.PurchaseState.CANCELED, productId));
		ResponseHandler.purchaseResponse(mContext, canceled);
	}

	/** Reports every product the account owns as purchased, then that the restore is done. */
	public void restoreTransactions() {
		ArrayList<Security.VerifiedPurchase> purchases = new ArrayList<Security.VerifiedPurchase>();
		synchronized (BillingService.class) {
			for (String productId : sOwned) {
				purchases.add(new Security.VerifiedPurchase(Consts.PurchaseState.PURCHASED, productId));
			}
		}
		ResponseHandler.purchaseResponse(mContext, purchases);
		ResponseHandler.restoreTransactionsResponse(mContext, new RestoreTransactions(),
				Consts.ResponseCode.RESULT_OK);
	}

	/** Nothing is bound, so there is nothing to release. */
	public void unbind() {
	}
}
