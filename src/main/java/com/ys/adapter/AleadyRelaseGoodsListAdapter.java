/*
 * Binds a list of Goods to rows showing name, bracketed type name, start-to-end route and
 * bracketed mobile number, each with a call button. getView reuses rows through the ViewHolder
 * stored as the view tag and rebinds every field from the entry at that position. Two private
 * flags, both false as declared, choose between masked and full numbers and between two call
 * paths.
 */
package com.ys.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ys.common.Common;
import com.ys.model.Goods;
import com.elmerix.R;

import java.util.List;

public class AleadyRelaseGoodsListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Goods> list;
	private boolean p_call = false;
	private boolean p_look_tel = false;

	public AleadyRelaseGoodsListAdapter(Context context, List<Goods> list){
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// A null list gives zero rows, so getView is never asked for one.
		return list == null ? 0:list.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the Goods; read the entry from list instead.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.location, null);
			
			holder.tv_goods_title = (TextView) convertView.findViewById(R.id.tv_goods_title);
			holder.tv_goods_type = (TextView) convertView.findViewById(R.id.tv_goods_type);
			holder.tv_goods_path = (TextView) convertView.findViewById(R.id.tv_goods_path);
			holder.tv_goods_mobile = (TextView) convertView.findViewById(R.id.tv_goods_mobile);
			holder.imgBtn_call = (ImageView) convertView.findViewById(R.id.imgBtn_call);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tv_goods_title.setText(list.get(position).getGoodsName());
		holder.tv_goods_type.setText("[" + list.get(position).getGoodsTypeName() + "]");
		holder.tv_goods_path.setText(list.get(position).getStartPlace() + "至" + list.get(position).getEndPlace());
		if(p_look_tel){
			holder.tv_goods_mobile.setText("[" + list.get(position).getMobileNumber() + "]");
		}else{
			holder.tv_goods_mobile.setText("[" + Common.SetAsterisk(list.get(position).getMobileNumber()) + "]");
		}
		
		// A new listener is set on every bind so a recycled button calls the number of its current
		// row, not the row it was first built for.
		holder.imgBtn_call.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With p_call set, the number "0" shows an alert instead of calling; otherwise an
				// ACTION_CALL intent dials tel: plus the raw number.
				if(p_call){
					if(!list.get(position).getMobileNumber().equals("0")){
						Common.Call(context, list.get(position).getMobileNumber());
					}else{
						Common.alert(context, context.getString(R.id.btn_addgoods));
					}
				}else{
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + list.get(position).getMobileNumber()));
					context.startActivity(intent);
				}
			}
		});
		
		return convertView;
	}

	public final class ViewHolder{
		public TextView tv_goods_title;
		public TextView tv_goods_type;
		public TextView tv_goods_mobile;
		public TextView tv_goods_path;
		public ImageView imgBtn_call;
	}
	
}
