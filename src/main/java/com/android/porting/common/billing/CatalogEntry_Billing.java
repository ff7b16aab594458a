package com.android.porting.common.billing;

/** A catalog entry paired with its status on the billing screen. */
public class CatalogEntry_Billing {
	public CatalogEntry catalog;
	public CatalogStatus status;

	public CatalogEntry_Billing(CatalogEntry catalog, CatalogStatus status) {
		this.catalog = catalog;
		this.status = status;
	}
}
