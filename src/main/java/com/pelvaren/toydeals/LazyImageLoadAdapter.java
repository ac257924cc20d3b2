/*
 * Binds a list of Deal objects to ListView rows and passes each row's image URL and ImageView to
 * an ImageLoader. Rows are recycled through a ViewHolder kept as the view's tag, so the
 * findViewById lookups run only when a row is first inflated. Each bound row gets a click listener
 * holding its position, which calls the owning MainActivity's onItemClick, so the adapter expects
 * its Activity to be a MainActivity.
 */
package com.pelvaren.toydeals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public  class LazyImageLoadAdapter extends BaseAdapter implements View.OnClickListener{
	private Activity activity;
	private ArrayList<Deal> dealList;
	private static LayoutInflater inflater=null;
	public ImageLoader imageLoader; 
	public LazyImageLoadAdapter(Activity a, ArrayList<Deal> d) {
		activity = a;
		dealList=d;
		inflater = (LayoutInflater)activity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		imageLoader=new ImageLoader(activity.getApplicationContext());
	}
	
	@Override
	public int getCount() {
		return dealList.size();
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		
		ViewHolder holder;
		// A null convertView means no recycled row is available; otherwise the holder saved in the
		// tag at first inflation is reused.
		if(convertView==null){
			vi = inflater.inflate(R.layout.listview_row, null);

			holder=new ViewHolder();
			holder.image=(ImageView)vi.findViewById(R.id.image);
			holder.addedDate=(TextView)vi.findViewById(R.id.addedDate);
			holder.siteName=(TextView)vi.findViewById(R.id.siteName);
			holder.productName=(TextView)vi.findViewById(R.id.productName);
			holder.price=(TextView)vi.findViewById(R.id.price);
			holder.discount=(TextView)vi.findViewById(R.id.discount);
			holder.originalPrice=(TextView)vi.findViewById(R.id.originalPrice);

			vi.setTag(holder);
		}
		else 
		{
			holder=(ViewHolder)vi.getTag();
		}
		
		holder.productName.setText(dealList.get(position).getProductName());
		holder.siteName.setText(dealList.get(position).getSiteName());
		holder.addedDate.setText(dealList.get(position).getAddedDate());
		holder.price.setText("Sale Price: $"+dealList.get(position).getPrice());
		// Only the exact string "0.00" counts as no discount; for discount "15.00" and original
		// price "29.99" the row shows "15.00% Off" and a struck-through "$29.99".
		if(!dealList.get(position).getDiscount().equals("0.00"))
		{
			holder.discount.setText(dealList.get(position).getDiscount()+"% Off");
			holder.originalPrice.setText("$"+dealList.get(position).getOriginalPrice());
			holder.originalPrice.setPaintFlags(holder.originalPrice.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
		}
		else
		{
			// Clearing both texts matters on recycled rows that may still show the previous deal's
			// discount; the strike-through flag stays set but has no text to draw.
			holder.discount.setText("");
			holder.originalPrice.setText("");
		}
		imageLoader.DisplayImage(dealList.get(position).getImage(), holder.image);
		// A new listener on every bind ties the row to its current position, since a recycled view
		// would otherwise keep the listener of the row it showed before.
		vi.setOnClickListener(new OnItemClickListener( position ));
		return vi;
	}
	
	@Override
	public void onClick(View v) {
	}
	
	public static class ViewHolder{
		public TextView productName;
		public TextView addedDate;
		public TextView url;
		public TextView siteName;
		public TextView price;
		public TextView discount;
		public TextView originalPrice;
		public ImageView image;
	}
	private class OnItemClickListener  implements View.OnClickListener{
		private int mPosition;
		
		OnItemClickListener(int position){
			mPosition = position;
		}
		
		/**
		 * The cast holds only when the adapter was built with a MainActivity.
		 */
		@Override
		public void onClick(View view) {
			((MainActivity) activity).onItemClick(mPosition);
		}
	}
}
