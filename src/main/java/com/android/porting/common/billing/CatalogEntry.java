package com.android.porting.common.billing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of the catalog: sku is the name shown on the billing screen, catalogId the store's
 * product id. Parcelable so lists of entries travel in intents.
 */
public class CatalogEntry implements Parcelable {
	public final String sku;
	public final String catalogId;
	public final Managed managed;

	public CatalogEntry(String sku, String catalogId, Managed managed) {
		this.sku = sku;
		this.catalogId = catalogId;
		this.managed = managed;
	}

	private CatalogEntry(Parcel in) {
		sku = in.readString();
		catalogId = in.readString();
		String m = in.readString();
		managed = m == null ? null : Managed.valueOf(m);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sku);
		dest.writeString(catalogId);
		dest.writeString(managed == null ? null : managed.name());
	}

	public static final Parcelable.Creator<CatalogEntry> CREATOR = new Parcelable.Creator<CatalogEntry>() {
		@Override
		public CatalogEntry createFromParcel(Parcel in) {
			return new CatalogEntry(in);
		}

		@Override
		public CatalogEntry[] newArray(int size) {
			return new CatalogEntry[size];
		}
	};
}
