/*
 * Base screen that hides the title bar, runs the init and then setupView hooks, and routes server
 * replies to the main thread. sendReq hands the request to the Server singleton with a
 * BaseResponse callback. That callback wraps each reply in a Message whose what is the request id
 * and whose obj is the reply text. BaseHandler then cancels any progress dialog and passes the
 * message on to handleMsg for subclasses.
 */
package com.lanrenix.framecode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.lanrenix.interf.Interfaces;
import com.lanrenix.net.Server;

public class BaseActivity extends Activity implements View.OnClickListener {
	private BaseHandler handler=null;
	private BaseResponse response=null;
	private Server server = null;
	private ProgressDialog progressDialog = null;
	
	public BaseActivity() {
		server=Server.getInstance();
		// Created while the Activity is constructed on the main thread, so the Handler is bound to
		// the main looper and handleMsg may touch views.
		handler = new BaseHandler();
		response = new BaseResponse();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
		setupView();
	}

	public void init(){}
	public void setupView(){};
	public BaseHandler getHandler(){
	return handler;
	}
	public Interfaces.IServerResponse getResponse(){
		return response;
	}
	public Server getServer(){
		
		return server;
	}
	public void sendReq(int reqId,String url,int msgResId){
		server.sendReq(reqId, url, response);
		// The reply only reaches handleMsg through the handler's queue, so when sendReq is called
		// from the main thread show() runs before the handler can cancel the dialog.
		progressDialog = PublicFunctions.creatProgressDialog(this, null, msgResId,
				true,true, progressDialog);
		progressDialog.show();
	}
	public void sendReq(int reqId,String url){
		server.sendReq(reqId, url, response);
	}
    public void handleMsg(Message msg){};
	
	public class BaseHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog!=null) {
				progressDialog.cancel();
			}
			handleMsg(msg);
			super.handleMessage(msg);
		}
	}
	public class BaseResponse implements Interfaces.IServerResponse{
		@Override
		public void handleResponse(int reqId, boolean result,
				String res) {
			if (handler==null) {
				handler=new BaseHandler();
			}
			Message msg = handler.obtainMessage(reqId);
			msg.obj=res;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onClick(View v) {
		
	}
	

}
