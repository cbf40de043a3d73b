/*
 * Shows the about screen: init loads the about layout and finds the title bar, and setupView puts
 * the bar in back mode with the about title.
 */
package cn.o.bus.ui;

import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.ui.TitleBar;

public class AboutActivity extends BaseActivity{
	
	/** 顶部标题栏*/
	private TitleBar titleBar = null;
	
	@Override
	public void init() {
		super.init();
		setContentView(R.layout.about);
		titleBar = (TitleBar)findViewById(R.id.title_bar);
	}
	
	@Override
	public void setupView() {
		super.setupView();
		titleBar.setBackMode(R.string.str_about, R.drawable.btn_back_bg);//设置标题栏的样式，第一个参数是标题栏要显示的文字，第二个参数是返回按钮的背景图片
	}
}
