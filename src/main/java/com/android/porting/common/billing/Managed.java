package com.android.porting.common.billing;

/** How the store manages an item. Only the kind the app sells is declared. */
public enum Managed {
	MANAGED
}
