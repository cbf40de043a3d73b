/*
 * Dialog for a route result that opens OnOffMapActivity at the route's start or end point, or
 * hands route text to the SMS app. onCreate inflates the layout, then init looks up the three
 * views and setupView wires them. The two map views go to onClick and the SMS view goes to sendMsg
 * followed by dismiss. A map click reads coordinates and names from the host activity's
 * LineResultDialogData into a Bundle, and the type extra "on" or "off" tells the map which end to
 * show.
 */
package cn.o.bus.control;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.o.bus.data.LineResultDialogData;
import cn.o.bus.ui.BaiDuBusResultActivity;
import cn.o.bus.ui.LineResultActivity;
import cn.o.bus.ui.OnOffMapActivity;
import cn.o.bus.ui.R;

import com.lanrenix.framecode.PublicFunctions;

/**
 * Offers the start map, end map and SMS actions. The context is a LineResultActivity or a
 * BaiDuBusResultActivity; only the former's plans carry the coordinates the maps need.
 */
public class LineResultDialog extends Dialog implements
		View.OnClickListener {
	private TextView tvStartMap = null;
	private TextView tvEndMap = null;
	private TextView tvSendMsgMap = null;
	private Context context = null;
	/**
	 * Fetched again from the activity on every map click, so it reflects the activity's current
	 * plan rather than one cached at creation.
	 */
	private LineResultDialogData data = null;

	public LineResultDialog(Context context) {
		super(context);
		this.context = context;
	}

	public LineResultDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.line_result_dialog);
		// init has to follow setContentView, since findViewById searches the inflated layout and
		// would otherwise find nothing.
		init();
		setupView();
	}

	private void init() {
		tvStartMap = (TextView) findViewById(R.id.tvStartMap);
		tvEndMap = (TextView) findViewById(R.id.tvEndMap);
		tvSendMsgMap = (TextView) findViewById(R.id.tvSendMsg);
	}

	/**
	 * 给控件添加点击事件
	 */
	private void setupView() {
		tvStartMap.setOnClickListener(this);
		tvEndMap.setOnClickListener(this);
		tvSendMsgMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMsg();
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (!(context instanceof LineResultActivity)) {
			dismiss();
			return;
		}
		Bundle bundle = new Bundle();
		data = ((LineResultActivity) context).getLineResultDialogData();
		((LineResultActivity) context).showProgressDialog();
		Double startLatb = data.getStartLatb();
		Double startLngb = data.getStartLngb();
		String startName = data.getStartName();

		Double endLatb = data.getEndLatb();
		Double endLngb = data.getEndLngb();
		String endName = data.getEndName();
		// putDouble takes a primitive, so each Double is unboxed here. All four coordinates must
		// have been set in the data, or a NullPointerException is thrown.
		bundle.putDouble("startLatb", startLatb);
		bundle.putDouble("startLngb", startLngb);
		bundle.putString("startName", startName);
		bundle.putDouble("endLatb", endLatb);
		bundle.putDouble("endLngb", endLngb);
		bundle.putString("endName", endName);
		switch (v.getId()) {
		case R.id.tvStartMap:
			bundle.putString("type", "on");
			PublicFunctions.startNewActivity(context, OnOffMapActivity.class,
					bundle);
			dismiss();
			break;
		case R.id.tvEndMap:
			bundle.putString("type", "off");
			PublicFunctions.startNewActivity(context, OnOffMapActivity.class,
					bundle);
			dismiss();
			break;
		}
	}

	/**
	 * 发送短信
	 */
	private void sendMsg() {
		// The context must be one of the two activities; any other type fails this cast with a
		// ClassCastException.
		String smsContent = context instanceof LineResultActivity ? ((LineResultActivity) context).smsContent
				: ((BaiDuBusResultActivity) context).smsContent;
		// An smsto: URI with no number leaves the recipient for the user to pick, and the sms_body
		// extra prefills the message text.
		Uri smsToUri = Uri.parse("smsto:");
		Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO,
				smsToUri);
		mIntent.putExtra("sms_body", smsContent);
		context.startActivity(mIntent);
	}
}
