/*
 * Lets the user choose a courier and an order number, typed or scanned, then queries the platform
 * on a worker thread and opens the tracking list on success. The worker never touches views; it
 * posts message codes to handler, which runs on the main thread and shows the progress dialog,
 * shows toasts or starts ExpressTrackActivity with expressData. The chosen company and the scanned
 * number come back through onActivityResult. The bottom bar, home, profile and back key each start
 * another screen and finish this one.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.ExpressCompany;
import com.hp.android.tanggang.decoding.CaptureActivity;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressQueryActivity extends BaseActivity {

	/**
	 * Request codes for the two child screens; SELECTED_ONE is the result code they must return
	 * for their data to be used.
	 */
	private static final int SELECTCOMPANY = 1000;
	private static final int SCANEXPRESSORDERID = 1002;
	private static final int SELECTED_ONE = 200;
	
	private ImageView query_img;
	private TextView query_text;
	private RelativeLayout send_field;
	private RelativeLayout myexpress_field;
	
	private EditText inputOrder;
	private TextView companyName;
	
	private ExpressCompany company;
	private String id;
	private String orderid;
	
	private JSONArray expressData;
	
	/**
	 * Codes 10100 and 10101 show and dismiss the inherited progress dialog pd, with guards so it
	 * is not shown or dismissed twice; the other codes turn worker results into UI actions.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 10100:
				if(pd != null && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			case 10001:
				Toast.makeText(ExpressQueryActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(ExpressQueryActivity.this, "快递信息查询失败", Toast.LENGTH_SHORT).show();
				break;
			// The worker assigns expressData before posting 10029, so the field is set by the time
			// it is serialised into the "detail" extra.
			case 10029:
				Intent i = new Intent(ExpressQueryActivity.this, ExpressTrackActivity.class);
				i.putExtra("detail", expressData.toString());
				startActivity(i);
				break;
			case 10030:
				Toast.makeText(ExpressQueryActivity.this, "未找到您的快递信息", Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.activity_express_query);

		initUI();
	}

	private void initUI() {
		query_img = (ImageView) findViewById(R.id.query_img);
		query_text = (TextView) findViewById(R.id.query_express_text);
		send_field = (RelativeLayout) findViewById(R.id.send_field);
		myexpress_field = (RelativeLayout) findViewById(R.id.myexpress_field);
		companyName = (TextView) findViewById(R.id.company_name);
		
		RelativeLayout company = (RelativeLayout) findViewById(R.id.field1);
		inputOrder = (EditText) findViewById(R.id.edit_orderid);
		ImageView camera = (ImageView) findViewById(R.id.camera);
		
		company.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExpressQueryActivity.this, SelectCompanyActivity.class);
				startActivityForResult(intent, SELECTCOMPANY);
			}
		});
		
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scanning, like querying, needs a courier first; the check reads the label text,
				// not the company field.
				String cName = companyName.getText().toString();
				if(StringUtils.isEmpty(cName)){
					Toast.makeText(ExpressQueryActivity.this, "请先选择快递公司", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(ExpressQueryActivity.this, CaptureActivity.class);
					// Asks the capture screen for one-dimensional barcode mode, the kind printed
					// on courier waybills.
					intent.putExtra("SCAN_MODE", "ONE_D_MODE");
					startActivityForResult(intent, SCANEXPRESSORDERID);
				}
			}
		});
		
		RelativeLayout query_btn = (RelativeLayout) findViewById(R.id.query_btn);
		query_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				String cName = companyName.getText().toString();
				if(StringUtils.isEmpty(cName)){
					Toast.makeText(ExpressQueryActivity.this, "请先选择快递公司", Toast.LENGTH_SHORT).show();
				}else{
					// The order number is read from the edit box at tap time, so a scanned number
					// can still be edited before the query.
					orderid = inputOrder.getText().toString();
					if(StringUtils.isEmpty(orderid)){
						Toast.makeText(ExpressQueryActivity.this, "请输入快递单号", Toast.LENGTH_SHORT).show();
					}else{
						queryExpress(orderid);
					}
				}
			}
		});
		ImageView myself = (ImageView) findViewById(R.id.myself);
		ImageView home = (ImageView) findViewById(R.id.home);
		
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				Intent i = new Intent(ExpressQueryActivity.this, HomeActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
		
		myself.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				Intent i = new Intent(ExpressQueryActivity.this, MyselfActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
		
		setBottomBar();
	}
	
	private void setBottomBar(){
		// Marks the query tab as the current one in the shared bottom bar.
		query_img.setImageResource(R.drawable.query_click);
		query_text.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		
		send_field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ExpressQueryActivity.this, SendExpressFirstActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
		
		myexpress_field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ExpressQueryActivity.this, MyExpressActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
	}
	
	/**
	 * Runs the request off the main thread; it builds the body from company.expCorpCode, the user
	 * id, the order number and "ASC" ordering, and reports every outcome through handler.
	 */
	private void queryExpress(final String orderid){
		new Thread(){
			@Override
			public void run() {
				// The user id is reloaded from storage on every query, not cached from onCreate.
				getUserInfo();
				
				String filePath = "/api/platform.proc?";
				String serviceName = "queryAiExp";
				JSONObject json = new JSONObject();
				try {
					json.put("com", company.expCorpCode);
					json.put("userId", id);
					json.put("nu", orderid);
					json.put("order", "ASC");
					
					// An empty response or the literal "error" is treated as a network failure
					// (10001).
					String response = HttpUtil.prePostWithSign(ExpressQueryActivity.this, filePath, serviceName, json.toString(), handler, true);
					
					if(!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)){
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Any errorCode other than "00000000" posts 10002; errorMsg is attached as
						// msg.obj, but the handler shows a fixed text.
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							if(json1.has("data")){
								expressData = json1.getJSONArray("data");
								// When data is present but empty, the not-found toast is shown.
								if(expressData.length() > 0){
									handler.sendEmptyMessage(10029);
								}else{
									handler.sendEmptyMessage(10030);
								}
							}else{
								// A missing "data" key leads to the same not-found toast as an
								// empty array.
								handler.sendEmptyMessage(10030);
							}
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					// A malformed or incomplete response is also reported as a network failure.
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	/**
	 * Takes user.userId from the stored "userInfo" JSON; on a parse error id keeps its previous
	 * value, which is null before the first success.
	 */
	private void getUserInfo() {
    	String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
    	try {
			JSONObject user = new JSONObject(userinfo);
			id = user.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the two known request codes, any result code other than SELECTED_ONE, such as a
		// cancel, is ignored; other request codes go to the superclass.
		if(SELECTCOMPANY == requestCode){
			if(SELECTED_ONE == resultCode){
				company = (ExpressCompany) data.getExtras().getSerializable("company");
				companyName.setText(company.expCorpName);
			}
		}else if(SCANEXPRESSORDERID == requestCode){
			if(SELECTED_ONE == resultCode){
				orderid = data.getExtras().getString("data");
				inputOrder.setText(orderid);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Hides the soft keyboard through the decor view's window token, whichever view has focus.
	 */
	private void hiddenIMEKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView()
                    .getWindowToken(), 0);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		boolean flag = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent i = new Intent(ExpressQueryActivity.this, HomeActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
