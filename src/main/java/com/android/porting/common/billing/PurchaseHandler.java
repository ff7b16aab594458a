package com.android.porting.common.billing;

import java.util.List;

/** Receives what a Purchase finds out. */
public interface PurchaseHandler {
	/** The purchased items (an empty list when there are none, or null where documented). */
	void pruchaseResponse(List<CatalogEntry> datas);

	/** A failure, for the given product id or null when it concerns no single product. */
	void errorResponse(String catalogId, Consts.ResponseCode errorCode);
}
