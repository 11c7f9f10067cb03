/*
 * Turns a product list into map markers, one per product with positive latitude and longitude,
 * choosing an icon by category id and centering the map on the first valid product. Because
 * invalid products are skipped, mProductIndex maps each marker position back to its productsList
 * index. A marker tap fills the shared popup from LocationOverlay's static fields and anchors it
 * above the marker. The popup's phone icon dials the product's number, and a click on the popup
 * stores poiIndex and opens the detail screen with request code 0.
 */
package com.ys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.ys.common.Common;
import com.ys.model.Product;
import com.ys.util.Util;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.List;

class OverItemT extends ItemizedOverlay<OverlayItem> {
	/**
	 * mGeoList and mProductIndex grow together, so position k names the same marker in both: with
	 * products 0 and 2 valid and product 1 at zero latitude, they hold P0 and P2 and indexes 0 and
	 * 2.
	 */
	public List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	private List<Integer> mProductIndex = new ArrayList<Integer>();
	private Drawable marker;
	private Context mContext;
	// 当前点击的位置
	private int index;

	private ArrayList<Product> productsList;

	public OverItemT(Drawable marker, Context context, ArrayList<Product> productsList) {
		super(boundCenterBottom(marker));
		this.marker = marker;

		this.mContext = context;
		this.productsList = productsList;

		boolean find = false;

		for (int i = 0; i < productsList.size(); i++) {
			double mLat1 = productsList.get(i).getLastLatitude();
			double mLon1 = productsList.get(i).getLastLongitude();
			// Zero or negative coordinates are skipped, so such products never get a marker.
			if (mLat1 <= 0 || mLon1 <= 0) {
				continue;
			} else {
				// Only the first valid product recenters the map.
				if (find == false) {
					GeoPoint loc = new GeoPoint((int) (mLat1 * 1E6),
							(int) (mLon1 * 1E6));
					LocationOverlay.mMapView.getController().setCenter(loc);
					find = true;
				}

				// 用给定的经纬度构造GeoPoint，单位是微度 (度 * 1E6)
				GeoPoint p = new GeoPoint((int) (mLat1 * 1E6),
						(int) (mLon1 * 1E6));

				OverlayItem oi = new OverlayItem(p, "P" + i, "point" + i);
				
				// Categories outside the listed ids keep this default icon.
				int drawid = R.drawable.marker_all;
				
				String catid = productsList.get(i).getCatid();
				if("921".equals(catid)){
					drawid = R.drawable.icon_marka;
				}else if("926".equals(catid)){
					drawid = R.drawable.icon_markb;
				}else if("928".equals(catid)){
					drawid = R.drawable.icon_markc;
				}else if("923".equals(catid)){
					drawid = R.drawable.icon_markd;
				}else if("924".equals(catid)){
					drawid = R.drawable.icon_marke;
				}else if("925".equals(catid)){
					drawid = R.drawable.icon_markf;
				}
				
				
				
				Drawable mark = mContext.getResources().getDrawable(drawid);
				mark.setBounds(0, 0, mark.getIntrinsicWidth(), mark.getIntrinsicHeight() + 30);
				boundCenterBottom(mark);
				oi.setMarker(mark);
				
				mGeoList.add(oi);
				mProductIndex.add(i);
			}
		}

		// Must follow the loop, since populate reads size and createItem to build the overlay's
		// items.
		this.populate();
	}

	// 用来更新文字、图形等
	public void updateOverlay() {
		this.populate();
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		boundCenterBottom(marker);
	}

	// 根据数组的顺序得到第i个view，返回的对象为OverlayItem
	protected OverlayItem createItem(int i) {
		return mGeoList.get(i);
	}

	// 返回设定的OverlayItem数量
	public int size() {
		return mGeoList.size();
	}

	// 点击图标后在图标的上方显示对应的气泡
	protected boolean onTap(int position) {
		setFocus(mGeoList.get(position));

		// 显示气泡
		index = mProductIndex.get(position);
		// 开始位置和宽高
		GeoPoint pt = mGeoList.get(position).getPoint();
		// Anchors the popup at the marker's point, shifted a third of the marker width sideways
		// and up by its full height so it sits above the icon.
		MapView.LayoutParams lp = new MapView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, pt,
				marker.getIntrinsicWidth() / 3, -marker.getIntrinsicHeight(),
				MapView.LayoutParams.BOTTOM_CENTER);

		LocationOverlay.mMapView.updateViewLayout(LocationOverlay.mPopView, lp);
		LocationOverlay.mPopView.setVisibility(View.VISIBLE);

		ImageView btn = (ImageView) LocationOverlay.mPopView.findViewById(R.id.PoiImg);
		btn.setImageResource(R.drawable.img_call);
		// 点击电话按钮的事件
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String strPhone = productsList.get(index).getPhoneNumber();
				strPhone = Common.genPhoneNumber(strPhone);
				// genPhoneNumber may return an empty value, which triggers the alert instead of a
				// call.
				if(!Util.isEmpty(strPhone)){
					Common.Call(mContext, strPhone);
				}else{
					Common.alert(mContext, "手机号有误");
				}
			}
		});

		TextView txt = (TextView) LocationOverlay.mPopView.findViewById(R.id.PoiName);
		txt.setText(productsList.get(index).getShopName());

		txt = (TextView) LocationOverlay.mPopView.findViewById(R.id.PoiTittle);
		txt.setText(productsList.get(index).getTitle());

		txt = (TextView) LocationOverlay.mPopView.findViewById(R.id.PoiPrice);
		// poiIndex is set before the activity starts so onActivityResult can find the destination
		// for a driving route.
		LocationOverlay.mPopView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, POIDetailActivity.class);
				intent.putExtra("itemid", productsList.get(index).getType());
				((LocationOverlay)mContext).poiIndex = index;
				((LocationOverlay) mContext).startActivityForResult(intent, 0);
			}
		});

		return true;
	}

	// 处理当点击事件不在气泡和图标上时，默认dismiss气泡的事件
	public boolean onTap(GeoPoint pt, MapView mapView) {
		// A tap away from every marker hides the popup; the superclass still decides whether an
		// item was hit.
		LocationOverlay.mPopView.setVisibility(View.GONE);
		return super.onTap(pt, mapView);
	}
}
