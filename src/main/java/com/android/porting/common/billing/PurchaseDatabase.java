package com.android.porting.common.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchased items stored on the device, in the database "purchase.db", table "purchased":
 * column "_id" (the product id, column 0 of the query) and "quantity".
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	private static final String PURCHASED_PRODUCT_ID_COL = "_id";
	private static final String PURCHASED_QUANTITY_COL = "quantity";
	private static final String[] PURCHASED_COLUMNS = {
			PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL };

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	/** All purchased items; column 0 is the product id. The caller closes the cursor. */
	public Cursor queryAllPurchasedItems() {
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
	}

	/** Keeps a purchased item; a canceled or refunded one is no longer purchased. */
	public void updatePurchase(String productId, Consts.PurchaseState state) {
		if (state == Consts.PurchaseState.PURCHASED) {
			ContentValues values = new ContentValues();
			values.put(PURCHASED_PRODUCT_ID_COL, productId);
			values.put(PURCHASED_QUANTITY_COL, 1);
			mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
		} else {
			mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?",
					new String[] { productId });
		}
	}

	public void close() {
		mDatabaseHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
					+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
					+ PURCHASED_QUANTITY_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
