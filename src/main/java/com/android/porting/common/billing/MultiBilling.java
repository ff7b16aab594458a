/*
 * Activity that lists the catalog entries passed in its intent and lets the user buy them one at a
 * time. onCreate shows the waiting dialog, converts the extra into the items list shared with
 * CatalogEntryAdapter, and, when a network is available, creates a Purchase, registers itself as
 * its handler and calls restore. Purchase results and errors arrive through pruchaseResponse and
 * errorResponse, which both recompute each row's status from the purchase database and close the
 * waiting dialog. When the activity is destroyed it puts the collected purchases in the result
 * intent.
 */
package com.android.porting.common.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.porting.common.billing.util.BillingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiBilling extends Billing implements View.OnClickListener, PurchaseHandler{
	
	public ListView listView;
	
	/**
	 * Shared with CatalogEntryAdapter, which reads it directly; each entry's status decides its
	 * button state.
	 */
	public List<CatalogEntry_Billing> items;
	
	private CatalogEntryAdapter adapter;
	
	private Button btn_finish;
	
	Purchase purchase;
	
	/**
	 * Collects every entry passed to pruchaseResponse; returned under DATATAG when the activity is
	 * destroyed.
	 */
	private ArrayList<CatalogEntry> purchasedItems;
	
	public Map<String, CatalogEntry> prepareCatalog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_billing);
		
		// Shown before any work starts; one of the purchase callbacks dismisses it.
		showDialog(Billing.DIALOG_WAITING);
		
		purchasedItems = new ArrayList<CatalogEntry>();
		
		prepareCatalog = new HashMap<String, CatalogEntry>();
		
		listView = (ListView)findViewById(R.id.view_catatlogList); 
		
		btn_finish = (Button)findViewById(R.id.btn_finish);
		btn_finish.setOnClickListener(this);
		
		List<CatalogEntry> catalogs=getIntent().getParcelableArrayListExtra(DATATAG);
		
		items = BillingUtil.switchCatalog(catalogs);
		
		adapter = new CatalogEntryAdapter(this);
		
		listView.setAdapter(adapter);
		
		// Without a network this returns early, so purchase stays null and the non-cancelable
		// dialog leaves only its OK button, which finishes the activity.
		if(!BillingUtil.checkNetwork(this)){
			showDialog(Billing.DIALOG_NETWORKCLOSE);
			return ;
		}
		
		purchase = new Purchase(this);
		// register is called before restore, so this activity is already the handler when restore
		// runs.
		purchase.register(this);
		purchase.restore();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Intent intent = new Intent();
		
		// The result carries purchasedItems under DATATAG together with RESULT_CANCELED, whether
		// or not anything was bought.
		intent.putParcelableArrayListExtra(DATATAG,purchasedItems);
		
		setResult(RESULT_CANCELED, intent);
		
		// purchase is only created when the network was available
		if (purchase != null) {
			purchase.destory();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_finish:
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {

		finish();
	}

	@Override
	public void pruchaseResponse(List<CatalogEntry> datas) {
		// Statuses are recomputed from the database before the new entries are added to the result
		// list.
		getPurchased();
		purchasedItems.addAll(datas);
		try {
			// dismissDialog throws when the dialog was never shown through showDialog, so the
			// exception is swallowed.
			dismissDialog(Billing.DIALOG_WAITING);
		} catch (Exception e) {
			// dialog may not be showing
		}
	}

	@Override
	public void errorResponse(String catalogId, Consts.ResponseCode errorCode) {
		getPurchased();
		try {
			dismissDialog(Billing.DIALOG_WAITING);
		} catch (Exception e) {
			// dialog may not be showing
		}
		// RESULT_OK shows nothing; each other known code shows its own toast, and any unknown code
		// gets the generic error text.
		switch (errorCode) {
		case RESULT_OK:

			break;
		case RESULT_BILLING_UNAVAILABLE:
			showToast(R.string.str_billing_not_supported);
			break;
		case RESULT_ITEM_UNAVAILABLE:
			showToast(R.string.str_purchasUnavailable);
			break;
		case RESULT_ERROR:
			showToast(R.string.str_error);
			break;
		case RESULT_NETWORKERROR:
			showToast(R.string.str_networkclose);
			break;
		case RESULT_CANCELED:
			showToast(R.string.str_purchaseCancel);
			break;
		default:
			showToast(R.string.str_error);
		}
	
	}
	private void showToast(int id){
		Toast.makeText(this,id, Toast.LENGTH_SHORT).show();
	}
	/**
	 * 重新计算购买商品
	 */
	private void getPurchased(){
		ArrayList<CatalogEntry> catalogs = readBilling();
		
		ArrayList<String> _catalogs=new ArrayList<String>();
		
		for (CatalogEntry c : catalogs) {
			_catalogs.add(c.catalogId);
		}
		
		
		for (CatalogEntry_Billing b : items) {
			if(_catalogs.contains(b.catalog.catalogId))
				b.status = CatalogStatus.PURCHASED;
			else {
				b.status= CatalogStatus.NORMAL;
			}
		}
		
		
		// Redraws the list so the adapter picks up the new statuses.
		adapter.notifyDataSetChanged();
		
	}

}
