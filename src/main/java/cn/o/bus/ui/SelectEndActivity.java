/*
 * Takes a point-list search result and either jumps straight to LineResultActivity when a point
 * name matches the text the user typed, or lists every point so the user can pick one.
 * isStartByPos decides whether that text comes from "strEnd" or "strStart", and which title the
 * list shows. On an automatic match the screen finishes at once. A tap in the list forwards the
 * same bundle and leaves this screen open.
 */
package cn.o.bus.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrenix.adapter.CommonAdapter;
import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectEndActivity extends BaseActivity {
    private ListView lvList = null;
    private Button btnBack = null;
    private ImageView ivDrect = null;
    private TextView tvTitle = null;
    private BaseAdapter adapter = null;
    /**
     * Parsed "pointList" entries. Both the match loop and the adapter read from this array, so
     * list positions are the same as array indexes.
     */
    private JSONArray endPointList = null;
    private Bundle bundle = null;
    private String res = null;
    private String strEnd = null;
    private String strStart = null;

    /**
     * Cleared once a matching point has launched the result screen, which suppresses the list.
     */
    private boolean endNeedSel = true;
    private boolean isStartByPos = true;

    @Override
    public void init() {
        setContentView(R.layout.select_on_or_off_site);

        btnBack = (Button) findViewById(R.id.btn_top_left);
        ivDrect = (ImageView) findViewById(R.id.ivDrect);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        lvList = (ListView) findViewById(R.id.lvList);

        ivDrect.setVisibility(View.INVISIBLE);
        tvTitle.setVisibility(View.INVISIBLE);

        bundle = getIntent().getExtras();
        res = bundle.getString("res");
        isStartByPos = bundle.getBoolean("isStartByPos");
        // When the search did not start from a position, the start text is read into strEnd, so
        // matching always uses whichever name the user typed.
        if (isStartByPos) {
            strEnd = bundle.getString("strEnd");
        } else {
            strEnd = bundle.getString("strStart");
        }

        try {
            JSONObject jso = new JSONObject(res);
            if (jso != null) {
                endPointList = jso.getJSONArray("pointList");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.str_data_error, Toast.LENGTH_LONG)
                    .show();
            // On a parse error the title and icon stay invisible and no adapter is set.
            return;
        }

        // 站点名与输入匹配时直接跳转，否则显示列表供选择
        String name = null;
        int len = endPointList.length();
        for (int i = 0; i < len; i++) {
            try {
                name = endPointList.getJSONObject(i).getString("name");
                Log.i("LineName", "name = " + name);
                // A point matches if its name contains "Brt" or "BRT" followed by the text, or
                // equals the text with or without the suffix 站. For example, with the text "A",
                // the names "A", "A站", "BrtA" and "xBRTAy" all match. The prefix check is
                // case-sensitive, so "brtA" does not.
                if (name.contains("Brt" + strEnd)
                        || name.contains("BRT" + strEnd)
                        || name.equals(strEnd) || name.equals(strEnd + "站")) {
                    String endName = endPointList.getJSONObject(i).getString("name");
                    // The received bundle is forwarded with the added keys, so LineResultActivity
                    // also gets "res" and the incoming isStartByPos.
                    bundle.putString("endName", endName);
                    bundle.putBoolean("searchByPos", true);
                    bundle.putBoolean("isHistory", false);
                    PublicFunctions.startNewActivity(this, LineResultActivity.class, bundle);
                    endNeedSel = false;
                    // Finishing here removes this screen from the back stack, and break stops at
                    // the first match.
                    finish();
                    break;
                }
            } catch (JSONException e) {
                // A malformed entry is skipped, and the loop goes on with the next one.
                e.printStackTrace();
                continue;
            }
        }

        // The list and its title are shown only when no name matched.
        if (endNeedSel) {
            ivDrect.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            adapter = new CommonAdapter(this, endPointList, R.layout.arrow_list_item,
                    new String[]{"name"}, new int[]{R.id.tv01});
            lvList.setAdapter(adapter);
        }
    }

    @Override
    public void setupView() {
        btnBack.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        if (isStartByPos) {
            tvTitle.setText(R.string.str_select_end);
        } else {
            tvTitle.setText(R.string.str_select_start);
        }
        // The same end-point icon is used whatever the direction.
        ivDrect.setBackgroundResource(R.drawable.img_end_point);

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Reuses the incoming bundle, so each tap overwrites the same keys before
                // launching. This screen stays open, so back returns to the list.
                try {
                    String endName = endPointList.getJSONObject(position).getString("name");
                    bundle.putString("endName", endName);
                    bundle.putBoolean("searchByPos", true);
                    bundle.putBoolean("isStartByPos", isStartByPos);
                    bundle.putBoolean("isHistory", false);
                    PublicFunctions.startNewActivity(SelectEndActivity.this,
                            LineResultActivity.class, bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
