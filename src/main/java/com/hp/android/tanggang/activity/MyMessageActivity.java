/*
 * Shows the signed-in user's unread push messages in a pull-to-refresh list, ten per page. Each
 * page's JSON is kept in SdyApplication.pushMsgCache under "pushmsg_" plus the page number.
 * onResume reads the user id, then fills the list from cached page 1 or calls queryMessages.
 * Pulling up reads the next page from the cache before going to the network; pulling down, or a
 * successful delete, clears the list and the cache and starts again at page 1. Worker threads make
 * the HTTP calls and report through the single handler, which updates the progress dialog, the
 * refresh state and the adapter; pageNum, isAllLoad and messages are shared by all these paths.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.adapter.MyMessageAdapter;
import com.hp.android.tanggang.common.PushMessage;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取最新消息列表
 */
public class MyMessageActivity extends BaseActivity {

	/**
	 * Permission code passed to InformationUtil.hasAuthority before this screen is opened;
	 * MyOrderActivity checks it for its message tab.
	 */
	public static final String scope = "C000007";

	private PullToRefreshListView pullToRefreshListView;
	private MyMessageAdapter adapter;
	private ListView listview;

	private TextView information_txt;
	private ImageView information_img;
	private RelativeLayout home;
	private RelativeLayout bill;
	private RelativeLayout myself;
	private long exitTime = 0;
	/**
	 * 0 means this screen is a bottom-bar tab: the bar is shown, the back arrow is hidden and a
	 * double back press exits. Any other value shows the back arrow and hides the bar.
	 */
	private int type = 0;

	private int pageSize = 10;
	/**
	 * 1-based page to request. It is raised before a load-more and lowered again when that request
	 * fails, so a retry asks for the same page.
	 */
	private int pageNum = 1;
	/**
	 * Set once a page returns fewer than pageSize items, or none; while it is true, pulling up
	 * only shows the "all loaded" toast.
	 */
	private boolean isAllLoad = false;
	/**
	 * Every message shown so far, in page order; the handler hands this whole list to the adapter.
	 */
	private ArrayList<PushMessage> messages = new ArrayList<PushMessage>();

	private String customerName;
	private String id;

	private PopupWindow msg_popup;

	/**
	 * What-code the adapter can post through the handler it is given; arg1 is the index into
	 * messages of the item to delete.
	 */
	private static final int MESSAGEDEL = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymessage);
		// getExtras() is read without a null check, so every caller must supply an int "type"
		// extra.
		type = this.getIntent().getExtras().getInt("type");
		initUI();
	}

	private void initUI() {
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView1);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		// Set a listener to be invoked when the list should be refreshed.
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Start over at page 1 with nothing loaded, and wipe the page cache so every page
				// comes from the network again.
				pageNum = 1;
				isAllLoad = false;
				messages.clear();
				SdyApplication.pushMsgCache.clearShoppinSellerCache();
				queryMessages();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (isAllLoad) {
					handler.sendEmptyMessage(3000);
				} else {
					String label = DateUtils.formatDateTime(getApplicationContext(),
							System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// Example: with two pages shown, pageNum goes from 2 to 3 and the key
					// "pushmsg_3" is tried first; a cache miss falls through to queryMessages.
					pageNum++;
					String pStr = SdyApplication.pushMsgCache.getCache("pushmsg_" + pageNum);
					if (StringUtils.isEmpty(pStr)) {
						queryMessages();
					} else {
						try {
							Gson gson = new Gson();
							Type listType = new TypeToken<ArrayList<PushMessage>>() {
							}.getType();
							ArrayList<PushMessage> tempList = gson.fromJson(pStr, listType);
							messages.addAll(tempList);
							// A short cached page, for example 7 of 10 items, means this was the
							// last page.
							if (tempList.size() < pageSize) {
								isAllLoad = true;
							}
							handler.sendEmptyMessage(10068);
						} catch (Exception e) {
						}
					}
				}
			}
		});

		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// 滚动条滚动时,消除popup window;
				if (msg_popup != null && msg_popup.isShowing()) {
					msg_popup.dismiss();
				}
			}
		});

		listview = pullToRefreshListView.getRefreshableView();
		// The adapter receives the handler so it can post MESSAGEDEL back to this activity.
		adapter = new MyMessageAdapter(this, handler);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// position counts the pull-to-refresh header
				PushMessage m = messages.get(position - 1);
				Intent intent = new Intent(MyMessageActivity.this, MyMessageDetailActivity.class);
				intent.putExtra("message", m);
				MyMessageActivity.this.startActivity(intent);
			}
		});

		View bottom = findViewById(R.id.bottom);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		home = (RelativeLayout) findViewById(R.id.home_field);
		bill = (RelativeLayout) findViewById(R.id.bill_field);
		myself = (RelativeLayout) findViewById(R.id.myself_field);
		information_img = (ImageView) findViewById(R.id.information_img);
		information_txt = (TextView) findViewById(R.id.information_text);
		if (type != 0) {
			bottom.setVisibility(View.GONE);
		} else {
			backArrow.setVisibility(View.GONE);
			setBottomBar();
		}
		setBottomBar();
	}

	private void setBottomBar() {
		information_img.setImageResource(R.drawable.information_blue);
		information_txt.setTextColor(this.getResources().getColor(R.color.bottom_text_blue));
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyMessageActivity.this, HomeActivity.class);
				MyMessageActivity.this.startActivity(i);
				MyMessageActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				MyMessageActivity.this.finish();
			}
		});
		myself.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyMessageActivity.this, MyselfActivity.class);
				MyMessageActivity.this.startActivity(i);
				MyMessageActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				MyMessageActivity.this.finish();
			}
		});
		bill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bill tab opens only if InformationUtil.hasAuthority accepts
				// MyOrderActivity.scope; otherwise a toast says the user has no access.
				if (InformationUtil.hasAuthority(MyMessageActivity.this, MyOrderActivity.scope)) {
					Intent i = new Intent(MyMessageActivity.this, MyOrderActivity.class);
					i.putExtra("type", 0);
					MyMessageActivity.this.startActivity(i);
					MyMessageActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
					MyMessageActivity.this.finish();
				} else {
					Toast.makeText(MyMessageActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// id stays null when the stored user info can't be parsed, and the screen then closes
		// below with a login prompt.
		getUserInfo();
		if (StringUtils.isEmpty(id)) {
			Toast.makeText(MyMessageActivity.this, "请先登录后再查看消息", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// 检查缓存中是否有数据，如果有填充其中，否则从网络获取消息
			String mStr = SdyApplication.pushMsgCache.getCache("pushmsg_" + 1);
			if (StringUtils.isEmpty(mStr)) {
				queryMessages();
			} else {
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<PushMessage>>() {
				}.getType();
				pageNum = 1;
				isAllLoad = false;
				messages = gson.fromJson(mStr, listType);
				if (messages.size() < pageSize) {
					isAllLoad = true;
				}
				handler.sendEmptyMessage(10068);
			}
		}
	}

	private void queryMessages() {
		// pd comes from BaseActivity; it is shown here and dismissed by the handler when the
		// result arrives.
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		// prePostWithSign returns the response directly, so the call runs on a worker thread, and
		// results reach the UI only as handler messages.
		new Thread() {
			public void run() {
				try {
					JSONObject json = new JSONObject();
					json.put("userId", id);
					// Requests messages with status "N"; delMessages sets an item to "D".
					json.put("msgStatus", "N");
					json.put("pageNo", pageNum);
					json.put("pageSize", pageSize);
					String response = HttpUtil.prePostWithSign(MyMessageActivity.this,
							"/api/platform.proc?", "queryPushMsgList", json.toString(),
							handler, false);
					// An empty reply or the literal "error" counts as a network failure, and
					// pageNum steps back so the same page is requested next time.
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						if (pageNum > 1) {
							pageNum--;
						}
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// "00000000" is the success code; any other code shows the server's
						// errorMsg text via 10002.
						if (!StringUtils.equals("00000000", errCode)) {
							if (pageNum > 1) {
								pageNum--;
							}
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.get("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONArray list = json1.getJSONArray("pushMsgList");
							// An empty page marks the end. 10069 says there are no messages when
							// nothing was loaded; otherwise 3000 says everything is loaded.
							if (list == null || list.length() == 0) {
								isAllLoad = true;
								if (messages.size() == 0 || messages == null) {
									handler.sendEmptyMessage(10069);
								} else {
									handler.sendEmptyMessage(3000);
								}
							} else {
								// The raw array is cached under its page number before parsing, so
								// pull-up and onResume can rebuild this page with the same Gson
								// type.
								SdyApplication.pushMsgCache.setCache("pushmsg_" + pageNum, list.toString());
								Gson gson = new Gson();
								Type listType = new TypeToken<ArrayList<PushMessage>>() {
								}.getType();
								ArrayList<PushMessage> tempList = new ArrayList<PushMessage>();
								tempList = gson.fromJson(list.toString(), listType);
								for (PushMessage p : tempList) {
									messages.add(p);
								}
								if (tempList.size() < pageSize) {
									isAllLoad = true;
								}
								handler.sendEmptyMessage(10068);
							}
						}
					}
				} catch (JSONException e) {
					if (pageNum > 1) {
						pageNum--;
					}
					handler.sendEmptyMessage(10001);
				}
			}

		}.start();
	}

	/**
	 * Sends status "D" for the message with this msgSeq; success posts 10082, which reloads the
	 * list from page 1.
	 */
	private void delMessages(final String msgId) {
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		new Thread() {
			public void run() {
				try {
					JSONObject json = new JSONObject();
					json.put("userId", id);
					json.put("msgSeq", msgId);
					json.put("msgStatus", "D");
					String response = HttpUtil.prePostWithSign(MyMessageActivity.this,
							"/api/platform.proc?", "updatePushMsgStatus", json.toString(),
							handler, false);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.get("errorMsg");
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(10082);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}

		}.start();
	}

	/**
	 * Runs on the main thread. The worker threads, the adapter and prePostWithSign, which is given
	 * this handler, all post here by what-code.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 10100 and 10101 only show or hide the progress dialog.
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
				Toast.makeText(MyMessageActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				break;
			case 10002:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(MyMessageActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				break;
			case 3000:
				Toast.makeText(MyMessageActivity.this, "所有数据已加载", Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				break;
			// New data: stop the spinner and the refresh indicator, then give the whole messages
			// list to the adapter.
			case 10068:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				adapter.setListItem(messages);
				adapter.notifyDataSetChanged();
				break;
			case 10069:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(MyMessageActivity.this, "当前没有消息", Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				adapter.setListItem(messages);
				adapter.notifyDataSetChanged();
				break;
			case 10082:// 删除后，把缓存清空，重新请求列表
				Toast.makeText(MyMessageActivity.this, "消息删除成功", Toast.LENGTH_SHORT).show();
				pageNum = 1;
				isAllLoad = false;
				messages.clear();
				SdyApplication.pushMsgCache.clearShoppinSellerCache();
				queryMessages();
				break;
			case MESSAGEDEL:
				// arg1 is used directly as a 0-based index into messages, unlike the row click,
				// which subtracts one for the header.
				int idx = msg.arg1;
				delMessages(messages.get(idx).msgSeq);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * id comes from user.userId and customerName from customer.customerName in the stored
	 * "userInfo" JSON; on a parse error both keep their previous values.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			JSONObject customer = json.getJSONObject("customer");
			customerName = customer.getString("customerName");
			id = user.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (type == 0) {
				// In tab mode the first back press only warns and records the time; a second press
				// within 2000 ms kills the whole process.
				if (System.currentTimeMillis() - exitTime > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			} else {
				finish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
