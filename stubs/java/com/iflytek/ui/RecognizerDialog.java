/* Stand-in for the iFlytek speech SDK, which no registry serves: a plain replacement that lets the app run. */
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;

import java.util.ArrayList;

/**
 * The dictation dialog. There is no microphone here: the text typed into the dialog stands for
 * what was heard. OK hands it to onResults as the last result, then calls onEnd. The title names
 * the engine and sample rate in use.
 */
public class RecognizerDialog extends Dialog {
	private final EditText heard;
	private RecognizerDialogListener listener = null;
	private String engine = null;
	private SpeechConfig.RATE rate = SpeechConfig.RATE.rate16k;

	/**
	 * initParams is ignored; the SDK's dialog reads its app id from it.
	 */
	public RecognizerDialog(Context context, String initParams) {
		super(context);
		heard = new EditText(context);
		Button ok = new Button(context);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				RecognizerResult result = new RecognizerResult();
				result.text = heard.getText().toString();
				ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
				results.add(result);
				if (listener != null) {
					listener.onResults(results, true);
					listener.onEnd(null);
				}
			}
		});
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(heard);
		box.addView(ok);
		setContentView(box);
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the engine name is kept, for the title; params and grammar, which the SDK applies to
	 * recognition, are ignored.
	 */
	public void setEngine(String engine, String params, String grammar) {
		this.engine = engine;
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
		this.rate = rate;
	}

	@Override
	public void show() {
		setTitle("语音输入 " + engine + " " + rate);
		heard.setText("");
		super.show();
	}
}
