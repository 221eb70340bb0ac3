/*
 * Runs a two-pass gesture-password setup screen and, once confirmed, sends the pattern to the
 * server as a type "B" password. onPatternDetected moves the field step forward: a first pattern
 * of at least 4 cells is saved in choosePattern, and a second pattern is compared with it.
 * updateView redraws the screen for the current step and resets everything to STEP_1 on a
 * mismatch. A click on the confirm image at STEP_4 runs setPwd on a background thread. setPwd
 * reports back only through handler messages, so toasts, the stored userInfo update and finish()
 * all happen on the main thread.
 */
package com.hp.android.tanggang.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.uiwidget.GesturePatternView;
import com.hp.android.tanggang.uiwidget.HeadImage;
import com.hp.android.tanggang.util.InformationUtil;
import com.hp.android.tanggang.util.SecurityUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GesturePwdSetupActivity extends BaseActivity implements
		GesturePatternView.OnPatternListener {
	private static final String TAG = "LockSetupActivity";
	private static final int STEP_1 = 1;
	private static final int STEP_2 = 2;
	private static final int STEP_3 = 3;
	private static final int STEP_4 = 4;
	/**
	 * Holds the current stage of the flow, and updateView reads it to decide what to redraw; the
	 * code here sets only STEP_1, STEP_3 and STEP_4.
	 */
	private int step;
	private GesturePatternView lockPatternView;
	private ImageView confirmImg;
	/**
	 * Holds the first accepted pattern, or null while the first pass is still pending;
	 * onPatternDetected uses the null to tell the first pass from the second.
	 */
	private List<GesturePatternView.Cell> choosePattern;
	/**
	 * Set by onPatternDetected before moving to STEP_4; it chooses whether STEP_4 offers the
	 * confirm button or restarts the flow.
	 */
	private boolean confirm = false;
	private HeadImage head;
	private String internalStorage;
	private String id;
	private String nickname;
	private TextView title;
	/**
	 * Brings results from the setPwd worker thread back to the main thread; 10001 and 10002 show
	 * errors, 10007 saves the success, and 10100 or 10101 show or hide the inherited progress
	 * dialog pd.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(GesturePwdSetupActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT)
						.show();
				break;

			case 10002:
				Toast.makeText(GesturePwdSetupActivity.this,
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;

			// Updates the locally stored user record before finish(), so later screens read the
			// new password type.
			case 10007:
				Toast.makeText(GesturePwdSetupActivity.this, "密码设置成功", Toast.LENGTH_SHORT).show();
				setPwdType();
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

			default:
				break;

			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesturepwdsetup);
		internalStorage = getApplicationContext().getFilesDir()
				.getAbsolutePath();
		getUserInfo();
		head = (HeadImage) findViewById(R.id.iv_head);
		TextView phoneText = (TextView) findViewById(R.id.phone_text);
		TextView nicknameText = (TextView) findViewById(R.id.nickname_text);
		phoneText.setText(id);
		if (!StringUtils.isEmpty(nickname)) {
			nicknameText.setText(nickname);
		}
		lockPatternView = (GesturePatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
		confirmImg = (ImageView) findViewById(R.id.confirm);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		confirmImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are ignored until both passes have matched; the network call runs off the
				// main thread because setPwd blocks on the HTTP post.
				if (step == STEP_4) {
					new Thread() {
						@Override
						public void run() {
							setPwd();
						}

					}.start();

				}
			}
		});
		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title = (TextView) findViewById(R.id.edit_gesture_text);
		step = STEP_1;
		updateView();
	}

	/**
	 * On a mismatch, STEP_4 sets step back to 1 and calls itself, so the STEP_1 branch clears
	 * choosePattern and confirm and the user starts again from the first pass.
	 */
	private void updateView() {
		switch (step) {
		case STEP_1:
			choosePattern = null;
			confirm = false;
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
			break;

		case STEP_2:
			lockPatternView.disableInput();
			break;

		case STEP_3:
			title.setText(R.string.reedit_gesture_text);
			lockPatternView.clearPattern();
			lockPatternView.enableInput();
			break;

		case STEP_4:
			if (confirm) {
				confirmImg.setVisibility(View.VISIBLE);
				lockPatternView.disableInput();
				Toast.makeText(GesturePwdSetupActivity.this, "请点击右上角按钮确认",
						Toast.LENGTH_SHORT).show();
			} else {
				title.setText(R.string.edit_gesture_text);
				lockPatternView.clearPattern();
				lockPatternView.enableInput();
				Toast.makeText(GesturePwdSetupActivity.this, "两次输入的手势不一致，请重新输入",
						Toast.LENGTH_SHORT).show();
				step = 1;
				updateView();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Rewrites the stored userInfo JSON, setting user.dftPwdInd to "N" and user.queryPwdType to
	 * "B"; if the JSON fails to parse, only a stack trace is printed and nothing is stored.
	 */
	private void setPwdType() {
		String userinfo = InformationUtil.getCommonStorageData(
				GesturePwdSetupActivity.this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject userJson = json.getJSONObject("user");
			userJson.put("dftPwdInd", "N");
			userJson.put("queryPwdType", "B");
			Data[] datas = { new Data("userInfo", json.toString()) };
			InformationUtil.setCommonStorageData(GesturePwdSetupActivity.this,
					datas);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPatternStart() {
		Log.d(TAG, "onPatternStart");

	}

	@Override
	public void onPatternCleared() {
		Log.d(TAG, "onPatternCleared");

	}

	@Override
	public void onPatternCellAdded(List<GesturePatternView.Cell> pattern) {
		Log.d(TAG, "onPatternCellAdded");

	}

	@Override
	public void onPatternDetected(List<GesturePatternView.Cell> pattern) {
		Log.d(TAG, "onPatternDetected");
		// A pattern of 3 or fewer cells is marked Wrong, and choosePattern and step stay as they
		// were, so the current pass is simply retried.
		if (pattern.size() < 4) {
			Toast.makeText(this, "输入的点太少", Toast.LENGTH_SHORT).show();
			lockPatternView.setDisplayMode(GesturePatternView.DisplayMode.Wrong);
		} else if (choosePattern == null) {
			// The cells are copied so the saved first pattern does not depend on the list object
			// the view passed in.
			choosePattern = new ArrayList<GesturePatternView.Cell>(pattern);
			Log.d(TAG, "choosePattern size = " + choosePattern.size());
			Toast.makeText(this, "请再输入一次", Toast.LENGTH_SHORT).show();
			step = STEP_3;
			updateView();
		} else {
			Log.d(TAG, "choosePattern size = " + choosePattern.size());
			Log.d(TAG, "pattern size = " + pattern.size());
			// List.equals matches only when the sizes agree and every cell is equal in the same
			// order, so the same cells drawn in a different order count as a mismatch.
			if (choosePattern.equals(pattern)) {
				Log.d(TAG, "pattern size = " + pattern.size());
				confirm = true;
			} else {
				confirm = false;
			}
			step = STEP_4;
			updateView();
		}
	}

	// 设置密码
	private void setPwd() {
		JSONObject json = new JSONObject();
		String pwdKey = InformationUtil.getStorageData(
				GesturePwdSetupActivity.this, "pwdKey");
		getUserInfo();
		try {
			json.put("userId", id);
			// The gesture cells are turned into a string by transferGesturePwd, then encrypted
			// with the UTF-8 bytes of the stored pwdKey before sending.
			json.put("password", SecurityUtil.encrypt(
					InformationUtil.transferGesturePwd(choosePattern),
					pwdKey.getBytes("utf-8")));
			json.put("pwdType", "B");
			String response = HttpUtil.prePostWithSign(
					GesturePwdSetupActivity.this, "/api/platform.proc?",
					"userPwdSet", json.toString(), handler, true);
			// An empty response or the literal "error" counts as a network failure (10001). An
			// errorCode other than "00000000" sends its errorMsg as 10002, and any other response
			// sends 10007.
			if (StringUtils.isEmpty(response)
					|| StringUtils.equals("error", response)) {
				handler.sendEmptyMessage(10001);
			} else {
				JSONObject json1 = new JSONObject(response);
				String errCode = json1.getString("errorCode");
				if (!StringUtils.equals("00000000", errCode)) {
					Message msg = handler.obtainMessage();
					msg.what = 10002;
					msg.obj = json1.getString("errorMsg");
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(10007);
				}
			}

		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		} catch (UnsupportedEncodingException e) {
			handler.sendEmptyMessage(10001);
		}
	}

	/**
	 * Fills id from user.userId and nickname from user.nickName, if present, in the stored
	 * userInfo. On a JSON error both keep their previous values.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(
				GesturePwdSetupActivity.this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject userJson = json.getJSONObject("user");
			id = userJson.getString("userId");
			if (userJson.has("nickName")) {
				nickname = userJson.getString("nickName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getUserInfo();
		// The avatar is read from <filesDir>/head/<id>.png. It is reloaded on every resume so a
		// picture changed elsewhere shows up, and nothing is set if the file is missing.
		File headFile = new File(internalStorage + "/" + "head/", id + ".png");
		if (headFile.exists()) {
			head.setImageBitmap(BitmapFactory.decodeFile(internalStorage
					+ "/head/" + id + ".png"));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap is dropped from the view so the decoded avatar is not kept by the destroyed
		// activity.
		head.setImageBitmap(null);
		System.gc();
	}
}
