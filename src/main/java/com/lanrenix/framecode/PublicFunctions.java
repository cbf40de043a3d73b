/*
 * Static helpers shared by the screens: screen size and dp/px conversion, resource lookup,
 * starting activities, dialogs, string checks and time formatting, and format checks for
 * e-mail-like and phone strings. The methods keep no state. The two resource getters return null
 * for a null context instead of reading resources.
 */
package com.lanrenix.framecode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 公共函数类
 */
public class PublicFunctions {

	public PublicFunctions( ) {

	}

	/**
	 * @description 获取到指定Activity的屏幕长度或宽度
	 * @param activity 指定activity
	 * @param strKey 指定长度还是宽度
	 * @return 长度值或宽度值
	 */
	public static  int getScreenSize(Activity activity, String strKey) {
		int nSize = 0;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm != null) {
			// Any key other than STR_SCREEN_HEIGHT, including an unknown one, returns the width; a
			// null key throws NullPointerException.
			if (strKey.equals(Constants.STR_SCREEN_HEIGHT)) {
				nSize = dm.heightPixels;
			} else {
				nSize = dm.widthPixels;
			}
		}
		return nSize;
	}
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     * 为了 在不同屏幕设备上显示有统一的效果，我们使用 dip或者 dp文件来设置控件大小和字体大小
     * dp文件的 1dp，相当于为在160dpi文件里的1px，
     * 如在320dpi的文件里，1dp = 2px, 
     * 可以用公式  px =( dp * dpi ) / 160 来转换
     * 或直接使用 px =  dp * scale  ，scale = dpi / 160
     * @param context
     * @param dipValue
     * @return
     */
    public static int dip2px(Context context, float dipValue) { 
         final float scale = context.getResources().getDisplayMetrics().density; 
         // Adding 0.5 before the cast rounds to the nearest pixel: 7 dp at density 1.5 is 10.5 +
         // 0.5 = 11. For negative input the cast truncates toward zero, so the rounding is not
         // symmetric.
         return (int) (dipValue * scale + 0.5f); 
    } 
    
    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     * @param context
     * @param pxValue
     * @return
     */
    public static int px2dip(Context context, float pxValue) { 
         final float scale = context.getResources().getDisplayMetrics().density; 
         // Same rounding in the other direction: 11 px at density 1.5 is 7.33 + 0.5 = 7.83, which
         // gives 7.
         return (int) (pxValue / scale + 0.5f); 
    } 
    
	/**
	 * @description 获取指定activity的xml文件中的string数组
	 * @param activity 
	 * @param resId String的id
	 * @return String数组
	 */
	public static  String[] getStringArrayFromResources(Context activity,int resId)
	{
		String[] strValues = null;
		if (activity!=null) {
			strValues= activity.getResources().getStringArray(resId);
		}

		return strValues;
	}

	public static void startNewActivity(Context mCtx,Class<?>mClass,Bundle b){
		Intent in = new Intent(mCtx, mClass);
		// The Bundle is optional; with null, no extras are added.
		if (b!=null) {
			in.putExtras(b);
		}
		mCtx.startActivity(in);
	}
	
	public static boolean isStringNullorEmpty(String content)
	{
		boolean bNullOrEmpty=false;
		// Whitespace-only text counts as empty because it is trimmed first.
		if (content==null||content.trim().equals("")) {
			bNullOrEmpty= true;
		}
		return bNullOrEmpty;
	}
	/**
	 * @description 获取资源中的字符串，context为null时返回null
	 * @param context
	 * @param resId
	 * @return
	 */
	public static String getStringFromResources(Context context,int resId)
	{
		String strValue = null;
		if (context!=null) {
			strValue = context.getResources().getString(resId);
		}
		return strValue;
	}
	/**
	 * @description 关闭进度对话框
	 * @param progressDialog
	 */
	public static  void dismissDialog(ProgressDialog progressDialog)
	{
		if (progressDialog!=null) {
			progressDialog.dismiss();
			Log.i("ocn", "progressDialog dismissed");
		}

	}
	/**
	 * @description 创建或复用进度对话框，标题总是置空
	 * @param activity
	 * @param titleText
	 * @param msgId
	 * @param bIndeterminate
	 * @param bCancellable
	 * @param progressDialog
	 * @return
	 */
	public static  ProgressDialog creatProgressDialog(Context activity,
			String titleText,int msgId,boolean bIndeterminate ,boolean bCancellable,ProgressDialog progressDialog)
	{
		// Reuses a dialog passed in, so callers store the returned instance and pass it back next
		// time instead of creating a new one on each call.
		if (progressDialog==null) {
			progressDialog = new ProgressDialog(activity);
		}
		progressDialog.setTitle(null);
		progressDialog.setMessage(getStringFromResources(activity, msgId));
		progressDialog.setIndeterminate(bIndeterminate);
		progressDialog.setCancelable(bCancellable);
		return progressDialog;
	}

	/**
	 * @description 查询串中的一个值按UTF-8编码
	 * @param value
	 * @return
	 */
	public static String urlEncode(String value)
	{
		try {
			// Uses form encoding, so a space becomes "+" and reserved characters become percent
			// escapes of their UTF-8 bytes.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8.
			throw new IllegalStateException(e);
		}
	}

	public static String formatTime(String srcDateTime)
	{
		SimpleDateFormat srcTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		Date date;
		String strDstTime="";
		try {
			// Parses the full date-time pattern and keeps only the hour and minute, so 14:05:30
			// becomes "14:05"; text that cannot be parsed leaves the result as an empty string.
			date = srcTime.parse(srcDateTime);
			strDstTime  = df.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}	
		return strDstTime;
	}

	//exit application
	public static void exit(final Context c)
	{
		Dialog d = new AlertDialog.Builder(c)
		.setTitle(R.string.app_name)
		.setMessage("确定要退出"+PublicFunctions.getStringFromResources(c, R.string.app_name))
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent mHomeIntent;
				// Sends the user to the home screen first, then System.exit(0) ends the whole
				// process, not just this screen.
				mHomeIntent = new Intent(Intent.ACTION_MAIN);
				mHomeIntent.addCategory(Intent.CATEGORY_HOME);
				mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(mHomeIntent);
				System.gc();
				System.exit(0);
			}
		})
		.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.create();
		d.show();

	}
	
	public static Dialog CreatDialog(Context c,int title,int body,String positiveButtonText,String NegativeButtonText
			,String neutralButtonText,boolean cancelable,int iconID,DialogInterface.OnClickListener onClickListener){
		
		AlertDialog.Builder b = new AlertDialog.Builder(c);
		
		// Passing -1 as iconID leaves the dialog without an icon.
		if (iconID!=-1) {
		b.setIcon(iconID);	
		}
		b.setTitle(title);
		b.setMessage(body);
		// All buttons share onClickListener, which tells them apart by its whichButton argument; a
		// null label leaves that button out.
		if (positiveButtonText!=null) {
			b.setPositiveButton(positiveButtonText, onClickListener);
		}
		if (NegativeButtonText!=null) {
			b.setNegativeButton(NegativeButtonText, onClickListener);
		}
		if (neutralButtonText!=null) {
			b.setNeutralButton(neutralButtonText, onClickListener);
		}

		Dialog d = b.create();
		d.setCancelable(cancelable);
		return d; 
	}


	public static String numToLetter(int num)
	{ 
		String letter=""; 
		String Letters="ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 
		// Splits num into a count of full 25-letter rounds and an index from 0 to 24, so the
		// letters run from A to Y. For example, 3 gives "D", and 27 gives n = 1, m = 2 and "C1". A
		// negative num makes the substring index negative and throws.
		int n = num/25; 
		int m = num%25; 
		if (n == 0) 
		{ 
			letter=Letters.substring(m%25,m%25+1); 
		} 
		else 
		{ 
			letter=Letters.substring(m%25,m%25+1); 
			letter=letter+n; 
		}
		return letter; 
	}
	//use fullscreen
	public static void setFullScreen(Activity act){
		// 设置无标题
		act.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏
		act.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}


	//计算right在source中出现了几次
	public static  int countMatch(String source,String right) {
		int count=0;
		// Each search restarts one character after the last hit, so overlapping matches are
		// counted: "aa" occurs twice in "aaa".
		int m= source.indexOf(right);
		while(m!=-1)
		{
			m=source.indexOf(right, m+1);
			count++;
		}
		return count;
	}

	public static boolean isNameAdreesFormat(String str)
	{
		boolean bFormat = false;
		if (isStringNullorEmpty(str)) {
			bFormat= false;
		}else{
			// matches() requires the whole string to fit the pattern, not just a part of it; null
			// or blank input returns false before any matching.
			Pattern p = Pattern.compile(
					"\\w+@(\\w+.)+(com|cn|net|org|hk|aisa|tv|cc|me|name|info|biz|tel|mobi|gov.cn|com.cn|net.cn|org.cn|com.hk|com.tw|so|co)");
			Matcher m = p.matcher(str);  
			bFormat = m.matches();  
		}

		return bFormat;

	}
	public static boolean isPhoneNoFormat(String str)
	{
		boolean bFormat = false;
		if (isStringNullorEmpty(str)) {
			bFormat= false;
		}else{
			// The whole string must be 11 characters long: "1", then one character from the
			// bracket class, then nine digits.
			Pattern p = Pattern.compile(
					"1([3|5|8])\\d{9}");
			Matcher m = p.matcher(str);  
			bFormat = m.matches();  
		}
		return bFormat;

	}

}
