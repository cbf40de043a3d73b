/*
 * A title bar view inflated from a layout: onFinishInflate looks up the left and right buttons and
 * wires their clicks to one replaceable listener, while the centre title text view is looked up
 * lazily on first use. The button setters compare the given id against both buttons, so they rely
 * on inflation having already found them. setBackMode installs a listener that finishes the
 * hosting context as an Activity, so it needs an Activity context.
 */
package com.lanrenix.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrenix.framecode.R;
import com.lanrenix.interf.Interfaces;

/**
 * 标题栏控件，封装左右两个按钮和中间区域文本显示。
 */
public class TitleBar extends LinearLayout {
	/**
	 * 标题栏左侧按钮
	 */
	public Button btnTopLeft = null;
	/**
	 * 标题栏右侧按钮
	 */
	public Button btnTopRight = null;
	/**
	 * 标题栏中间文本内容
	 */
	private TextView tvTitleText = null;
	/**
	 * 当前类Activity
	 */
	private Context currentContext = null;
	/**
	 * 标题栏按钮事件回调
	 */
	private Interfaces.OnTitleBarButtonClickListener onTitleBarButtonClickListener = null;
	

	
	/** 
	 * 创建一个新的实例
	 */
	public TitleBar(Context context) {
		super(context);
		// Kept for the string lookup in setTitlebarText(int) and the Activity cast in back mode.
		currentContext = context;
	}

	/** 
	 * 创建一个新的实例。
	 */
	public TitleBar(Context context, AttributeSet attrs){
		super(context, attrs);
		currentContext = context;
	}
	
	 /**
	  * 类似于OnCreate函数
	  */
	@Override
	protected void onFinishInflate() {
		// If the layout lacks either id the field stays null, and setupButtons skips wiring that
		// button.
		btnTopLeft = (Button)findViewById(R.id.btn_top_left);
		btnTopRight = (Button)findViewById(R.id.btn_top_right);
		//设置按钮事件
		setupButtons();
		
		super.onFinishInflate();
	}
	
	/**
	 * 设置标题栏的左右按钮事件回调函数
	 */
	private void setupButtons(){
		if(btnTopLeft != null) {
			// The listener field is read at click time, so a later
			// setOnTitleBarButtonClickListener takes effect without rewiring, and clicks before
			// one is set are ignored.
			btnTopLeft.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//判空
					if(onTitleBarButtonClickListener != null) {
						onTitleBarButtonClickListener.OnLeftButtonClickListener(v);
					}
					
				}
			});
		}
		
		if(btnTopRight != null) {
			btnTopRight.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//判空
					if(onTitleBarButtonClickListener != null) {
						onTitleBarButtonClickListener.OnRightButtonClickListener(v);
					}
					
				}
			});
		}
	}
	
	/**
	 * 设置标题栏左/右按钮背景
	 * @param btnId
	 *        按钮ID
	 * @param resId
	 *        背景图片资源ID
	 */
	public void setTitleButtonBackground(int btnId, int resId){
		Button btn = null;
		// Both button fields are dereferenced here, so this needs a successful inflation; an id
		// matching neither button leaves both unchanged.
		if(btnId == btnTopLeft.getId()) {
			btn = btnTopLeft;
		} else if(btnId == btnTopRight.getId()) {
			btn = btnTopRight;
		}
		
		if(btn != null) {
			btn.setBackgroundResource(resId);
		}
	}
	
	
	/**
	 * 设置标题栏左/右按钮的可见属性（GONE按INVISIBLE处理）
	 * @param btnId
	 *        按钮ID
	 * @param visiable
	 *        按钮可见属性
	 */
	public void setButtonVisiable(int btnId, int visiable){
		// Any value other than the three View constants is ignored.
		if(visiable == View.GONE
				|| visiable == View.INVISIBLE
				|| visiable == View.VISIBLE) {
			Button btn = null;
			if(btnId == btnTopLeft.getId()) {
				btn = btnTopLeft;
			} else if(btnId == btnTopRight.getId()) {
				btn = btnTopRight;
			}
			
			if(btn != null) {
				// GONE is turned into INVISIBLE, so a hidden button still takes up its space and
				// the title keeps its position.
				if(visiable == View.GONE
						|| visiable == View.INVISIBLE) {
					btn.setVisibility(View.INVISIBLE);
				} else {
					btn.setVisibility(visiable);
				}
			}
		}
	}
	
	/**
	 * 设置标题栏中间TextView的文本
	 * @param resId
	 *        文本资源ID
	 */
	public void setTitlebarText(int resId){
		// Resolves the string through the stored context, then takes the CharSequence path.
		setTitlebarText(currentContext.getResources().getString(resId));
	}
	
	/**
	 * 设置标题栏中间TextView的文本
	 * @param text
	 *        标题栏文本
	 */
	public void setTitlebarText(CharSequence text){
		// The view is looked up once and cached for later calls.
		if(tvTitleText == null) {
			tvTitleText = (TextView)findViewById(R.id.title_text);
		}
		tvTitleText.setText(text);
	}
	
	/**
	 * 设置标题栏中间TextView的可见属性
	 * @param visiable
	 */
	public void setTitleTextViewVisiable(int visiable) {
		if(tvTitleText == null) {
			tvTitleText = (TextView)findViewById(R.id.title_text);
		}
		// Unlike the buttons, GONE is passed through, so the title view can collapse.
		if(visiable == View.GONE
				|| visiable == View.INVISIBLE
				|| visiable == View.VISIBLE) {
			tvTitleText.setVisibility(visiable);
		} 
	}
	
	/**
	 * 为按钮设置点击事件
	 * @param onTitleBarButtonClickListener
	 *        标题栏按钮点击事件
	 */
	public void setOnTitleBarButtonClickListener(Interfaces.OnTitleBarButtonClickListener onTitleBarButtonClickListener){
		// Replaces any earlier listener, including one set by setBackMode; passing null makes both
		// buttons do nothing.
		this.onTitleBarButtonClickListener = onTitleBarButtonClickListener;
	}
	
	/**
	 * 设置按钮文本。<br>
	 * 只在需要设置按钮文本的时候调用。
	 * @param btnId
	 *        按钮ID
	 * @param resId
	 *        按钮文本ID
	 */
	public void setButtonText(int btnId, int resId){
		Button btn = null;
		if(btnId == btnTopLeft.getId()) {
			btn = btnTopLeft;
		} else if(btnId == btnTopRight.getId()) {
			btn = btnTopRight;
		}
		if(btn != null) {
			// Takes a string resource id, not literal text.
			btn.setText(resId);
		}
	}
	

	
	/**
	 * 设置标题到标题栏左侧为返回按钮的模式
	 * @param titleTextResId
	 *            标题文字资源ID
	 * @param backImgResId
	 *            返回按钮背景资源ID
	 */
	public void setBackMode(int titleTextResId, int backImgResId){
		// Only affects the left button if its id equals R.id.btn_top_left.
		setTitleButtonBackground(R.id.btn_top_left, backImgResId);
		setTitlebarText(titleTextResId);
		// Overwrites any listener set before; left click finishes the Activity, right click does
		// nothing.
		setOnTitleBarButtonClickListener(new Interfaces.OnTitleBarButtonClickListener()
		{
			@Override
			public void OnRightButtonClickListener(View v){
				//Nothing
			}
			
			@Override
			public void OnLeftButtonClickListener(View v){
				((Activity)currentContext).finish();
			}
		});
	}
	
	/**
	 * 设置标题到标题栏左侧为返回按钮的模式
	 * @param strTitleText
	 *            标题文字
	 * @param backImgResId
	 *            返回按钮背景资源ID
	 */
	public void setBackMode(String strTitleText, int backImgResId){
		// Same as the resource-id version, but sets the title from literal text.
		setTitleButtonBackground(R.id.btn_top_left, backImgResId);
		setTitlebarText(strTitleText);
		setOnTitleBarButtonClickListener(new Interfaces.OnTitleBarButtonClickListener()
		{
			@Override
			public void OnRightButtonClickListener(View v){
				//Nothing
			}
			
			@Override
			public void OnLeftButtonClickListener(View v){
				((Activity)currentContext).finish();
			}
		});
	}
	

	

	
}
