/*
 * Shows a titled list of the entries in OcnBusConstants.strArrProv, one row per entry using the
 * hot_city_item layout. init builds the views and adapter, and setupView then attaches the adapter
 * and puts the title bar into back mode.
 */
package cn.o.bus.ui;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.o.bus.data.OcnBusConstants;

import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.ui.TitleBar;

public class MoreCityActivity extends BaseActivity{
	/** 把所有控件放在一起 */
	private ListView lvMoreCity = null;
	private BaseAdapter adapter = null;
	private TitleBar titleBar = null;

	@Override
	public void init() {
		setContentView(R.layout.more_city);
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		lvMoreCity = (ListView) findViewById(R.id.lvMoreCity);
		// CommonAdapter gets the array and row layout once here; setupView only attaches it to the
		// list.
		adapter = new CommonAdapter(this, OcnBusConstants.strArrProv,
				R.layout.hot_city_item);
		
	}
	@Override
	public void setupView(){
		lvMoreCity.setAdapter(adapter);
		titleBar.setBackMode(R.string.str_more_city, R.drawable.btn_back_bg);
	}

	private class OnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}

}
