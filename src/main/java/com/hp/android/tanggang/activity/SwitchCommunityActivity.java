/*
 * Lets the user pick a residential community and hands the server's record for it back to the
 * calling activity. On start it reads a stored city list and asks for one network location fix,
 * which runs a nearby query; the search button runs a city-and-keyword query instead. All three
 * network calls run on new threads and report back to the UI thread through Message codes handled
 * by handler, which swaps in the result list and redraws it. A row click marks one selection,
 * confirm fetches that community's details and finishes with SELECTCOMMUNITY, and the back arrow
 * finishes with SELECTNOTHING.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.CommunityAdapter;
import com.hp.android.tanggang.common.AdvCommunity;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchCommunityActivity extends BaseActivity{

	/**
	 * Result code sent with a "community" extra that holds the full queryCommunity response JSON.
	 */
	private static final int SELECTCOMMUNITY = 100;
	/**
	 * Result code for leaving by the back arrow; its Intent carries no extras.
	 */
	private static final int SELECTNOTHING = 101;
	
	
	private EditText cellEdit;
	private TextView city;
	/**
	 * Index into city_list of the chosen city; each tap in the dialog writes it at once, and
	 * cancel restores it from lastCityIdx.
	 */
	private int citySelectIdx;
	/**
	 * Row of the selected entry in communities, reset to -1 whenever a new list is shown.
	 */
	private int communitySelectIdx;
	private int lastCityIdx;
	private String[] city_list;
	
	private LocationManager locationManager;
	private Location location;
	private String commStr;
	
	private ListView listView;
	private CommunityAdapter adapter;
	/**
	 * One flag per row of communities, replaced together with it on every result; after a row
	 * click only that row's flag is true.
	 */
	private boolean[] state_list;	
	private List<AdvCommunity> communities = new ArrayList<AdvCommunity>();
	
	/**
	 * Set when a keyword search starts, so a location fix arriving later skips the nearby query
	 * and can't replace the keyword results.
	 */
	private boolean listQueried = false;
	/**
	 * Gates the confirm button; cleared when a new list is shown or a different city is confirmed.
	 */
	private boolean listSelected = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_addr_selectcommunity);
		// The stored value is parsed as a JSON array of objects with a "name" field; if the text
		// is not a valid array, city_list stays null, which initUI and the city picker check
		// before use.
		String tmp = InformationUtil.getCommonStorageData(this, "cityName");
		try {
			JSONArray city_array = new JSONArray(tmp);
			city_list = new String[city_array.length()];
			for(int i=0; i<city_list.length; i++){
				city_list[i] = city_array.getJSONObject(i).getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		initUI();
		// One location fix starts the nearby search; without one, communities are searched by name.
		try{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}catch(Exception e){
			Toast.makeText(this,"您的手机无法获取位置信息,请自行搜索小区",Toast.LENGTH_SHORT).show();
		}
	}	
	
	private void initUI(){
		// Starts at the first city, matching the label set just below.
		citySelectIdx = 0;
		cellEdit = (EditText) this.findViewById(R.id.input_cell);
		
		city = (TextView) this.findViewById(R.id.city_name);
		if(city_list != null){
			city.setText(city_list[0]);
		}
		
		RelativeLayout searchBtn = (RelativeLayout) this.findViewById(R.id.search_btn);
		ImageView confirm = (ImageView) this.findViewById(R.id.confirm);
		RelativeLayout city_field = (RelativeLayout) this.findViewById(R.id.city_field);		
		ImageView backArrow = (ImageView) this.findViewById(R.id.back_arrow);		
		
		backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent1 = new Intent();
				setResult(SELECTNOTHING, intent1);
				finish();			
			}
		});
		
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				if(!listSelected){
					Toast.makeText(SwitchCommunityActivity.this, "请至少选择一个小区", Toast.LENGTH_SHORT).show();
				}else{
					queryCommunity();
				}
			}
		});
		
		
		city_field.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(city_list != null){
					// Saved before the dialog opens because every tap overwrites citySelectIdx,
					// and cancel needs the old value back.
					lastCityIdx = citySelectIdx;
					new AlertDialog.Builder(SwitchCommunityActivity.this).setTitle("请选择")  
					  .setIcon(R.drawable.ic_launcher)
					  .setSingleChoiceItems(city_list, citySelectIdx, new DialogInterface.OnClickListener() {  
						
					 @Override
					 public void onClick(DialogInterface dialog, int which) {					 					   					   
					   citySelectIdx = which;  
					  }  
					 }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(citySelectIdx != -1){									
								city.setText(city_list[citySelectIdx]);
								// Only an actual change of city drops the shown rows and the
								// selection; confirming the same city keeps them. The communities
								// field itself is left as is, but with listSelected false confirm
								// can't reach queryCommunity until a new row is clicked.
								if(lastCityIdx != citySelectIdx){
									listSelected = false;
									adapter.clearList();
									adapter.notifyDataSetChanged();
								}
							}					
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							citySelectIdx = lastCityIdx;
						}
					})
					.show();
				}
			}
		});
		
		searchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String key = cellEdit.getEditableText().toString();
				if(StringUtils.isEmpty(key)){
					Toast.makeText(SwitchCommunityActivity.this, "搜索的关键字不能为空", Toast.LENGTH_SHORT).show();
				}else{
					hiddenIMEKeyboard();					
					// Set before the query starts so a location fix still pending won't start a
					// nearby query afterwards.
					listQueried = true;
					queryCellByFilter(key);
				}				
			}
		});
		
		listView = (ListView) this.findViewById(R.id.listView1);	
		adapter = new CommunityAdapter(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int idx, long arg3) {
				// Single choice over the last result: clicking row 2 of 4 gives {false, false,
				// true, false}.
				for(int i=0; i<state_list.length; i++){
					state_list[i] = (i == idx);
				}		
				listSelected = true;
				communitySelectIdx = idx;
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();		
			}
			
		});		
	}	
		
	/*
	 * 以下为处理请求后回调的Handler
	 */
	private Handler handler = new Handler(){  
		  
        @Override  
        public void handleMessage(Message msg) {  
        	// 10013 means a new list is ready; arg1 2 comes from a keyword search with 20 or more
        	// rows and adds a hint to narrow the keyword, while the nearby query sends arg1 0 and
        	// gets no hint.
        	if(msg.what == 10013){
        		//请求回来的数据
        		setCommunityList();
        		if(msg.arg1 == 2){
        			Toast.makeText(SwitchCommunityActivity.this, "若您的小区不在下方列表中,请输入更精确的关键字进行搜索", Toast.LENGTH_SHORT).show();
        		}
        	}else if(msg.what == 10014){
        		// 10014 means an empty result; arg1 1 comes from the nearby query, arg1 2 from the
        		// keyword search.
        		if(msg.arg1 == 1){
        			Toast.makeText(SwitchCommunityActivity.this, "未通过位置信息找到小区信息,请输入小区名进行搜索", Toast.LENGTH_SHORT).show();
        		}else{
        			Toast.makeText(SwitchCommunityActivity.this, "未根据您输入的关键字找到小区信息，请更改关键字后再次尝试搜索", Toast.LENGTH_SHORT).show();
        		}							
			}else if(msg.what == 10001){
				// 10001 covers both failed requests and responses that could not be parsed as
				// JSON.
				Toast.makeText(SwitchCommunityActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();											
			}else if(msg.what == 10002){
				// 10002 carries the server's errorMsg text in obj.
				Toast.makeText(SwitchCommunityActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();							
			}else if(msg.what == 10047){
		    	Intent intent = new Intent();
		    	intent.putExtra("community", commStr);
		    	setResult(SELECTCOMMUNITY, intent);		    	
		    	finish();
			}else if(msg.what == 10100){
				// 10100 and 10101 show and dismiss pd, each checked first so a repeated code
				// neither shows it twice nor dismisses it when hidden.
				if(pd != null && (!pd.isShowing())){
					pd.show();
				}
			}else if(msg.what == 10101){
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
			} 
		  super.handleMessage(msg);  
		}		
	}; 
	
	/*
	 * 查找附近的小区列表
	 */
	private void queryNearCell(){
		new Thread(){
			@Override
			public void run() {
				JSONObject params_json = new JSONObject();
				try {					
					// Reads the fix stored by the location listener, which calls this only with a
					// non-null location; the search radius goes out as the string "20000".
					params_json.put("latitude", String.valueOf(location.getLatitude()));
					params_json.put("longitude", String.valueOf(location.getLongitude()));
					params_json.put("distance", "20000");					
				
					String res = HttpUtil.prePostWithSign(SwitchCommunityActivity.this, "/api/platform.proc?", "queryNearCommunity", params_json.toString(), handler, true);
					if(StringUtils.isEmpty(res) || StringUtils.equals("error", res)){
						//网络问题导致请求失败
						handler.sendEmptyMessage(10001);
					}else{
						JSONObject result_json = new JSONObject(res);
						String errCode = result_json.getString("errorCode");
						// Any errorCode other than "00000000" counts as a server-side failure, and
						// its errorMsg is toasted.
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
			                msg.what = 10002;
			    			msg.obj = result_json.getString("errorMsg");
			    			handler.sendMessage(msg);
						}else{
							JSONArray comns = result_json.getJSONArray("comns");
							if(comns == null || comns.length() == 0){
								Message msg = handler.obtainMessage();
								msg.what = 10014;
								msg.arg1 = 1;//没通过位置找到小区信息
								handler.sendMessage(msg);
							}else{
								// Nearby results are capped at the first five entries: 8 returned
								// entries show as rows 0 to 4.
								if(comns.length() > 5){
									JSONArray tmp_comms = new JSONArray();
									for(int i=0; i<5; i++){
										tmp_comms.put(comns.getJSONObject(i));
									}
									transferQueryResultToList(tmp_comms);
								}else{
									transferQueryResultToList(comns);
								}												
								// sendEmptyMessage leaves arg1 at 0, so the handler shows the list
								// without the narrowing hint.
								handler.sendEmptyMessage(10013);
							}
						}		
					}					
				} catch (JSONException e) {
					//非法的返回值，按网络异常处理
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}
	
	/*
	 * 根据用户选择的小区拉去小区信息
	 */
	private void queryCommunity(){
		// communitySelectIdx indexes the communities list set by the last query; confirm only
		// reaches here after a row was clicked. Both are read here on the UI thread.
		final String commCode = communities.get(communitySelectIdx).commCode;
		new Thread(){
			@Override
			public void run() {
				JSONObject params_json = new JSONObject();
				try {
					params_json.put("commCode", commCode);				
				
					String res = HttpUtil.prePostWithSign(SwitchCommunityActivity.this, "/api/platform.proc?", "queryCommunity", params_json.toString(), handler, true);
					if(StringUtils.isEmpty(res) || StringUtils.equals("error", res)){
						//网络问题导致请求失败
						handler.sendEmptyMessage(10001);
					}else{
						JSONObject result_json = new JSONObject(res);
						String errCode = result_json.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
			                msg.what = 10002;
			    			msg.obj = result_json.getString("errorMsg");
			    			handler.sendMessage(msg);
						}else{
							// The whole response object becomes the "community" extra; the 10047
							// branch reads commStr only after this message arrives.
							commStr = result_json.toString();
							handler.sendEmptyMessage(10047);									
						}		
					}					
				} catch (JSONException e) {
					//非法的返回值，按网络异常处理
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();		
	}
	
	private final LocationListener locationListener =
		    new LocationListener() {

		      @Override
		      public void onLocationChanged(Location location) {
		    	  // Removing the updates in the first callback means at most one fix is used; the
		    	  // fix is kept so later keyword searches also send coordinates.
		    	  locationManager.removeUpdates(locationListener);
		    	  SwitchCommunityActivity.this.location = location;
		    	  if(location == null){
		    		  Toast.makeText(SwitchCommunityActivity.this, "定位失败,请手动搜索小区", Toast.LENGTH_SHORT).show();
		    	  }else{
		    		  if(!listQueried){
		    			  queryNearCell();
		    		  }		    		  
		    	  }
		      }

		      @Override
		      public void onStatusChanged(String s, int i, Bundle bundle) {
		         
		      }

		      @Override
		      public void onProviderEnabled(String s) {		         
		      }

		      @Override
		      public void onProviderDisabled(String s) {		         
		      }
		    };		
	
	
	/*
	 * 将查询的结果转义成小区列表
	 */
	private void transferQueryResultToList(JSONArray comns) throws JSONException{
		// Runs on the worker thread and builds the replacements for communities and state_list,
		// which are put in place on the UI thread before the caller's message. state_list always
		// gets the same length as the result. For example, 3 entries give {false, false, false}.
		Gson gson = new Gson();
		final boolean[] new_state_list = new boolean[comns.length()];
		
		Type listType = new TypeToken<List<AdvCommunity>>(){}.getType();
		// Gson maps each JSON object onto AdvCommunity by field name; queryCommunity later reads
		// commCode from these entries.
		final List<AdvCommunity> new_communities = gson.fromJson(comns.toString(), listType);
		for(int i=0; i<comns.length(); i++){
			new_state_list[i] = false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				communities = new_communities;
				state_list = new_state_list;
			}
		});
	}
	
	/*
	 * 根据返回的小区列表设置Adapter和listView
	 */
	private void setCommunityList(){
		// A new list always starts with no selection, so confirm needs a fresh row click;
		// setAdapter runs every time, and the first call attaches the adapter to the list view.
		listSelected = false;
		communitySelectIdx = -1;
		adapter.setCommunityList(communities);
		adapter.setStateDataSource(state_list);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/*
	 * 根据城市和关键字搜索小区列表
	 */
	private void queryCellByFilter(final String keyword){
		new Thread(){
			@Override
			public void run() {
				JSONObject params_json = new JSONObject();
				try {
					// Sends the city label as currently shown; commName is added only for a
					// non-empty keyword, and coordinates only once a fix has arrived.
					params_json.put("cityName", city.getText());
					if(!StringUtils.isEmpty(keyword)){
						params_json.put("commName", keyword);
					}
					if(location != null){
						params_json.put("latitude", String.valueOf(location.getLatitude()));
						params_json.put("longitude", String.valueOf(location.getLongitude()));
					}
				
					String res = HttpUtil.prePostWithSign(SwitchCommunityActivity.this, "/api/platform.proc?", "queryLikeCommunity", params_json.toString(), handler, true);
					if(StringUtils.isEmpty(res) || StringUtils.equals("error", res)){
						//网络问题导致请求失败
						handler.sendEmptyMessage(10001);
					}else{
						JSONObject result_json = new JSONObject(res);
						String errCode = result_json.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
			                msg.what = 10002;
			    			msg.obj = result_json.getString("errorMsg");
			    			handler.sendMessage(msg);
						}else{
							JSONArray comns = result_json.getJSONArray("comns");
							if(comns == null || comns.length() == 0){
								Message msg = handler.obtainMessage();
								msg.what = 10014;
								msg.arg1 = 2;//没通过关键字找到小区信息
								handler.sendMessage(msg);
							}else{
								transferQueryResultToList(comns);
								Message msg = handler.obtainMessage();
								// 19 rows give arg1 1 and no hint, 20 or more give arg1 2 and the
								// narrowing hint; unlike the nearby query, every returned row is
								// shown.
								if(comns.length() < 20){
									msg.arg1 = 1;
								}else{
									msg.arg1 = 2;
								}								
								msg.what = 10013;
								handler.sendMessage(msg);
							}
						}		
					}					
				} catch (JSONException e) {
					//非法的返回值，按网络异常处理
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		// locationManager stays null only if the setup in onCreate threw before assigning it;
		// removing the listener here stops updates when the screen closes before any fix came in.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	private void hiddenIMEKeyboard()
	{
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (imm != null) {
	        // Uses the decor view's window token so the keyboard is hidden whichever view has
	        // focus.
	        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	    }
	}
}
