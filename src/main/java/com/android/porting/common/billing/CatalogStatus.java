package com.android.porting.common.billing;

/** Where a catalog row stands on the billing screen. */
public enum CatalogStatus {
	NORMAL,
	PURCHASED,
	LOCK
}
