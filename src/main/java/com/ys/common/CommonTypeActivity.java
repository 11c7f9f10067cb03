/*
 * Activity that lets the user pick one entry from a grid of typed options and hands the choice
 * back through static fields of CommonTypeModel. onCreate reads the "type" string from the intent
 * extras, initComponent nulls the matching name/id pair, sets the title and loads the rows, and
 * initClickListener copies the tapped row's name and id into that pair before finishing. Callers
 * read the pair after this screen closes, so it stays null when the user leaves without choosing.
 * The "usertype" option is a tree: tapping an entry that has sub-types replaces the grid's rows
 * instead of finishing.
 */
package com.ys.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ys.dao.DBAdapter;
import com.ys.model.CommonTypeModel;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonTypeActivity extends Activity {
	/**
	 * Taken from the "type" extra; it must be present, since every branch calls equals on it, and
	 * a type matching no branch leaves an empty grid.
	 */
	private String type;
	private GridView gridview_common;
	/**
	 * Rows are maps with "id" and "name" keys; whichever list object is held here when
	 * initComponent builds the adapter is the one the grid shows.
	 */
	private List<HashMap<String, String>> list;
	private Button btn_back;
	private TextView tv_title;
	private SimpleAdapter simperAdapter;
	
	private void ClearLocation(){
		
	}
	private void initClickListener(){
		// Each branch stores the tapped row's name and id as strings and finishes; String.valueOf
		// turns a missing key into the text "null" rather than a null reference.
		gridview_common.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(type.equals("truck")){
					CommonTypeModel.TruckTypeName = String.valueOf(list.get(position).get("name"));
					CommonTypeModel.TruckTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("goods")){
					CommonTypeModel.GoodsTypeName = String.valueOf(list.get(position).get("name"));
					CommonTypeModel.GoodsTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("ystype")){
					CommonTypeModel.YsTypeName = String.valueOf(list.get(position).get("name"));
					CommonTypeModel.YsTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("wxtype")){
					CommonTypeModel.WxTypeName = String.valueOf(list.get(position).get("name"));
					CommonTypeModel.WxTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("hwtype")){
					CommonTypeModel.HwTypeName = String.valueOf(list.get(position).get("name"));
					CommonTypeModel.HwTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("storageType")){
					CommonTypeModel.StorageTypeName = String.valueOf(list.get(position).get("name"));
					CommonTypeModel.StorageTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("clType")){
					CommonTypeModel.ClTypeName = String.valueOf(list.get(position).get("name"));
					CommonTypeModel.ClTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("gyType")){
					CommonTypeModel.GyTypeName = String.valueOf(list.get(position).get("name"));
					CommonTypeModel.GyTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("hqType")){
					CommonTypeModel.HqTypeName= String.valueOf(list.get(position).get("name"));
					CommonTypeModel.HqTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("companyType")){
					CommonTypeModel.QyTypeName= String.valueOf(list.get(position).get("name"));
					CommonTypeModel.QyTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("searchType")){
					CommonTypeModel.SearchTypeName= String.valueOf(list.get(position).get("name"));
					CommonTypeModel.SearchTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("service")){
					CommonTypeModel.ServiceTypeName= String.valueOf(list.get(position).get("name"));
					CommonTypeModel.ServiceTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("supply")){
					CommonTypeModel.SupplyTypeName= String.valueOf(list.get(position).get("name"));
					CommonTypeModel.SupplyTypeId = String.valueOf(list.get(position).get("id"));
					CommonTypeActivity.this.finish();
				}else if(type.equals("usertype")){
					// The id must parse as an int or this throws NumberFormatException.
					int typeId = Integer.parseInt(String.valueOf(list.get(position).get("id")));
					// Sub-types of the selected user type; a leaf type is taken as the choice
					List<HashMap<String, String>> sData = DBAdapter.getUserType(CommonTypeActivity.this , typeId);
					
					// The list is refilled in place because the adapter holds this same object;
					// reassigning it would leave the grid on the old rows. Example: tapping id 3
					// with two sub-types shows those two and keeps the screen open, while tapping
					// an entry with none records it and finishes. The else branch leaves the list
					// untouched, so position still points at the tapped row.
					if(sData.size() > 0){
						list.clear();
						list.addAll(sData);
						simperAdapter.notifyDataSetChanged();
					}else{
						CommonTypeModel.UserTypeName = String.valueOf(list.get(position).get("name"));
						CommonTypeModel.UserTypeId = String.valueOf(list.get(position).get("id"));
						CommonTypeActivity.this.finish();
					}
				}
			}
		});
	}

	private void initComponent(){
		gridview_common = (GridView) findViewById(R.id.gridview_common);
		tv_title = (TextView) findViewById(R.id.tv_title);
		// Clearing the pair first means a caller never sees a selection left over from an earlier
		// visit.
		if(type.equals("truck")){
			CommonTypeModel.TruckTypeId = null;
			CommonTypeModel.TruckTypeName = null;
			tv_title.setText("选择车源类型");
			list = DBAdapter.getTruckType(this);
		}else if(type.equals("goods")){
			CommonTypeModel.GoodsTypeId = null;
			CommonTypeModel.GoodsTypeName = null;
			tv_title.setText("选择货源类型");
			list = DBAdapter.getGoodsType(this);
		}else if(type.equals("ystype")){
			CommonTypeModel.YsTypeId = null;
			CommonTypeModel.YsTypeName = null;
			tv_title.setText("选择运输类型");
			list = DBAdapter.getYsType(this);
		}else if(type.equals("wxtype")){
			CommonTypeModel.WxTypeId = null;
			CommonTypeModel.WxTypeName = null;
			tv_title.setText("选择危险品类");
			list = DBAdapter.getWxType(this);
		}else if(type.equals("hwtype")){
			CommonTypeModel.HwTypeId = null;
			CommonTypeModel.HwTypeName = null;
			tv_title.setText("装运货物类型");
			list = DBAdapter.getHwType(this);
		}else if(type.equals("storageType")){
			CommonTypeModel.StorageTypeId = null;
			CommonTypeModel.StorageTypeName = null;
			tv_title.setText("仓库类型");
			list = DBAdapter.getStorageType(this);
		}else if(type.equals("clType")){
			CommonTypeModel.ClTypeId = null;
			CommonTypeModel.ClTypeName = null;
			tv_title.setText("车辆类型");
			list = DBAdapter.getClType(this);
		}else if(type.equals("gyType")){
			CommonTypeModel.GyTypeId = null;
			CommonTypeModel.GyTypeName = null;
			tv_title.setText("行业分类");
			list = DBAdapter.getGyType(this);
		}else if(type.equals("hqType")){
			CommonTypeModel.HqTypeId = null;
			CommonTypeModel.HqTypeName = null;
			tv_title.setText("所属分类");
			list = DBAdapter.getHqType(this);
		}else if(type.equals("companyType")){
			CommonTypeModel.QyTypeId = null;
			CommonTypeModel.QyTypeName = null;
			tv_title.setText("所属类别");
			list = DBAdapter.getQyType(this);
		}else if(type.equals("searchType")){
			CommonTypeModel.SearchTypeId = null;
			CommonTypeModel.SearchTypeName = null;
			tv_title.setText("选择类别");
			
			// initComponent runs right after onCreate sets an empty list, so this fixed set of six
			// rows is always built; label i pairs with code i, so both arrays must keep the same
			// length and order.
			if(list == null || list.size() == 0){
				String[] lbArray = {"配货站" , "炼油厂" , "蒸罐" , "加油站" , "停车场" , "维修厂"};
				String[] dmArray = {"921" , "926" , "928" , "923" , "924" , "925"};
				list = new ArrayList<HashMap<String,String>>();
				HashMap<String, String> map;
				for (int i = 0; i < lbArray.length; i++) {
					map = new HashMap<String, String>();
					map.put("id", dmArray[i]);
					map.put("name", lbArray[i]);
					map.put("updatetime", "");
					list.add(map);
				}
			}
		}else if(type.equals("service")){
			CommonTypeModel.ServiceTypeId = null;
			CommonTypeModel.ServiceTypeName = null;
			tv_title.setText("选择服务类型");
			list = DBAdapter.getServiceType(this);
		}else if(type.equals("supply")){
			CommonTypeModel.SupplyTypeId = null;
			CommonTypeModel.SupplyTypeName = null;
			tv_title.setText("选择供求类型");
			list = DBAdapter.getSupplyType(this);
		}else if(type.equals("usertype")){
			CommonTypeModel.UserTypeId = null;
			CommonTypeModel.UserTypeName = null;
			tv_title.setText("选择用户类型");
			// Parent id 0 gives the top level; the click handler passes a tapped id to load the
			// level beneath it.
			list = DBAdapter.getUserType(this , 0);
		}
		
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				CommonTypeActivity.this.finish();
			}
		});
		
		// Each row shows the "name" and "id" values in the two item_common text views; the
		// "updatetime" key is not bound.
		simperAdapter = new SimpleAdapter(this,list,
				R.layout.item_common,
				new String[]{"name","id"}
		        ,new int[]{R.id.item_common_name, R.id.item_common_id});  
		gridview_common.setAdapter(simperAdapter);
	}

	
	/**
	 * Order matters: the layout must be set before findViewById, list must exist before the
	 * searchType branch checks it, and the listener needs the grid and adapter created in
	 * initComponent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commontype);
		
		list = new ArrayList<HashMap<String, String>>();
		type = this.getIntent().getExtras().getString("type");
		initComponent();
		initClickListener();
		
		ScreenManager.getScreenManager().pushActivity(this);
	}

	/**
	 * Clearing list also empties the adapter's data, since the adapter was given this same object.
	 */
	protected void onDestroy() {
		list.clear();
		list = null;
		btn_back = null;
		tv_title = null;
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Only the first, non-repeated back press finishes the screen, leaving CommonTypeModel
	 * untouched; every key, back included, is reported as unhandled by returning false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			ClearLocation();
			this.finish();
		}
	    return false;
	}
	
}
