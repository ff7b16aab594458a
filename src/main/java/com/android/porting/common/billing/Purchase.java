/*
 * Wraps in-app billing for one Activity and reports results through a registered PurchaseHandler.
 * The constructor wires a BillingService and an observer registered with ResponseHandler, and
 * destory undoes both. restore, query and singlePurchase first check the network and then ask
 * whether "inapp" billing is supported. The answer arrives in the observer, which consults a
 * SharedPreferences flag. If the flag is set, it reads the local purchase database. Otherwise it
 * starts a transaction restore, whose result sets the flag. register must be called before any
 * operation, because every reply goes to responseHandler.
 */
package com.android.porting.common.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.android.porting.common.billing.util.BillingUtil;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
	public static final String DATATAG="items";
	public static String TAG="RestorePurchase";
	public BillingService mBillingService;
	private Activity context;
	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	public static final String PREFILE = "purchasePreFile";
    public static final String DB_INITIALIZED = "db_initialized";
    private Handler handler;
    /**
     * The Handler is built on the context's main looper and given to the observer. Registering the
     * observer with ResponseHandler is what routes billing callbacks here.
     */
    public Purchase(final Activity context){
    	this.context=context;
    	handler = new Handler(context.getMainLooper());
		mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(handler);
		mBillingService = new BillingService();
		mBillingService.setContext(context);
		ResponseHandler.register(mDungeonsPurchaseObserver);
	}
    private PurchaseHandler responseHandler;
    public void register(PurchaseHandler responseHandler){
		this.responseHandler=responseHandler;
	}
    
    /**
     * oper is read only in onBillingSupported. Only OPER_RESTORE makes a supported answer reply
     * with the locally stored purchases.
     */
    private static final int OPER_RESTORE=0;
    private static final int OPER_PURCHASE=1;
    private int oper;
    public void restore(){
    	if(!BillingUtil.checkNetwork(context)) {
    		responseHandler.errorResponse(null, Consts.ResponseCode.RESULT_NETWORKERROR); 
		 	 return;
		 }
    	oper=OPER_RESTORE;
		mBillingService.checkBillingSupported("inapp");
    }
    
    /**
     * When the restore flag is set, this answers at once from the database with no network.
     * Otherwise it takes the same path as restore.
     */
    public void query(){
    	
    	SharedPreferences prefs = context.getSharedPreferences(PREFILE, Context.MODE_PRIVATE);
	    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
	    if(initialized){
	    	responseHandler.pruchaseResponse(readBilling());
	    }else{
	    	 if(!BillingUtil.checkNetwork(context)) {
	    		 responseHandler.errorResponse(null, Consts.ResponseCode.RESULT_NETWORKERROR); 
	    		 return;
	    	 }
	    	 oper=OPER_RESTORE;
	    	mBillingService.checkBillingSupported("inapp");
	    }
    	
    } 
    /**
     * Never touches the network. A null list means no restore has completed yet, which differs
     * from an empty list of owned items.
     */
    public void queryLocal(){
    	
    	SharedPreferences prefs = context.getSharedPreferences(PREFILE, Context.MODE_PRIVATE);
	    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
	    if(initialized){
	    	responseHandler.pruchaseResponse(readBilling());
	    }else{
	    	responseHandler.pruchaseResponse(null);
	    }
    	
    } 

	/**
	 * requestPurchase is issued right after checkBillingSupported without waiting for its answer.
	 * The purchase outcome comes back through onPurchaseStateChange, not through this call.
	 */
	public void singlePurchase(CatalogEntry item){
		 if(!BillingUtil.checkNetwork(context)) {
			 responseHandler.errorResponse(null, Consts.ResponseCode.RESULT_NETWORKERROR); 
			 return;
		 }
		 oper=OPER_PURCHASE;
		mBillingService.checkBillingSupported("inapp");
		mBillingService.requestPurchase(item.catalogId,"inapp", null);
	}
	public void destory(){
		 mBillingService.unbind();
		 ResponseHandler.unregister(mDungeonsPurchaseObserver);
	}
    /**
     * Returns true only when DB_INITIALIZED is already set. Otherwise it starts
     * restoreTransactions and returns false. The flag is written only on a RESULT_OK restore
     * response, so a failed restore is attempted again on the next supported check.
     */
    private boolean restoreDatabase() {
        SharedPreferences prefs = context.getSharedPreferences(PREFILE, Context.MODE_PRIVATE);
	    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
	    if(!initialized){
	    	mBillingService.restoreTransactions();
	    	return false;
	    }
	    return true;
    }
    
    private class DungeonsPurchaseObserver extends PurchaseObserver {
        public DungeonsPurchaseObserver(Handler handler) {
            super(context, handler);
        }


		@Override
		public void onBillingSupported(boolean supported,String type) {
			if (Consts.DEBUG) {
                Log.i(TAG, "======supported: " + supported);
            }
			if (type == null || type.equals("inapp")) {
                if (supported) {
                    //恢复数据库
                    if(restoreDatabase()){
                    	// In purchase mode nothing is sent here, since the purchase result arrives
                    	// separately.
                    	if(oper==OPER_RESTORE){
                    		responseHandler.pruchaseResponse(readBilling());
                    	}
                    }
                } else {
                	responseHandler.errorResponse(null, Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE); 
                }
            } else if (type.equals("subs")) {
            } else {
                 responseHandler.errorResponse(null, Consts.ResponseCode.RESULT_ERROR); 
            }
		}

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        }
        
        
        
        @Override
		public void onPurchaseStateChange(ArrayList<Security.VerifiedPurchase> purchases) {
        	if (Consts.DEBUG) {
                Log.i(TAG, "responseHandler:"+responseHandler+"====onPurchaseStateChange:"+purchases.size());
            }
        	
        	List<CatalogEntry> items=new ArrayList<CatalogEntry>();
			for (Security.VerifiedPurchase p : purchases) {
                if (p.purchaseState == Consts.PurchaseState.PURCHASED) {
                	items.add(new CatalogEntry("",p.productId,Managed.MANAGED));
                } else if (p.purchaseState == Consts.PurchaseState.CANCELED) {
                	responseHandler.errorResponse(p.productId, Consts.ResponseCode.RESULT_CANCELED);
                } else if(p.purchaseState == Consts.PurchaseState.REFUNDED) {
                	responseHandler.errorResponse(p.productId, Consts.ResponseCode.RESULT_REFUNDED);
                }
            }
			// Sent even when the list is empty, for example when every purchase was canceled or
			// refunded.
			responseHandler.pruchaseResponse(items);
			
		}


		@Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            if (Consts.DEBUG) {
                Log.i(TAG, "============onRequestPurchaseResponse:"+request.mProductId);
            }
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                if (Consts.DEBUG) {
                    Log.i(TAG, "purchase was successfully sent to server");
                }
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                if (Consts.DEBUG) {
                    Log.i(TAG, "user canceled purchase");
                }
            } else {
                if (Consts.DEBUG) {
                    Log.i(TAG, "purchase failed");
                }
            }
        }

     
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                if (Consts.DEBUG) {
                    Log.i(TAG, "恢复数据完成"+responseCode.toString());
                }
                
                //将数据库的初始化标志写到preferences中
                SharedPreferences prefs = context.getSharedPreferences(PREFILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();

            }
            else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode+"  responseHandler:"+responseHandler+"  "+this);
                
                responseHandler.errorResponse(null, responseCode);
            }
        }
		@Override
		public void onError(Consts.ResponseCode responseCode) {
			responseHandler.errorResponse(null, responseCode);
		}

    }
    
    
    
    /**
     * Opens a fresh PurchaseDatabase on each call and closes both cursor and database before
     * returning. Column 0 of each row becomes the id of a MANAGED CatalogEntry with an empty first
     * argument.
     */
    protected ArrayList<CatalogEntry> readBilling(){
    	ArrayList<CatalogEntry> items=new ArrayList<CatalogEntry>();
		PurchaseDatabase purchaseDatabase=new PurchaseDatabase(context);
		Cursor cursor = purchaseDatabase.queryAllPurchasedItems();
        while (cursor.moveToNext()) {
        	items.add(new CatalogEntry("", cursor.getString(0),Managed.MANAGED));
        }
        cursor.close();
        purchaseDatabase.close();
        return items;
    }
    
}
