/*
 * Adapts one of three data sources for a ListView: a JSONArray whose objects fill several
 * TextViews by key, a List shown through each element's string form, or a String array. The
 * constructor picks the mode in type, and getCount and getView branch on it; for the context-only
 * constructor getCount returns zero. Rows are recycled through a CommonHolder kept as the view's
 * tag, so the child views are looked up only when a row is first inflated.
 */
package com.lanrenix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrenix.framecode.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CommonAdapter extends BaseAdapter {
	private static final int TYPE_JSONARRAY = 2;
	private static final int TYPE_LIST = 3;
	private static final int TYPE_STRINGARRAY = 4;
	private static final int TYPE_ONLY_LINE = 1;
	private JSONArray jsonArray = null;
	private List list = null;
	/**
	 * Set once by the chosen constructor and never changed; getCount and getView switch on it.
	 */
	private int type = -1;
	private LayoutInflater inflater = null;
	private String[] fields = null;
	private int[] tvIds = null;
	private String[] strArr = null;
	private int resource = -1;

	public CommonAdapter(Context context) {
		this.type = TYPE_ONLY_LINE;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CommonAdapter(Context context, List list) {
		this.type = TYPE_LIST;
		this.list = list;
		// List mode always uses lv_item, and getView looks up R.id.tv01 in it, as it also does in
		// the layout passed in for String-array mode.
		this.resource = R.layout.lv_item;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CommonAdapter(Context context, JSONArray array, int resource,
			String[] fields, int[] tvIds) {
		this.type = TYPE_JSONARRAY;
		this.jsonArray = array;
		this.resource = resource;
		this.fields = fields;
		this.tvIds = tvIds;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	 //for list view construction code
	public CommonAdapter(Context context,String[] strArray, int resource) {
		this.type = TYPE_STRINGARRAY;
		this.strArr = strArray;
		this.resource = resource;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		int count = 0;
		switch (type) {
		case TYPE_JSONARRAY:
			count = jsonArray != null ? jsonArray.length() : 0;
			break;
		case TYPE_LIST:
			count = list != null ? list.size() : 0;
			break;
		case TYPE_STRINGARRAY:
			count = strArr != null ? strArr.length : 0;
			break;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {

		// Returns the position itself as a boxed Integer rather than the row's data.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		// Replaced by the tagged holder when a recycled view arrives, so a convertView must come
		// from this adapter's own layout.
		CommonHolder holder = new CommonHolder();
		switch (type) {
		case TYPE_JSONARRAY:
			// fields[i] supplies the text for the view with id tvIds[i], so fields needs at least
			// as many entries as tvIds.
			int len = tvIds.length;
			if(convertView==null){
				convertView = inflater.inflate(resource, null);
				holder.tvs = new TextView[len]; //每一个view初始化一次即可  放到holder里
				for(int i =0 ; i < len ; i++){
					holder.tvs[i] = (TextView)convertView.findViewById(tvIds[i]);
				}
			}else{
				holder = (CommonHolder) convertView.getTag();
			}
			for(int i = 0 ; i < len ; i++){
			try {
				String strField = jsonArray.getJSONObject(position).getString(
						fields[i]);

				holder.tvs[i].setText(strField);

			} catch (JSONException e) {
				e.printStackTrace();
				// Clears the text when the object at this position lacks the key or is not a JSON
				// object, so a recycled row shows no value left over from an earlier position.
				holder.tvs[i].setText("");
			}
			}
			break;

		case TYPE_LIST:
		case TYPE_STRINGARRAY:

			if(convertView==null){
				convertView = inflater.inflate(resource, null);
				holder.tv01 = (TextView)convertView.findViewById(R.id.tv01);
			}else{
				holder = (CommonHolder) convertView.getTag();
			}
			// In list mode a null element is shown as the text "null" through String.valueOf.
			holder.tv01.setText(type == TYPE_LIST ? String.valueOf(list.get(position)) : strArr[position]);
			break;
		}
			convertView.setTag(holder);
		
		return convertView;
	}

}
