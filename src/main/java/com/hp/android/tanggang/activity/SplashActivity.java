/*
 * Runs the startup sequence: it binds push notifications, starts the update service, gets an
 * access token with fixed guest credentials and loads dictionary lists. It then tries to log in
 * the last user automatically before opening the home or phone-entry screen. Each network step
 * runs on its own thread and reports back to the handler by message code, and the handler picks
 * the next step, so the order is token (10000), dictionaries (10012), stored user lookup, token
 * refresh, then user info (10005). Update notices (10087, 10088) can break into this chain with a
 * dialog, and messages with code 3 drive the progress bar during a download.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.BasicPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;
import com.hp.android.tanggang.util.SecurityUtil;
import com.hp.android.tanggang.util.UpdateService;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Used only for the first access-token request, before any real user is known.
     */
    private String default_user = "GUEST";
    private String default_pwd = "000000";
    /**
     * Set by getLastUser and read later by the auto-login success branch when it queries user
     * information.
     */
    private String lastUser;
    /**
     * Decrypted in getLastUser and used by autoLogin.
     */
    private String refreshToken;
    private TextView hint;
    private ProgressBar progressBar;

    /**
     * Dictionary names copied from the response into common storage. The request also asks for
     * takeReadilyStatus, which is not stored.
     */
    private String[] dict_list = new String[] { "sex", "interestGrp", "employInfo", "cityName", "stateName",
            "expOutStatus", "expInStatus", "workOrderStatus", "woType", "serviceType", "merchantClass"};

    private final int USER_AUTO_LOGIN_SUCCESS = 1001;
    private final int USER_AUTO_LOGIN_FAILED = 1002;
    private final int MSG_QUIT_APP = 41001; // 退出应用程序
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        dealPushBind();
        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        hint = (TextView)findViewById(R.id.textview1);
        // Kept hidden until the user accepts an update download.
        progressBar.setVisibility(View.INVISIBLE);
        hint.setVisibility(View.INVISIBLE);
       
        // Started here and stopped in onDestroy, so it runs only as long as this screen.
        Intent it = new Intent(this, UpdateService.class);
        startService(it);
        // 发起获取AccessToken请求
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 开启线程获取数据，并保存数据
                new Thread() {
                    @Override
                    public void run() {
                        InformationUtil.retrieveAccessToken(SplashActivity.this, handler, default_user, default_pwd,
                                "A", false);
                    }
                }.start();
            }
        }, 500);
        if (pd != null && !pd.isShowing()) {
            pd.show();
        }
        
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Intent it = new Intent(this, UpdateService.class);
        stopService(it);
        System.gc();
    }
    
    /**
     * 重写基类的onPause()方法
     */
    @Override
    protected void onPause() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onPause();
    }

    /**
     * Created while the activity is constructed on the main thread, so every message posted by the
     * worker threads is handled there and may touch views and start activities. Codes not listed
     * here fall through to the base handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10000) { // 获取登录token 成功
                queryUserInfoDict();
            } else if (msg.what == 10012) { // 获取字典项信息成功
                getLastUser();
            } else if (msg.what == 10001) { // 网络异常
                Toast.makeText(SplashActivity.this, "网络异常,请稍后重试", Toast.LENGTH_LONG).show();
                // A network failure is fatal at startup: the activity finishes two seconds later
                // through MSG_QUIT_APP.
                sendEmptyMessageDelayed(MSG_QUIT_APP, 2000);
            } else if (msg.what == 10002) { // 请求失败，显示错误信息
                Toast.makeText(SplashActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            } else if (msg.what == USER_AUTO_LOGIN_SUCCESS) {// 自动登录成功
                new Thread() {
                    @Override
                    public void run() {
                        // The result comes back as 10005 on success or 10083 on failure.
                        InformationUtil.queryUserInformation(SplashActivity.this, handler, lastUser, true, true);
                    }
                }.start();
            } else if (msg.what == USER_AUTO_LOGIN_FAILED || msg.what == 10083) {// 自动登录失败或则获取个人信息失败
                Intent i = new Intent(SplashActivity.this, InputPhoneActivity.class);
                startActivity(i);
                finish();
            } else if (msg.what == 10006) {
                Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                i.putExtra("autoLogin", 1);
                startActivity(i);
                finish();
            } else if (msg.what == 10005) {// 获取个人信息成功
                // When arg1 is 2 the user goes to phone entry with a boolean autoLogin extra. Any
                // other value opens the home screen with an int extra of 1, so the receivers read
                // different types.
                if(msg.arg1 == 2){
                    Intent i = new Intent(SplashActivity.this, InputPhoneActivity.class);
                    i.putExtra("autoLogin", true);
                    startActivity(i);
                    finish();
                }else{
                    Intent i = new Intent(SplashActivity.this, HomeActivity.class);
                    i.putExtra("autoLogin", 1);
                    startActivity(i);
                    finish();
                }
                
            } else if (msg.what == 10087) {
               
                // 10087 is the mandatory update, where cancelling finishes the activity. 10088
                // below is optional, and cancelling there carries on with the dictionary step.
                final String url = (String)msg.obj;
                new AlertDialog.Builder(SplashActivity.this).setTitle("发现新版本").setIcon(R.drawable.ic_launcher)
                        .setMessage("发现新版本，点击确定进行更新。点击取消将退出应用")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                progressBar.setVisibility(View.VISIBLE);
                                hint.setVisibility(View.VISIBLE);
                                UpdateService.setHandler(handler);
                                // The current time cast to int serves as the download's id. The
                                // handler is set first so that it receives progress as message 3.
                                UpdateService.downNewFile(url, (int)System.currentTimeMillis(), "示例社区应用");
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                finish();
                            }
                        }).show();
            }else if(msg.what == 10088){
                final String url = (String)msg.obj;
                new AlertDialog.Builder(SplashActivity.this).setTitle("发现新版本").setIcon(R.drawable.ic_launcher)
                        .setMessage("发现新版本，点击确定进行更新。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                              progressBar.setVisibility(View.VISIBLE);
                              hint.setVisibility(View.VISIBLE);
                              UpdateService.setHandler(handler);
                              UpdateService.downNewFile(url, (int)System.currentTimeMillis(), "示例社区应用");
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                queryUserInfoDict();
                            }
                        }).show();
            }else if (msg.what == MSG_QUIT_APP) {
                finish();
            }else if(msg.what == 3){
                progressBar.setProgress(msg.arg1);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 处理推送
     */
    private void dealPushBind() {
        // Push registration uses the api_key value read from the app's metadata. Notifications get
        // the launcher icon and are cleared when tapped.
        PushManager.startWork(getApplicationContext(), 0,
                InformationUtil.getMetaValue(this, "api_key"));
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder();
        builder.setStatusbarIcon(R.drawable.ic_launcher);
        builder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
        PushManager.setDefaultNotificationBuilder(this, builder);
    }

    /**
     * App预加载，下载一些不经常变的参数信息
     */
    private void queryUserInfoDict() {
        // A stored "sex" list is taken to mean all dictionaries were cached earlier. In that case
        // no request is made, the application is flagged to refresh them later, and the chain
        // moves on at once.
        String tmp = InformationUtil.getCommonStorageData(this, "sex");
        if (tmp == null || tmp.length() <= 0) {
            new Thread() {

                @Override
                public void run() {
                    JSONObject json = new JSONObject();
                    try {
                        String url = "/api/platform.proc?";
                        String command = "dictItemLists";
                        json.put("dicts", "sex,interestGrp,employInfo,cityName,stateName,expOutStatus,expInStatus,workOrderStatus,woType,serviceType,merchantClass,takeReadilyStatus");
                        String response = HttpUtil.prePostWithSign(SplashActivity.this, url, command, json.toString(), handler,
                                false);
                        // An empty body or the literal "error" is treated the same as a network
                        // failure.
                        if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
                            handler.sendEmptyMessage(10001);
                        } else {
                            JSONObject json1 = new JSONObject(response);
                            String errCode = json1.getString("errorCode");
                            // errorCode "00000000" means success. Any other code sends errorMsg to
                            // the handler as 10002, which only shows a toast.
                            if (StringUtils.equals("00000000", errCode)) {
                                JSONObject dictMap = json1.getJSONObject("dictMap");
                                Data[] datas = new Data[dict_list.length];
                                for (int i = 0; i < dict_list.length; i++) {
                                    // Each stored entry is the JSON text of that dictionary's
                                    // array.
                                    JSONArray item = dictMap.getJSONArray(dict_list[i]);
                                    if (item == null) {
                                        datas[i] = new Data(dict_list[i], "empty");
                                    } else {
                                        datas[i] = new Data(dict_list[i], item.toString());
                                    }
                                }
                                InformationUtil.setCommonStorageData(SplashActivity.this, datas);
                                handler.sendEmptyMessage(10012);
                            } else {
                                Message msg = handler.obtainMessage();
                                msg.what = 10002;
                                msg.obj = json1.getString("errorMsg");
                                handler.sendMessage(msg);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed response also ends in 10001, so the app closes.
                        handler.sendEmptyMessage(10001);
                    }
                }
            }.start();
        }else{
            SdyApplication.getInstance().setNeedRefreshDict(true);
            handler.sendEmptyMessage(10012);
        }
    }

    /**
     * 取上次最近一次登录的用户
     */
    private void getLastUser() {
        // "user" holds a JSON object keyed by user name. The entry for lastUser must carry an int
        // autoLogin and an encrypted refreshToken.
        lastUser = InformationUtil.getStorageInfo(this, "lastUser");
        String user = InformationUtil.getStorageInfo(this, "user");
        if (StringUtils.isEmpty(lastUser) || StringUtils.isEmpty(user)) { // 无上次登录信息
           
            Intent i = new Intent(SplashActivity.this, InputPhoneActivity.class);
            startActivity(i);
            finish();
        } else { // 有上次登录信息
            JSONObject userList;
            try {
                userList = new JSONObject(user);
                JSONObject info = userList.getJSONObject(lastUser);
                if (info == null) {
                    // 无上次登录用户信息
                    Intent i = new Intent(SplashActivity.this, InputPhoneActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    int autoLogin = info.getInt("autoLogin");
                    // autoLogin 0 means automatic login is turned off for this user, so the
                    // phone-entry screen is shown instead.
                    if (autoLogin == 0) {
                        Intent i = new Intent(SplashActivity.this, InputPhoneActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        String key = "YOUR_STORAGE_KEY_24BYTES";
                        // The stored token is decrypted with a fixed key taken as UTF-8 bytes. An
                        // unsupported encoding or any missing JSON field sends the user to phone
                        // entry.
                        refreshToken = SecurityUtil.decrypt(info.getString("refreshToken"), key.getBytes("utf-8"));
                        autoLogin();
                    }
                }
            } catch (JSONException e) {
                Intent i = new Intent(SplashActivity.this, InputPhoneActivity.class);
                startActivity(i);
                finish();
            } catch (UnsupportedEncodingException e) {
                Intent i = new Intent(SplashActivity.this, InputPhoneActivity.class);
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * 自动登录
     */
    private void autoLogin() {
        new Thread() {
            @Override
            public void run() {
                // The refresh runs off the main thread, and only a true result leads on to loading
                // user information.
                boolean result = InformationUtil.refreshToken(SplashActivity.this, refreshToken);
                if (result) {
                    handler.sendEmptyMessage(USER_AUTO_LOGIN_SUCCESS);
                } else {
                    handler.sendEmptyMessage(USER_AUTO_LOGIN_FAILED);
                }
            }
        }.start();
    }
}
