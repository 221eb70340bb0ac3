/*
 * Password screen for the account id passed in the intent. It shows the id, the nickname and a
 * stored avatar file, and exchanges the typed password for an access token on a worker thread.
 * Results come back as integer codes on handler. With type 0, code 10000 triggers a
 * user-information query and 10005 opens HomeActivity and finishes. With any other type, 10000
 * finishes the screen with result code 100. Type 1 also changes the title and hides the extra
 * button row.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.uiwidget.HeadImage;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 输入密码界面
 */
public class InputPwdActivity extends BaseActivity {

    /**
     * Avatar view: filled in onResume and cleared in onDestroy.
     */
    private HeadImage head;
    private String id;
    private String nickname;
    /**
     * Passed unchanged to HomeActivity on success.
     */
    private int autoLogin;
    /**
     * 0 means a normal login (InputPhoneActivity sends 0). Any non-zero value makes 10000 return
     * result 100 instead of continuing, and 1 also changes the labels.
     */
    private int type;
    /**
     * Absolute app files directory; avatars are looked up at <internalStorage>/head/<id>.png.
     */
    private String internalStorage;
    private EditText pwd1Edit;
    /**
     * Assigned on the UI thread before the worker that reads it is started.
     */
    private String pwd1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputpwd);
        SdyApplication.getInstance().addLoginActivity(this);
        internalStorage = getApplicationContext().getFilesDir().getAbsolutePath();

        head = (HeadImage) findViewById(R.id.iv_head);

        // "id" and "nickName" (capital N) must both be present; if either is missing, toString on
        // null throws and onCreate fails.
        id = getIntent().getExtras().get("id").toString();
        nickname = getIntent().getExtras().get("nickName").toString();
        // getInt returns 0 for a missing key, so a missing "type" falls back to normal login.
        autoLogin = getIntent().getExtras().getInt("autoLogin");
        type = getIntent().getExtras().getInt("type");

        // Called after the extras are read, because initUI displays id and nickname and checks
        // type.
        initUI();
    }

    private void initUI() {

        LinearLayout btnField = (LinearLayout) findViewById(R.id.btnfield);
        TextView title = (TextView) findViewById(R.id.input_password_text);
        TextView btnText = (TextView) findViewById(R.id.login_text);

        pwd1Edit = (EditText) findViewById(R.id.editPwd1);
        TextView phone_text = (TextView) findViewById(R.id.phone_text);
        TextView nickname_text = (TextView) findViewById(R.id.nickname_text);
        phone_text.setText(id);
        nickname_text.setText(nickname);

        RelativeLayout loginBtn = (RelativeLayout) findViewById(R.id.login_btn);
        RelativeLayout forgotBtn = (RelativeLayout) findViewById(R.id.forgot);
        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hiddenIMEKeyboard();
                // The field is read only after the keyboard is hidden; an empty password shows a
                // toast and sends no request.
                pwd1 = pwd1Edit.getEditableText().toString();
                if (StringUtils.isEmpty(pwd1)) {
                    Toast.makeText(InputPwdActivity.this, "输入的密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (pd != null && !pd.isShowing()) {
                        pd.show();
                    }
                    new Thread() {
                        public void run() {
                            // Uses the same fourth and fifth arguments as the fixed-password call
                            // in InputPhoneActivity, but with the typed password.
                            InformationUtil.retrieveAccessToken(InputPwdActivity.this, handler, id, pwd1, "A", false);
                        }
                    }.start();
                }
            }
        });
        forgotBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hiddenIMEKeyboard();
                // Forgot-password opens GetVerificationActivity with verification_type 2 for this
                // id, just like the unlock link on the phone screen.
                Intent i = new Intent(InputPwdActivity.this, GetVerificationActivity.class);
                i.putExtra("verification_type", 2);
                i.putExtra("id", id);
                startActivity(i);
            }
        });

        ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Changing user simply finishes this screen and returns to whichever screen started it.
        RelativeLayout changeUser = (RelativeLayout) findViewById(R.id.change);
        changeUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Type 1 retitles the screen to ask for the old password, hides btnField and relabels the
        // button 确定.
        if (type == 1) {
            title.setText("请输入原密码");
            btnField.setVisibility(View.GONE);
            btnText.setText("确定");
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    // A non-zero type returns to the caller with result 100 instead of going on to
                    // the user lookup.
                    if (type != 0) {
                        setResult(100);
                        finish();
                    } else {
                        new Thread() {
                            public void run() {
                                // Unlike InputPhoneActivity, this always passes true as the fourth
                                // argument.
                                InformationUtil.queryUserInformation(InputPwdActivity.this, handler, id, true, false);
                            }
                        }.start();
                    }
                    break;
                case 10005:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }

                    Intent i = new Intent(InputPwdActivity.this, HomeActivity.class);
                    // autoLogin is forwarded unchanged; it is 1 when this screen is reached from
                    // InputPhoneActivity.
                    i.putExtra("autoLogin", autoLogin);

                    startActivity(i);
                    finish();
                    break;
                case 10100:
                    if (pd != null && !pd.isShowing()) {
                        pd.show();
                    }
                    break;
                case 10101:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    break;
                case 10001:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(InputPwdActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 10002:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    // msg.obj must be non-null, because its text is shown directly.
                    Toast.makeText(InputPwdActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so an avatar saved while another screen was on top shows up on
        // return; if no file exists, the layout's own image stays.
        File f = new File(internalStorage + "/head/", id + ".png");
        if (f.exists()) {
            head.setImageBitmap(BitmapFactory.decodeFile(
                    internalStorage + "/head/" + id + ".png"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the bitmap from the view when the screen is destroyed, before System.gc is
        // requested.
        head.setImageBitmap(null);
        System.gc();
    }

    private void hiddenIMEKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the decor view's window token, so the keyboard is hidden no matter which field
            // has focus; a null manager is skipped.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

}
