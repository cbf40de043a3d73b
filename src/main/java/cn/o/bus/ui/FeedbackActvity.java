/*
 * Collects a feedback message and an optional email or phone contact and submits them as a request
 * built from a URL template. init lays out the title bar with back and send buttons. The send
 * button checks the input, fills the template and hands it to sendReq. handleMsg shows a thank-you
 * toast when the REQ_FEEDBACK reply arrives.
 */
package cn.o.bus.ui;

import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.o.bus.data.OcnBusConstants;

import com.lanrenix.framecode.BaseActivity;
import com.lanrenix.framecode.PublicFunctions;
import com.lanrenix.interf.Interfaces;
import com.lanrenix.ui.TitleBar;

/**
 * <pre>
 *  功能:
 *      意见反馈
 *</pre>
 */
public class FeedbackActvity extends BaseActivity {
    private TitleBar titleBar = null;
    private EditText etFeedback = null;
    private EditText etEmail = null;
    private String strFeedback = null;
    private String strEmail = null;

    @Override
    public void init() {
        super.init();
        setContentView(R.layout.feedback);

        titleBar = (TitleBar) findViewById(R.id.title_bar);
        etFeedback = (EditText) findViewById(R.id.etFeedback);
        etEmail = (EditText) findViewById(R.id.etEmail);

        titleBar.setTitleTextViewVisiable(View.VISIBLE);
        titleBar.setTitlebarText(R.string.str_feedback);
        titleBar.setButtonVisiable(R.id.btn_top_right, View.VISIBLE);
        titleBar.setTitleButtonBackground(R.id.btn_top_left, R.drawable.btn_back_bg);
        titleBar.setTitleButtonBackground(R.id.btn_top_right, R.drawable.btn_send_bg);
    }

    @Override
    public void setupView() {
        super.setupView();
        titleBar.setOnTitleBarButtonClickListener(new Interfaces.OnTitleBarButtonClickListener() {

            @Override
            public void OnRightButtonClickListener(View v) {
                // The message is kept as typed; only the contact is trimmed.
                strFeedback = etFeedback.getText().toString();
                strEmail = etEmail.getText().toString().trim();
                // An empty message stops here with a prompt, and nothing is sent.
                if (PublicFunctions.isStringNullorEmpty(strFeedback)) {
                    Toast.makeText(FeedbackActvity.this, R.string.str_say_sth, Toast.LENGTH_LONG).show();
                } else {
                    // %1$s receives the feedback text and %2$s the contact, both percent-encoded.
                    String url = "http://feedback.example/quanuser.shtml?act=feedbackSubmit&content=%1$s&email=%2$s";
                    // The contact is trimmed before it is checked and sent.
                    if (PublicFunctions.isStringNullorEmpty(strEmail.trim())) {
                        // With no contact the second placeholder gets an empty string, so the
                        // request still carries an email parameter with no value.
                        url = String.format(url, PublicFunctions.urlEncode(strFeedback), "");
                    } else {
                        // A contact passes if it matches either the email-style check or the
                        // phone-number check; otherwise a toast is shown and the send is
                        // abandoned.
                        if (!PublicFunctions.isNameAdreesFormat(strEmail) && !PublicFunctions.isPhoneNoFormat(strEmail)) {
                            Toast.makeText(FeedbackActvity.this, R.string.str_email_or_phone_no_format_error, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        url = String.format(url, PublicFunctions.urlEncode(strFeedback), PublicFunctions.urlEncode(strEmail));
                    }
                    // REQ_FEEDBACK is matched in handleMsg, which shows the thank-you toast.
                    sendReq(OcnBusConstants.REQ_FEEDBACK, url, R.string.str_submitting_feedback);
                }

            }

            @Override
            public void OnLeftButtonClickListener(View v) {
                // Back closes the screen without sending anything.
                finish();
            }
        });
    }

    @Override
    public void handleMsg(Message msg) {
        // The base class handles the message first; this only adds the toast for the feedback
        // reply.
        super.handleMsg(msg);
        switch (msg.what) {
        case OcnBusConstants.REQ_FEEDBACK:
            Toast.makeText(this, R.string.str_thank_participate, Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }
    }

}
