/*
 * List adapter that draws one row per entry of the owning MultiBilling's items list and starts a
 * purchase when a row's button is clicked. It reads the list and the Purchase object straight from
 * that activity, so status changes there show up after notifyDataSetChanged.
 */
package com.android.porting.common.billing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CatalogEntryAdapter extends BaseAdapter implements View.OnClickListener{

	private MultiBilling context;
	private LayoutInflater inflater;
	
	public CatalogEntryAdapter(MultiBilling context){
		this.context = context;
		this.inflater=LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Size is read live from the activity's list rather than a copy.
		return context.items.size();
	}

	@Override
	public Object getItem(int position) {
		return context.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on each call; convertView is not reused.
		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.cateloglist, null);
		TextView index = (TextView) view.findViewById(R.id.t_index);
		// Shows a 1-based number: position 0 is displayed as "1".
		index.setText((position+1)+"");
		
		TextView name = (TextView)view.findViewById(R.id.t_name);
		name.setText(context.items.get(position).catalog.sku);
		
		Button btn = (Button)view.findViewById(R.id.t_status);
		// The position is stored as the tag so onClick can find the entry.
		btn.setTag(position);
		switch(context.items.get(position).status){
		// Only NORMAL rows get a click listener; PURCHASED and LOCK rows are disabled.
		case NORMAL:
			btn.setEnabled(true);
			btn.setOnClickListener(this);
			break;
		case PURCHASED:
			btn.setText(R.string.str_purchased);
			btn.setEnabled(false);
			break;
		case LOCK:
			btn.setEnabled(false);
			break;
		}
		
		
		return view;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		CatalogEntry_Billing item=(CatalogEntry_Billing) getItem(position);
		// Hands the entry's catalog to the Purchase object that MultiBilling.onCreate created.
		context.purchase.singlePurchase(item.catalog);
	}

}
