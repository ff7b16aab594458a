/*
 * Keeps one process-wide list of observers. For each answer of the billing service it picks the
 * observers whose activity is the very object that asked, and posts the callback to each one's
 * handler, so observer code runs on that handler's thread rather than the caller's. Observers of
 * other activities are never called.
 */
package com.android.porting.common.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes the billing service's answers to the observers registered for the activity that asked,
 * on each observer's handler. Verified purchases are recorded in PurchaseDatabase before the
 * observers hear of them.
 */
public class ResponseHandler {
	/**
	 * Guarded by the class lock through the synchronized methods; an observer stays listed until
	 * unregister removes it.
	 */
	private static final List<PurchaseObserver> sObservers = new ArrayList<PurchaseObserver>();

	private ResponseHandler() {
	}

	public static synchronized void register(PurchaseObserver observer) {
		sObservers.add(observer);
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sObservers.remove(observer);
	}

	/** The observers of the activity that asked. */
	private static synchronized List<PurchaseObserver> observersOf(Context asker) {
		// The matches are copied under the lock, so the answer methods loop over a snapshot and a
		// register or unregister during dispatch cannot break the loop.
		List<PurchaseObserver> observers = new ArrayList<PurchaseObserver>();
		for (PurchaseObserver o : sObservers) {
			// Compared by identity, so the Context must be the observer's own activity object.
			if (o.mActivity == asker) {
				observers.add(o);
			}
		}
		return observers;
	}

	public static void checkBillingSupportedResponse(Context asker, final boolean supported,
			final String type) {
		for (final PurchaseObserver o : observersOf(asker)) {
			o.post(new Runnable() {
				public void run() {
					o.onBillingSupported(supported, type);
				}
			});
		}
	}

	public static void requestPurchaseResponse(Context asker,
			final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		for (final PurchaseObserver o : observersOf(asker)) {
			o.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static void restoreTransactionsResponse(Context asker,
			final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		for (final PurchaseObserver o : observersOf(asker)) {
			o.post(new Runnable() {
				public void run() {
					o.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	/** Records the purchases, then tells the observers. */
	public static void purchaseResponse(Context asker,
			final ArrayList<Security.VerifiedPurchase> purchases) {
		// A database is opened for each answer and closed before any observer runs.
		PurchaseDatabase db = new PurchaseDatabase(asker);
		for (Security.VerifiedPurchase p : purchases) {
			db.updatePurchase(p.productId, p.purchaseState);
		}
		db.close();
		for (final PurchaseObserver o : observersOf(asker)) {
			o.post(new Runnable() {
				public void run() {
					o.onPurchaseStateChange(purchases);
				}
			});
		}
	}
}
