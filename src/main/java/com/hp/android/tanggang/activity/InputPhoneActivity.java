/*
 * Login entry screen: takes a phone number and sends the user either straight to an account lookup
 * or through a registration check first. On the first resume it fills the field from the stored
 * "lastUser" value and collects every key of the stored "user" JSON into a pick list. doLogin and
 * checkReg do their network work on background threads, and each worker gets the same handler. The
 * handler turns integer message codes into progress-dialog changes, toasts and the next screen.
 * The fields phone and beforeLogin are read by those workers, so phone must be assigned before any
 * worker starts.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入手机号码界面
 */
public class InputPhoneActivity extends BaseActivity {

    private EditText editPhone;
    private TextView unlock;
    /**
     * Set to true in onCreate and cleared the first time code 10006 arrives. It decides whether
     * 10006 fetches a token or opens HomeActivity, and its negation is passed to every
     * queryUserInformation call here.
     */
    private boolean beforeLogin;
    private String phone;
    /**
     * Guards onResume so stored users are read only once; without it, each return to this screen
     * would append the same keys to userArray again.
     */
    private boolean alreadyCreated = false;
    /**
     * Phone numbers taken from the keys of the stored "user" JSON. They feed the pick-list dialog
     * and let doLogin skip checkReg for known numbers.
     */
    private ArrayList<String> userArray = new ArrayList<String>();
    /**
     * Index ticked in the pick-list dialog, or -1 when nothing has been ticked since the dialog
     * opened.
     */
    private int userSelectIdx = -1;
    /**
     * Comes from the "autoLogin" extra and is consumed by the first onResume.
     */
    private boolean isAuto;
    /**
     * Request code for the verification screen started on message 10080; onActivityResult only
     * acts on results carrying this code.
     */
    private final int NEEDVERIFICATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputphone);

        SdyApplication.getInstance().addLoginActivity(this);

        beforeLogin = true;
        InitUI();
        // Read after InitUI, but still before onResume, which is where it is acted on.
        isAuto = getIntent().getBooleanExtra("autoLogin", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // "user" holds a JSON object keyed by phone number. If lastUser is not a key,
        // the field is left empty but the key list below is still collected.
        if (!alreadyCreated) {
            alreadyCreated = true;
            String lastUser = InformationUtil.getStorageInfo(this, "lastUser");
            String user = InformationUtil.getStorageInfo(this, "user");
            if (!StringUtils.isEmpty(lastUser) && !StringUtils.isEmpty(user)) {
                try {
                    JSONObject userList = new JSONObject(user);
                    JSONObject info = userList.optJSONObject(lastUser);
                    if (info != null) {
                        editPhone.setText(lastUser);
                        editPhone.setSelection(lastUser.length());
                    }

                    Iterator it = userList.keys();
                    while (it.hasNext()) {
                        userArray.add(it.next().toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the stored number has been put into the field, so doLogin picks up lastUser.
        // The flag is then cleared so later resumes do not log in again.
        if (isAuto) {
            doLogin();
            isAuto = false;
        }

    }

    private void InitUI() {
        editPhone = (EditText) findViewById(R.id.editPhone);
        View login_btn = findViewById(R.id.login_btn);
        View regist_btn = findViewById(R.id.regist_btn);

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                doLogin();
            }
        });

        regist_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i;
                i = new Intent(InputPhoneActivity.this, SelectCommunityActivity.class);
                startActivity(i);
            }
        });

        // Opens the pick list only when stored users exist; with an empty list a tap does nothing.
        ImageView spinnerImg = (ImageView) findViewById(R.id.spinnerImg);
        spinnerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (userArray.size() > 0) {
                    // Reset on every open so that pressing 确定 without ticking an entry leaves the
                    // field unchanged.
                    userSelectIdx = -1;
                    new AlertDialog.Builder(InputPhoneActivity.this).setTitle("请选择")
                            .setIcon(R.drawable.ic_launcher)
                            .setSingleChoiceItems(userArray.toArray(new String[userArray.size()]), -1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    userSelectIdx = which;
                                }
                            })
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    if (userSelectIdx != -1) {
                                        editPhone.setText(userArray.get(userSelectIdx));
                                        editPhone.setSelection(userArray.get(userSelectIdx).length());
                                    }
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
        });

        // Unlock link; message 10083 makes it visible.
        unlock = (TextView) findViewById(R.id.unlock);
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reads the field at tap time, independently of doLogin, and opens
                // GetVerificationActivity with verification_type 2.
                phone = editPhone.getEditableText().toString();
                if (StringUtils.isEmpty(phone)) {
                    Toast.makeText(InputPhoneActivity.this, "请输入注册时填写的手机号", Toast.LENGTH_SHORT).show();
                } else {
                    Intent i;
                    i = new Intent(InputPhoneActivity.this, GetVerificationActivity.class);
                    i.putExtra("id", phone);
                    i.putExtra("verification_type", 2);

                    startActivity(i);
                }
            }
        });
    }

    /**
     * Asks the server whether phone is registered by posting {"userId": phone} to
     * /noauth/checkReg. An empty or "error" response becomes 10001. Otherwise the errorCode
     * decides: "ABFM0017" gives 10080 (go to verification), and any other code gives 10081
     * (not-registered toast). A body that is not JSON, or has no errorCode, throws JSONException
     * and also becomes 10001.
     */
    private void checkReg() {

        if (pd != null && !pd.isShowing()) {
            pd.show();
        }
        new Thread() {

            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("userId", phone);
                    String response = HttpUtil.post("/noauth/checkReg", json.toString(), handler, false);
                    if (StringUtils.isEmpty(response)
                            || StringUtils.equals("error", response)) {
                        handler.sendEmptyMessage(10001);
                    } else {
                        JSONObject result = new JSONObject(response);
                        String errCode = result.getString("errorCode");
                        if (StringUtils.equals("ABFM0017", errCode)) {
                            handler.sendEmptyMessage(10080);
                        } else {
                            handler.sendEmptyMessage(10081);
                        }
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(10001);
                }
            }
        }.start();
    }

    /**
     * Only NEEDVERIFICATION with result code 100 goes on to the user lookup. Other result codes
     * for that request are dropped, and only other request codes reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (NEEDVERIFICATION == requestCode) {
            if (100 == resultCode) {
                if (pd != null && !pd.isShowing()) {
                    pd.show();
                }
                new Thread() {
                    public void run() {
                        // beforeLogin is still true at this point unless 10006 already arrived, so
                        // false is normally passed here.
                        InformationUtil.queryUserInformation(InputPhoneActivity.this, handler, phone,
                                !beforeLogin, false);
                    }
                }.start();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 设置双击 返回键退出功能
    private long exitTime = 0;

    /**
     * Back twice within 2000 ms kills the process. exitTime starts at 0, so the first press always
     * shows the toast. A second press 1500 ms later gives 1500 ≤ 2000 and exits; a press 2500 ms
     * later shows the toast again and restarts the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // 系统退出
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Consuming the back key keeps the activity from finishing the normal way.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created as a field, so it is bound to the main thread's looper; the background workers post
     * codes here so that UI work happens on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Starts another user-information query with the current phone and beforeLogin
                // state.
                case 10000:
                    new Thread() {
                        public void run() {
                            InformationUtil.queryUserInformation(InputPhoneActivity.this, handler, phone,
                                    !beforeLogin, false);
                        }
                    }.start();
                    break;
                case 10005:
                    // msg.obj carries the nickname and msg.arg1 the login type. arg1 == 1 opens
                    // the password screen; any other value opens the gesture screen. Both get type
                    // 0, which InputPwdActivity treats as a normal login.
                    String nickName = msg.obj.toString();
                    int type = msg.arg1;
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }

                    if (type == 1) {
                        Intent i = new Intent(InputPhoneActivity.this, InputPwdActivity.class);
                        i.putExtra("id", phone);
                        i.putExtra("nickName", nickName);
                        i.putExtra("autoLogin", 1);
                        i.putExtra("type", 0);

                        startActivity(i);
                    } else {

                        Intent i = new Intent(InputPhoneActivity.this, InputGesturePwdActivity.class);
                        i.putExtra("id", phone);
                        i.putExtra("nickName", nickName);
                        i.putExtra("autoLogin", 1);
                        i.putExtra("type", 0);

                        startActivity(i);
                    }
                    break;

                case 10006:
                    if (beforeLogin) {
                        // Cleared before the thread starts, so the next 10006 takes the else
                        // branch and opens HomeActivity. The token request uses the fixed password
                        // "000000".
                        beforeLogin = false;
                        new Thread() {
                            public void run() {
                                InformationUtil.retrieveAccessToken(InputPhoneActivity.this, handler, phone, "000000",
                                        "A", false);
                            }
                        }.start();
                    } else {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        Intent i = new Intent(InputPhoneActivity.this, HomeActivity.class);
                        i.putExtra("autoLogin", 1);
                        startActivity(i);
                        // Finishing removes the login screen from the back stack once HomeActivity
                        // is shown.
                        finish();
                    }
                    break;
                // 10100 and 10101 let workers show and hide the shared progress dialog pd.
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
                    Toast.makeText(InputPhoneActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 10002:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    // Shows the text carried in msg.obj, so senders of 10002 must attach a
                    // non-null object.
                    Toast.makeText(InputPhoneActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 10080:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    // Verification here uses type 1 and a single-space nickname, and is started
                    // for a result so that onActivityResult can continue the login.
                    Intent ii = new Intent(InputPhoneActivity.this, GetVerificationActivity.class);
                    ii.putExtra("verification_type", 1);
                    ii.putExtra("id", phone);
                    ii.putExtra("nickname", " ");
                    startActivityForResult(ii, NEEDVERIFICATION);
                    break;

                case 10081:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(InputPhoneActivity.this, "用户还未注册,请先注册", Toast.LENGTH_SHORT).show();
                    break;
                case 10004:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(InputPhoneActivity.this, "用户不存在,请检查输入的手机号码是否正确", Toast.LENGTH_SHORT).show();
                    break;
                case 10083:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(InputPhoneActivity.this, "您的账号已被锁定,请先解锁您的账号", Toast.LENGTH_SHORT).show();
                    // A locked account reveals the unlock link, which leads to verification_type
                    // 2.
                    unlock.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Validates the typed number, then chooses a path. An empty field only shows a toast. A number
     * found among the stored keys skips the registration check and queries user information at
     * once. Any other number goes through checkReg first.
     */
    private void doLogin() {
        phone = editPhone.getEditableText().toString();
        if (StringUtils.isEmpty(phone)) {
            Toast.makeText(InputPhoneActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else {

            // Exact string match: a stored key typed with an extra space is treated as unknown and
            // goes to checkReg.
            if (userArray.size() > 0 && userArray.contains(phone)) {
                if (pd != null && !pd.isShowing()) {
                    pd.show();
                }
                new Thread() {
                    public void run() {
                        InformationUtil.queryUserInformation(InputPhoneActivity.this, handler, phone,
                                !beforeLogin, false);
                    }
                }.start();
            } else {
                checkReg();
            }
        }
    }
}
