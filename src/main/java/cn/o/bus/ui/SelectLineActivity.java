/*
 * Lists bus lines from a "lineList" response in which each element is an array holding one or two
 * direction objects. Each row shows the first direction's "generalName". Tapping a row opens
 * LineDetailActivity with the first direction serialised as JSON. When the entry holds a second
 * direction, it also passes that one and a hvReverse flag. The rows come from the "resLine" extra,
 * parsed in setupView, or from a REQ_LINE_FUZZY message in handleMsg. Both paths parse the
 * response in the same way and append to jsUpLineArray.
 */
package cn.o.bus.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.o.bus.data.OcnBusConstants;

import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.ui.TitleBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择上行线路
 *
 */
public class SelectLineActivity extends BaseActivity {
    private TitleBar titleBar = null;
    private ListView lvList = null;
    private BaseAdapter adapter = null;
    private Bundle bundle = null;
    private String strLine = null;
    /**
     * Raw line groups. jsUpLineArray holds the first object of each group in the same order, so
     * the click handler finds a row's group by using its position as an index here.
     */
    private JSONArray jsLineArray = null;
    private JSONArray jsUpLineArray = null;
    private JSONArray jsDownLineArray = null;
    private SettingManager setting = null;
    private String cityId = "6";// 普通城市ID
    private String cityName = "";
    private String resLine = null;

    @Override
    public void init() {
        setContentView(R.layout.select_site);

        titleBar = (TitleBar) findViewById(R.id.title_bar);
        lvList = (ListView) findViewById(R.id.lvList);

        bundle = this.getIntent().getExtras();
        strLine = bundle.getString("strLine");

        setting = SettingManager.getInstance(this.getApplication());
        cityId = setting.read("CURRENT_CITY_ID", "6");
        cityName = setting.read("CURRENT_CITY_NAME", "广州");
        // Created in init so that setData and handleMsg can append to them.
        jsUpLineArray = new JSONArray();
        jsDownLineArray = new JSONArray();
    }

    /**
     * 设置数据
     */
    private void setData() {
        resLine = bundle.getString("resLine");
        try {
            // Expects {"lineList":[[up, down?], ...]}. A bad string, or an element that is not a
            // non-empty array, throws and leaves no adapter set.
            jsLineArray = new JSONObject(resLine).getJSONArray("lineList");
            int len = jsLineArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsObjectItem = jsLineArray.getJSONArray(i)
                        .getJSONObject(0);
                // Appends to whatever is already in the array; nothing is cleared before the loop.
                jsUpLineArray.put(jsObjectItem);
            }
            adapter = new CommonAdapter(this, jsUpLineArray,
                    R.layout.arrow_list_item,
                    new String[]{"generalName"},
                    new int[]{R.id.tv01});
            // A new adapter is built over the array after each parse.
            lvList.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupView() {
        titleBar.setBackMode(R.string.str_select_line, R.drawable.btn_back_bg);
        // The list is loaded from the extra after the title is set and before the click listener
        // is attached.
        setData();

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (jsUpLineArray != null) {
                    try {
                        boolean hvReverse = false;
                        JSONArray jsonArrayItem = jsLineArray.getJSONArray(position);
                        JSONObject jsoUpStation = jsonArrayItem.getJSONObject(0);
                        JSONObject jsoDownStation = null;
                        // Only exactly two objects count as having a reverse direction. A group of
                        // length one, or of any other length, passes only the up direction.
                        if (jsonArrayItem.length() == 2) {
                            jsoDownStation = jsonArrayItem.getJSONObject(1);
                            hvReverse = true;
                        }
                        // A fresh bundle is used, so none of this screen's incoming extras reach
                        // LineDetailActivity.
                        Bundle bundle = new Bundle();
                        bundle.putString("strUpStation", jsoUpStation.toString());
                        bundle.putBoolean("isHistory", false);
                        if (hvReverse) {
                            bundle.putBoolean("hvReverse", true);
                            // The JSON objects are passed as strings, because a Bundle cannot hold
                            // a JSONObject.
                            bundle.putString("strDownStation", jsoDownStation.toString());
                        }
                        PublicFunctions.startNewActivity(SelectLineActivity.this,
                                LineDetailActivity.class, bundle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void handleMsg(Message msg) {
        super.handleMsg(msg);
        switch (msg.what) {
            // REQ_LINE_FUZZY carries the line-list response as a string. A null or empty string means
            // the request failed.
            case OcnBusConstants.REQ_LINE_FUZZY:
                String res = (String) msg.obj;
                if (PublicFunctions.isStringNullorEmpty(res)) {
                    Toast.makeText(this, R.string.str_net_error,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                try {
                    // Replaces the raw groups, while the rows are appended to the existing
                    // jsUpLineArray.
                    jsLineArray = new JSONObject(res).getJSONArray("lineList");
                    int len = jsLineArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsObjectItem = jsLineArray.getJSONArray(i)
                                .getJSONObject(0);
                        jsUpLineArray.put(jsObjectItem);
                    }
                    adapter = new CommonAdapter(this, jsUpLineArray,
                            R.layout.arrow_list_item,
                            new String[]{"generalName"},
                            new int[]{R.id.tv01});
                    lvList.setAdapter(adapter);
                } catch (JSONException e) {
                    // A parse failure is only logged, with no toast.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
