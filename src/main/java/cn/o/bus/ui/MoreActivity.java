/*
 * Shows the "More" page: a title bar, the saved current city and seven clickable rows. onClick
 * either opens another activity, opens a web page or the share chooser, or sends a version-check
 * request. The reply comes back through handleMsg, which shows a toast or the update dialog. The
 * city name is read from SettingManager under CURRENT_CITY_NAME in setupView and again in
 * onResume, so a city chosen in OcnBusActivity shows up on return.
 */
package cn.o.bus.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.bus.data.OcnBusConstants;

import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.ui.TitleBar;

/**
 * “更多”页面
 */
public class MoreActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	/**
	 * 修改城市，检查更新，分享，反馈，网站，微博，关于
	 */
	private LinearLayout llChangeCity = null, llCheckVer = null,
			llShare = null, llFeedback = null, llOurSite = null,
			llOurMblog = null, llAbout = null;

	/** 当前城市显示控件 */
	private TextView tvCurCity = null;

	/** 标题 */
	private TitleBar titleBar = null;
	
	/** 设置信息管理 */
	private SettingManager setting = null;

	/**
	 * 初始化
	 */
	@Override
	public void init() {
		// 设置布局资源文件
		setContentView(R.layout.more_layout);
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		// 获取各个子控件
		llChangeCity = (LinearLayout) findViewById(R.id.llChangeCity);
		llCheckVer = (LinearLayout) findViewById(R.id.llCheckVer);
		llShare = (LinearLayout) findViewById(R.id.llShare);
		llFeedback = (LinearLayout) findViewById(R.id.llFeedback);
		llOurSite = (LinearLayout) findViewById(R.id.llOurSite);
		llOurMblog = (LinearLayout) findViewById(R.id.llOurMblog);
		llAbout = (LinearLayout) findViewById(R.id.llAbout);
		tvCurCity = (TextView) findViewById(R.id.tvCurCity);
		// The shared SettingManager from the application context holds the saved city that
		// setupView and onResume display.
		setting = SettingManager.getInstance(getApplication());
	}

	/**
	 * 设置视图，全部设置监听器
	 */
	@Override
	public void setupView() {
		super.setupView();
		titleBar.setTitlebarText(R.string.str_more);
		titleBar.setButtonVisiable(R.id.btn_top_left, View.GONE);
		llChangeCity.setOnClickListener(this);
		llCheckVer.setOnClickListener(this);
		llShare.setOnClickListener(this);
		llFeedback.setOnClickListener(this);
		llOurSite.setOnClickListener(this);
		llOurMblog.setOnClickListener(this);
		llAbout.setOnClickListener(this);
		// The second argument is the default, so "广州" is shown until a city has been saved.
		tvCurCity.setText(setting.read("CURRENT_CITY_NAME", "广州"));
		
	}
	
	/**
	 * 点击事件监听器实现
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// city
		case R.id.llChangeCity:
			// OcnBusActivity saves the chosen city under CURRENT_CITY_NAME, and onResume shows it
			// when this page returns to the front.
			PublicFunctions.startNewActivity(this, OcnBusActivity.class, null);
			break;
		// version
		case R.id.llCheckVer:
			// format string
			String versionId = PublicFunctions.getStringFromResources(this,
					R.string.str_version_id);
			String url = "http://api.transit.example/version.shtml?act=checkVersion&t=json&version=%1$s&plat=ANDROID_TRAFFIC";
			// The version id replaces %1$s. For example, an id of 2.1 gives
			// "...&version=2.1&plat=ANDROID_TRAFFIC".
			url = String.format(url, versionId);
			// REQ_CHECK_VERSION must match the case in handleMsg that reads this reply.
			sendReq(OcnBusConstants.REQ_CHECK_VERSION, url,
					R.string.str_searching);
			break;
		// share
		case R.id.llShare:
			// share() builds the message text itself, so no server call is made for sharing.
			share();
			break;
		// feedback
		case R.id.llFeedback:
			PublicFunctions.startNewActivity(this, FeedbackActvity.class, null);
			break;
		case R.id.llOurSite:
			// ACTION_VIEW with an http Uri hands the page to whatever app handles web links,
			// usually the browser.
			Uri ocnSiteUri = Uri.parse("http://www.transit.example/ss/index.html");
			Intent ocnSiteIntent = new Intent(Intent.ACTION_VIEW, ocnSiteUri);
			startActivity(ocnSiteIntent);
			break;
		case R.id.llOurMblog:
			// Same pattern as the site row, but opening the microblog page.
			Uri ocnMblogUri = Uri.parse("http://e.weibo.com/transit");
			Intent ocnMblogIntent = new Intent(Intent.ACTION_VIEW, ocnMblogUri);
			startActivity(ocnMblogIntent);
			break;
		case R.id.llAbout:
			PublicFunctions.startNewActivity(this, AboutActivity.class, null);
			break;
		default:
			break;
		}
	}


	/**
	 * 分享
	 */
	private void share() {
		String smsContent = "我正在用一款很好用的公交应用，地铁公交都能查，"
				+ "点击下载【都市圈公交】http://www.transit.example/ss/index.html";
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, smsContent);
		// Wrapping the intent in a chooser titled "分享" makes the system list every app that
		// accepts plain text each time, instead of reusing a default app.
		startActivity(Intent.createChooser(intent, "分享"));
	}

	/**
	 * 监听器实现
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听退出按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here and PublicFunctions.exit is called, so super.onKeyDown never
			// sees it.
			PublicFunctions.exit(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void handleMsg(Message msg) {
		super.handleMsg(msg);
		switch (msg.what) {
		// 版本检测
		case OcnBusConstants.REQ_CHECK_VERSION:
			String res = (String) msg.obj;
			// Both a null and an empty reply count as a network failure. The break skips the other
			// branches.
			if (PublicFunctions.isStringNullorEmpty(res)) {
				Toast.makeText(this, R.string.str_net_error, Toast.LENGTH_LONG)
						.show();
				break;
			} else if (res != null && res.equals("update")) {
				// Only the exact reply "update" opens the dialog. Any other non-empty text is
				// taken to mean the installed version is current.
				showUpdateDialog();
			} else {
				Toast.makeText(this, R.string.str_your_version_is_newest,
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 显示更新提示框，确定后打开下载地址
	 */
	public void showUpdateDialog() {
		// button listener
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// "No" only closes the dialog and nothing is saved.
				case Dialog.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				// The dialog is dismissed before the download page is opened in a browser via
				// ACTION_VIEW.
				case Dialog.BUTTON_POSITIVE:
					dialog.dismiss();
					Uri uri = Uri
							.parse("http://api.transit.example/version.shtml?act=download&plat=ANDROID_TRAFFIC");
					Intent downLoadIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(downLoadIntent);
					break;
				default:
					break;
				}
			}
		};
		// create dialog
		Dialog d = PublicFunctions.CreatDialog(this,
				R.string.str_update_tips, R.string.str_update_prompt,
				PublicFunctions.getStringFromResources(this, R.string.str_yes),
				PublicFunctions
						.getStringFromResources(this, R.string.str_no), null,
				true, -1, listener);
		// Back or an outside tap cancels the dialog, and the cancel listener dismisses it without
		// opening anything.
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		d.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after every return to this page, so a city changed elsewhere in the meantime is
		// shown.
		tvCurCity.setText(setting.read("CURRENT_CITY_NAME", "广州"));
	}
}
