/*
 * Checks a gesture pattern drawn by the user, either to log in (type 0) or to re-enter the
 * original pattern (type 1). A pattern of at least four cells is copied and passed, on a new
 * thread, to InformationUtil.retrieveAccessToken with the id and this screen's handler. The
 * handler reacts to message codes: on success a login goes on to query user information and later
 * opens HomeActivity, while a type-1 check returns result 100. Failures show a toast and reset the
 * drawing through updateView.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.uiwidget.GesturePatternView;
import com.hp.android.tanggang.uiwidget.HeadImage;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InputGesturePwdActivity extends  BaseActivity implements GesturePatternView.OnPatternListener{

	private static final String TAG = "LockSetupActivity";
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    private static final int STEP_4 = 4;
    /**
     * Current stage of the drawing flow. updateView acts on it, and each path that ends an attempt
     * sets it back to STEP_1.
     */
    private int step;
    private GesturePatternView lockPatternView;
    /**
     * Copy of the last accepted pattern. It is paired with confirm below, and STEP_1 clears both.
     */
    private List<GesturePatternView.Cell> choosePattern;
    private boolean confirm = false;
    private String id;
    private TextView title;
    /**
     * 0 means a login and 1 means re-entering the original pattern. Any value other than 0 reloads
     * the id from storage, but only 1 changes the prompt and hides the button row.
     */
    private int type;
    private String nickname;
    private String internalStorage;
    private HeadImage head;
    /**
     * Passed through unchanged to HomeActivity after a successful login.
     */
    private int autoLogin;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputgesturepwd);
        SdyApplication.getInstance().addLoginActivity(this);
        internalStorage = getApplicationContext().getFilesDir().getAbsolutePath();
        head = (HeadImage) findViewById(R.id.iv_head);
        type = getIntent().getExtras().getInt("type");
        // The starting intent must carry the id and nickName extras; if one is missing, get()
        // returns null and toString() throws.
        id = getIntent().getExtras().get("id").toString();
        nickname = getIntent().getExtras().get("nickName").toString();
        TextView phone_text = (TextView) findViewById(R.id.phone_text);
        autoLogin = getIntent().getExtras().getInt("autoLogin");
        TextView nickname_text = (TextView) findViewById(R.id.nickname_text);
        phone_text.setText(id);
        nickname_text.setText(nickname);
        
        lockPatternView = (GesturePatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
        RelativeLayout changeUser = (RelativeLayout) findViewById(R.id.change);
        RelativeLayout forgotPwd = (RelativeLayout) findViewById(R.id.forgot);
        LinearLayout btnField = (LinearLayout) findViewById(R.id.btnfield);
        title = (TextView) findViewById(R.id.input_password_text);
        // When re-entering the original pattern, the prompt asks for the old password and the
        // btnfield row is hidden.
        if(type == 1){
        	title.setText("请输入原密码");
        	btnField.setVisibility(View.GONE);
        }
        changeUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        forgotPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(InputGesturePwdActivity.this, GetVerificationActivity.class);
				i.putExtra("id", id);
				i.putExtra("verification_type", 2);
				startActivity(i);
			}
		});
        
        backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        
        step = STEP_1;
        updateView();
    }
	
    private void updateView() {
        switch (step) {
        case STEP_1:
            choosePattern = null;
            confirm = false;
            lockPatternView.clearPattern();
            lockPatternView.enableInput();
            break;
        case STEP_2:
            lockPatternView.disableInput();// 禁用等待处理
            break;
        case STEP_3:
        	title.setText(R.string.reedit_gesture_text);
            lockPatternView.clearPattern();
            lockPatternView.enableInput();
            break;
        case STEP_4:
            // confirm is true only after onPatternDetected has stored a pattern of four or more
            // cells. Input is then disabled so the pattern cannot change while the request runs.
            if (confirm) {
            	//已绘制
            	lockPatternView.disableInput();
    			// pd is shown only if it is not already showing, so a repeated submit does not
    			// show it twice.
    			if (pd != null && !pd.isShowing()) {
    				pd.show();
    			}
    			// The token request runs on a new thread rather than on the main thread; its
    			// outcome comes back through handler.
    			new Thread() {
    				@Override
    				public void run() {
    					InformationUtil.retrieveAccessToken(InputGesturePwdActivity.this, handler, id,
    							InformationUtil.transferGesturePwd(choosePattern), "B", false);
    				}
    			}.start();
            } else {
                // Reached only when no pattern is ready. The prompt is restored, the user is
                // warned, and the flow restarts from STEP_1, which clears the pattern again.
                title.setText(R.string.edit_gesture_text);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                Toast.makeText(InputGesturePwdActivity.this, "输入的密码有误，请重新输入", Toast.LENGTH_SHORT).show();
                step = STEP_1;
				updateView();
            }
            break;
        }
    }
	@Override
	// 输入
	public void onPatternStart() {
	    Log.d(TAG, "onPatternStart");
	}
	@Override
	// 清空
	public void onPatternCleared() {
	    Log.d(TAG, "onPatternCleared");
	}
	@Override	
	// 增加
	public void onPatternCellAdded(List<GesturePatternView.Cell> pattern) {
	    Log.d(TAG, "onPatternCellAdded");
	}
	@Override
	// 输入结束
	public void onPatternDetected(List<GesturePatternView.Cell> pattern) {
	    Log.d(TAG, "onPatternDetected");
        // A pattern of fewer than four cells, for example three, is rejected and shown as wrong.
        // step is left as it is, so input stays open for another try.
        if (pattern.size() < 4) {
            Toast.makeText(this, "输入的点太少", Toast.LENGTH_SHORT).show();
            lockPatternView.setDisplayMode(GesturePatternView.DisplayMode.Wrong);
        } else {
            if (pattern.size() >= 4) {
                Log.d(TAG, "pattern size = " + pattern.size());
                // Copied into a new list so that choosePattern keeps its own list, separate from
                // the one the view passed in.
                choosePattern = new ArrayList<GesturePatternView.Cell>(pattern);
                confirm = true;
            } else {
                confirm = false;
            }
            step = STEP_4;
            updateView();
        }
	}
	
	/**
	 * The handler is built together with the activity on the main thread, so handleMessage runs
	 * there and can touch views. The worker threads are handed this handler.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10000:
				// A login fetches the user information next, again off the main thread and with
				// this same handler. A check of the original pattern instead returns result 100
				// and closes the screen.
				if(type==0){
					//登陆成功   查询信息
					new Thread() {
						@Override
						public void run() {
							InformationUtil.queryUserInformation(InputGesturePwdActivity.this, handler, id, true,
									false);
						}
					}.start();
				}
				else{
					setResult(100);
					finish();
				}
				break;
			// Codes 10001 and 10002 both restart from STEP_1 so the user can draw again. 10002
			// shows msg.obj as text, so whoever sends it must set obj.
			case 10001:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(InputGesturePwdActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				step = STEP_1;
				updateView();
				break;
			case 10002:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(InputGesturePwdActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				step = STEP_1;
				updateView();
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
			// Opens HomeActivity with autoLogin passed through, then finishes so that pressing
			// back does not return to this screen.
			case 10005:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Intent i = new Intent(InputGesturePwdActivity.this, HomeActivity.class);// 切换User	到Main页面
				i.putExtra("autoLogin", autoLogin);
				startActivity(i);
				finish();
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-entering the old password (type 1) reloads id from the stored "userInfo"; a log-in
		// keeps the number it was opened with. The avatar file is looked up by that id under files/head/.
		if(type != 0){
			getUserInfo();
		}
		File f = new File(internalStorage+"/head/", id+".png");
		// The avatar is decoded only if the file exists; otherwise the view keeps its layout
		// image.
		if(f.exists()){
			head.setImageBitmap(BitmapFactory.decodeFile(internalStorage + "/head/" + id + ".png"));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the avatar bitmap from the view when the screen is destroyed.
		head.setImageBitmap(null);
		System.gc();
	}
	
	private void getUserInfo() {
		// Reads the stored userInfo JSON and takes user.userId as id and, when present,
		// user.nickName as nickname. On a JSONException the earlier id and nickname are kept.
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject user = new JSONObject(userinfo)
					.getJSONObject("user");
			id = user.getString("userId");
			if (user.has("nickName")) {
				nickname = user.getString("nickName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
}
