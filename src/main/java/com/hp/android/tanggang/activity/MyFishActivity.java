/*
 * Shows the user's fish-slice bonus balance and detail list fetched from the server. queryBouns
 * runs on a background thread: it reads userId from the stored userInfo, posts a signed queryBonus
 * request through HttpUtil, parses the reply into the accountE and bonuses fields, then sends a
 * message code to handler. The handler runs on the main thread, shows toasts for network or server
 * errors, shows or dismisses the progress dialog pd, and on 10042 writes the balance and passes
 * the new list to the adapter.
 */
package com.hp.android.tanggang.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.MyFishAdapter;
import com.hp.android.tanggang.common.Bonus;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:菜单：我的鱼片（红包）
 */
public class MyFishActivity extends BaseActivity{
	private MyFishAdapter adapter;
	private TextView balanceText;	
	private ArrayList<Bonus> bonuses=new ArrayList<Bonus>();
	private String accountE;
	private String id;
	
	/**
	 * Codes: 10001 network failure, 10002 server error text in obj, 10100 and 10101 show and
	 * dismiss pd, 10042 data ready; any other code, such as 10041, falls to default and changes
	 * nothing.
	 */
	private Handler handler=new Handler(){
        @Override
            public void handleMessage(Message msg) {
            switch(msg.what){
                case 10001 :
                	Toast.makeText(MyFishActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 10002:
                	Toast.makeText(MyFishActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                	break;
                case 10100:
                	if(pd!=null&&!pd.isShowing())
                		pd.show();
                	break;
                case 10101:
                	if(pd!=null&&pd.isShowing())
                		pd.dismiss();
                	break;	
                case 10042:
                	// For example an accountE of "15" is shown as "15条".
                	balanceText.setText(accountE+"条");
    				balanceText.setVisibility(View.VISIBLE);
    				adapter.setBounsList(bonuses);
    				adapter.notifyDataSetChanged();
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
        setContentView(R.layout.activity_myfish);
        initUI();
        queryBouns();
    }
	
	private void initUI(){
		ListView listview=(ListView) this.findViewById(R.id.listView1);		
		adapter=new MyFishAdapter(this);
		balanceText=(TextView) this.findViewById(R.id.balance_value);
		// The balance stays hidden until a 10042 message arrives.
		balanceText.setVisibility(View.GONE);
		// The adapter starts on the empty list, and since queryBouns later replaces the bonuses
		// field with a new list, the 10042 case has to pass it again.
		adapter.setBounsList(bonuses);
		listview.setAdapter(adapter);
		ImageView backArrow=(ImageView) this.findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MyFishActivity.this.finish();
			}			
		});
	}
	
	//查询用户鱼片信息
	private void queryBouns(){
		new Thread(){
			public void run(){
				try {
					getUserInfo();
					JSONObject obj = new JSONObject();
		            obj.put("userId", id);
					String resultJson=HttpUtil.prePostWithSign(MyFishActivity.this, "/api/platform.proc?", "queryBonus", obj.toString(), handler,true);
					// 解析返回内容
					if (StringUtils.isEmpty(resultJson) || StringUtils.equals("error", resultJson)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject jo = new JSONObject(resultJson);
						// 只有"00000000"表示业务成功，其他都为异常
						String errCode = jo.getString("errorCode");
						// Any other code sends the server's errorMsg to be shown as a toast.
						if (!StringUtils.equals("00000000", errCode)) {							
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = jo.get("errorMsg");
							handler.sendMessage(msg);
							
						}else {
							JSONObject boun = jo.optJSONObject("bonus");
							// A missing or empty bonus object, or one without accountE, gives a
							// balance of "0".
							if(boun == null || boun.length()==0 || !boun.has("accountE")){
								accountE="0";
							}else{
								accountE=boun.getString("accountE");
							}							
							JSONArray jsonArray =jo.optJSONArray("detailList");
							// An absent or empty detailList sends 10041 instead of 10042.
							if(jsonArray==null || jsonArray.length()==0){
                                handler.sendEmptyMessage(10041);
							}else{
								Gson gson = new Gson();
								Type listType = new TypeToken<ArrayList<Bonus>>() {}.getType();
								// Gson maps each array element onto a Bonus and the result
								// replaces the field as a new list.
								bonuses= gson.fromJson(jsonArray.toString(), listType);
								handler.sendEmptyMessage(10042);		
							}
							
						}	
					}
				} catch (JSONException e) {
					// Any parse failure, including a missing errorCode, is reported as a network
					// failure.
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	private void getUserInfo(){
		String userinfo=InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject userinfojo=new JSONObject(userinfo);
			id = userinfojo.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
