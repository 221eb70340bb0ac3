/*
 * Drives the home screen. It shows a five-image banner that moves on by itself every three
 * seconds, a grid of module entries gated by login state and authority codes, a bottom tab bar,
 * and the user's name, avatar and community. onCreate builds the UI once, and each onResume
 * reloads the stored user info, records login settings, and then either reuses a cached community
 * or fetches the address list and then the community over the network. Network and file work runs
 * on plain threads that write fields such as addrinfos, community, w and the avatar file, then
 * post a message code to the single handler, which updates views and storage on the main thread.
 * The status field decides what the register button does and blocks most modules when it is 1.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.car.CarHomeActivity;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.CommunityInfo;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.WeatherInfo;
import com.hp.android.tanggang.dialog.CellDetailDialog;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.uiwidget.HeadImage;
import com.hp.android.tanggang.util.InformationUtil;
import com.hp.android.tanggang.view.FixedSpeedScroller;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
	/**
	 * Page index the banner was on at the last auto-scroll tick; it is compared with the current
	 * page to tell whether the user swiped in between.
	 */
	private int oldIndex;
	private ViewPager adv;
	private MyPagerAdapter adv_adapter;
	private List<View> listViews = new ArrayList<View>();
	private Thread t1;
	private CirclePageIndicator adv_indicator;
	private ImageView home_img;
	private TextView home_txt;
	private RelativeLayout myself, bill, information, statusBtn, detail;
	private TextView statusText;
	/**
	 * 0 after initUI, 1 when no user id is stored (login button shown, modules refused), 2 when
	 * InformationUtil.isAdmin is true (admin button shown).
	 */
	private int status;
	private TextView cellName;
	/**
	 * Set true in onCreate and cleared only when reading the launch extras throws; while true,
	 * every onResume writes autoLogin into this user's storage record.
	 */
	private boolean fromLoginPage;
	private TextView tvUserName;
	private Context ctx;

	private WeatherInfo w;
	private String id, houseCode;
	private CommunityInfo community;
	private AddrInfo addrinfo;
	private List<AddrInfo> addrinfos = new ArrayList<AddrInfo>();
	private String userName;
	/**
	 * Read from the launch extras, where getInt yields 0 if the key is missing; a value of 1 also
	 * copies the stored refreshToken into the user record.
	 */
	private int autoLogin;
	private CellDetailDialog detailDlg;
	/**
	 * Posted by onResume when a cached community exists, so the name is shown without a network
	 * round trip.
	 */
	private static final int ALERADYHASADDRINFO = 1001;
	private static final int MSG_WHAT_QUERY_WEATHER_SUCCESS = 1002;
	private HeadImage head;
	/**
	 * Absolute path of the app's private files directory; avatars are kept under its head
	 * subfolder as the user id plus .png.
	 */
	private String internalStorage;
	private TextView temperature, weather;
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		fromLoginPage = true;
		SdyApplication.getInstance().removeLoginActivity();
		SdyApplication.getInstance().removeTmpActivity();
		// getExtras returns null when the intent has no extras, so the getInt call throws and the
		// catch marks the launch as not coming from login.
		try {
			Bundle extras = this.getIntent().getExtras();
			autoLogin = extras.getInt("autoLogin");

		} catch (Exception e) {
			fromLoginPage = false;
		}
		ctx = this;
		initUI();

		// The dictionary fetch runs only while the application flag is set; queryUserInfoDict
		// clears it at once, so later creations skip it.
		if (SdyApplication.getInstance().isNeedRefreshDict()) {
			queryUserInfoDict();
		}

	}

	private void initUI() {
		tvUserName = (TextView) findViewById(R.id.tvUserName);

		internalStorage = getApplicationContext().getFilesDir()
				.getAbsolutePath();
		head = (HeadImage) findViewById(R.id.iv_head);
		// Shows an avatar already saved on disk; onResume later reloads it through getUserHeadImg
		// and MSG_GETHEAD.
		File f = new File(internalStorage + "/head/", id + ".png");
		if (f.exists()) {
			head.setImageBitmap(BitmapFactory.decodeFile(internalStorage
					+ "/head/" + id + ".png"));
		}
		temperature = (TextView) findViewById(R.id.temperature);
		weather = (TextView) findViewById(R.id.weather);
		adv = (ViewPager) findViewById(R.id.adv_pager);
		// Must run after adv is assigned, because the reflection sets the scroller on that
		// instance; each page change takes 300 ms.
		controlViewPagerSpeed(300);
		adv_indicator = (CirclePageIndicator) findViewById(R.id.adv_indicator);
		ImageView adView1 = new ImageView(this);
		ImageView adView2 = new ImageView(this);
		ImageView adView3 = new ImageView(this);
		ImageView adView4 = new ImageView(this);
		ImageView adView5 = new ImageView(this);
		adView1.setScaleType(ImageView.ScaleType.FIT_XY);
		adView2.setScaleType(ImageView.ScaleType.FIT_XY);
		adView3.setScaleType(ImageView.ScaleType.FIT_XY);
		adView4.setScaleType(ImageView.ScaleType.FIT_XY);
		adView5.setScaleType(ImageView.ScaleType.FIT_XY);
		Glide.with(this).load(R.drawable.adv1).into(adView1);
		Glide.with(this).load(R.drawable.adv2).into(adView2);
		Glide.with(this).load(R.drawable.adv3).into(adView3);
		Glide.with(this).load(R.drawable.adv4).into(adView4);
		Glide.with(this).load(R.drawable.adv5).into(adView5);

		// The adapter keeps this same list, so the handler's page-count check and the adapter both
		// see the five views.
		listViews.add(adView1);
		listViews.add(adView2);
		listViews.add(adView3);
		listViews.add(adView4);
		listViews.add(adView5);
		adv_adapter = new MyPagerAdapter(listViews);
		adv.setAdapter(adv_adapter);
		adv_indicator.setViewPager(adv);
		// Ticker thread: every 3000 ms it posts message 0, and the handler decides whether to move
		// the banner on. onDestroy interrupts it to stop it.
		t1 = new Thread(new Runnable() {
			@Override
			public void run() {
				// SystemClock.sleep does not throw on interrupt but sets the interrupt flag again,
				// so the loop ends after the current sleep.
				while (!Thread.currentThread().isInterrupted()) {
					SystemClock.sleep(3000);
					handler.sendEmptyMessage(0);
				}
			}
		});
		t1.start();
		status = 0;
		home_img = (ImageView) findViewById(R.id.home_img);
		home_txt = (TextView) findViewById(R.id.home_text);
		cellName = (TextView) findViewById(R.id.cell_name);
		myself = (RelativeLayout) findViewById(R.id.myself_field);
		bill = (RelativeLayout) findViewById(R.id.bill_field);
		information = (RelativeLayout) findViewById(R.id.information_field);
		detail = (RelativeLayout) findViewById(R.id.cell_detail);
		// Opens the community detail dialog pinned to the top; on dismiss, if the user chose to
		// change community, SwitchCommunityActivity starts with request code 200, which
		// onActivityResult handles.
		detail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				detailDlg = new CellDetailDialog(HomeActivity.this);
				Window dialogWindow = detailDlg.getWindow();
				detailDlg.setCanceledOnTouchOutside(true);
				dialogWindow.setGravity(Gravity.TOP);

				detailDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (detailDlg.isChangeComm()) {
							Intent i = new Intent(HomeActivity.this,
									SwitchCommunityActivity.class);
							startActivityForResult(i, 200);
						}
					}
				});

				detailDlg.show();
			}
		});
		// Hidden until a community name is known, from ALERADYHASADDRINFO, 10013 or a switch
		// result.
		detail.setVisibility(View.GONE);

		statusBtn = (RelativeLayout) findViewById(R.id.register_field);
		statusText = (TextView) findViewById(R.id.register_text);
		statusBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The login path finishes this activity, so the home screen is built fresh after
				// login.
				if (status == 1) {
					// 未登录 登录
					Intent i = new Intent(HomeActivity.this,
							InputPhoneActivity.class);
					startActivity(i);
					finish();
				} else if (status == 2) {
					// 管理员，去管理页面
					Intent i = new Intent(HomeActivity.this,
							AdminActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				}
			}
		});
		// Made visible in onResume only when status becomes 1 or 2.
		statusBtn.setVisibility(View.GONE);

		// Each module entry below uses the same gate: refused with a toast when status is 1,
		// otherwise allowed only if InformationUtil.hasAuthority accepts the module's code,
		// C000001 here.
		View property_managment = findViewById(R.id.tvProperty);
		property_managment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (status != 1) {
					if (InformationUtil.hasAuthority(HomeActivity.this,
							"C000001")) {
						Intent i = new Intent(HomeActivity.this,
								PropertyManagementActivity.class);
						startActivity(i);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					} else {
						Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		View shopping = findViewById(R.id.tvShopping);
		shopping.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (status != 1) {
					if (InformationUtil.hasAuthority(HomeActivity.this,
							"C000002")) {
						Intent i = new Intent(HomeActivity.this,
								ShoppingHomeActivity.class);
						startActivity(i);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					} else {
						Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		View takeaway_seller = findViewById(R.id.tvFoodToGo);
		takeaway_seller.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (status != 1) {
					if (InformationUtil.hasAuthority(HomeActivity.this,
							"C000017")) {
						Intent i = new Intent(HomeActivity.this,
								TakeawaySellerActivity.class);
						startActivity(i);
					} else {
						Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		View express = findViewById(R.id.tvDeliver);
		express.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (status != 1) {
					if (InformationUtil.hasAuthority(HomeActivity.this,
							"C000003")) {
						Intent i = new Intent(HomeActivity.this,
								MyExpressActivity.class);
						startActivity(i);
						// This entry finishes the home activity, unlike property, shopping and
						// takeaway, which leave it on the back stack.
						finish();
					} else {
						Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The car entry checks only login status, with no authority code.
		findViewById(R.id.tvCar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (status != 1) {
					Intent i = new Intent(HomeActivity.this,
							CarHomeActivity.class);
					startActivity(i);
				} else {
					Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		setBottomBar();
	}

	/**
	 * Highlights the home tab and wires the other tabs; each tab finishes this activity after
	 * starting its target.
	 */
	private void setBottomBar() {
		home_img.setImageResource(R.drawable.home_blue);
		home_txt.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		myself.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (status != 1) {
					Intent i = new Intent(HomeActivity.this,
							MyselfActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				} else {
					Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Messages need authority C000007 and open with type 0.
		information.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (status != 1) {
					if (InformationUtil.hasAuthority(HomeActivity.this,
							"C000007")) {
						Intent i = new Intent(HomeActivity.this,
								MyMessageActivity.class);
						i.putExtra("type", 0);
						startActivity(i);
						overridePendingTransition(R.anim.fade, R.anim.hold);
						finish();
					} else {
						Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Orders need authority C000008 and open with type 0.
		bill.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (status != 1) {
					if (InformationUtil.hasAuthority(HomeActivity.this,
							"C000008")) {
						Intent i = new Intent(HomeActivity.this,
								MyOrderActivity.class);
						i.putExtra("type", 0);
						startActivity(i);
						overridePendingTransition(R.anim.fade, R.anim.hold);
						finish();
					} else {
						Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(HomeActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Main-thread handler used by the banner ticker, the worker threads below and the HttpUtil
	 * calls that receive it; a field written on a thread is read here only after that thread posts
	 * its code.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ALERADYHASADDRINFO:
				// community was parsed from tmpcomm in onResume just before this message was
				// posted.
				cellName.setText(community.community.commName);
				detail.setVisibility(View.VISIBLE);
				break;
			// Community query succeeded: closes the progress dialog opened by queryAddrs, then
			// stores the community under both community and tmpcomm along with the chosen address,
			// so the next onResume finds tmpcomm and skips the network.
			case 10013: {
				// 小区信息查询成功
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				cellName.setText(community.community.commName);
				detail.setVisibility(View.VISIBLE);
				Gson gson = new Gson();
				Data[] datas = {
						new Data("community", gson.toJson(community)),
						new Data("addrinfo", gson.toJson(addrinfo)),
						new Data("tmpcomm", gson.toJson(community)) };
				InformationUtil.setCommonStorageData(HomeActivity.this, datas);
				break;
			}
			case MSG_WHAT_QUERY_WEATHER_SUCCESS:
				// Only the first day in w.weather_data is shown.
				temperature.setText(w.weather_data[0].temperature);
				weather.setText(w.weather_data[0].weather);
				break;
			// Picks the address whose houseCode matches the customer's: with houseCode H2 and
			// addresses H1, H2, the second becomes addrinfo. The whole list is cached either way,
			// and with no match the progress dialog is closed and no community is fetched.
			case 10018: {
				// 地址列表查询成功
				boolean find = false;
				for (int i = 0; i < addrinfos.size(); i++) {
					AddrInfo tmp = addrinfos.get(i);
					if (StringUtils.equals(houseCode, tmp.houseCode)) {
						find = true;
						addrinfo = tmp;
						break;
					}
				}
				Gson g = new Gson();
				Data[] d = { new Data("addrinfos", g.toJson(addrinfos)) };
				InformationUtil.setCommonStorageData(HomeActivity.this, d);

				// When a match is found, the progress dialog stays open until queryCommunity posts
				// 10013, 10001 or 10002.
				if (find) {
					queryCommunity();
				} else {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				}
				break;
			}
			// Avatar file is ready: records headFile as imagefile in this user's storage record,
			// which lets getUserHeadImg skip the download next time, then shows the file.
			case MSG_GETHEAD: {
				Log.d(TAG, "MSG_GETHEAD");
				String user = InformationUtil.getStorageInfo(HomeActivity.this,
						"user");
				try {
					JSONObject json = new JSONObject(user);
					// Throws when the user record has no entry for id; the error is printed and
					// the avatar is left as it was.
					JSONObject info = json.getJSONObject(id);
					info.put("imagefile", headFile);
					json.put(id, info);
					InformationUtil.setStorageInfo(HomeActivity.this,
							"user", json.toString());
					head.setImageBitmap(BitmapFactory
							.decodeFile(internalStorage + "/head/" + id
									+ ".png"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			// 10100 shows the shared progress dialog and the codes below hide it; this file's
			// threads send 10001, 10002 and 10019.
			case 10100: {
				if (pd != null && !pd.isShowing())
					pd.show();
				break;
			}
			case 10001:
			case 10002:
			case 10019:
			case 10101: {
				if (pd != null && pd.isShowing())
					pd.dismiss();
				break;
			}
			// Banner tick. If the page has not moved since the last tick it moves on one page, and
			// from the last page (index size minus 1, so 4 here) it sets the adapter again, which
			// returns the pager to page 0. If the user swiped, this tick only records the new
			// page: with oldIndex 1 and the user on 3, oldIndex becomes 3 and the next tick moves
			// to 4.
			case 0:
				int currentItem = adv.getCurrentItem();
				if (currentItem == oldIndex) {
					if (currentItem == (listViews.size() - 1)) {
						adv.setAdapter(adv_adapter);
						oldIndex = 0;
					} else {
						adv.setCurrentItem(currentItem + 1);
						oldIndex++;
					}
				} else {
					oldIndex = currentItem;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// A back press within 2000 ms of the previous toast kills the process: presses at 10.0 s
		// and 11.5 s exit, while a second press at 12.5 s only shows the toast again. Other keys
		// go to the superclass.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Serves the fixed banner view list through the View-based PagerAdapter overloads; the views
	 * are added and removed but never recreated.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		/**
		 * Inserts the page at child index 0 and returns the view itself as the page key, which is
		 * why isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(mListViews.get(arg1), 0);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		/**
		 * No adapter state is saved, so restoreState has nothing to read.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads id, name and headFile from storage on every return to the screen before
		// branching on whether a user id is present.
		getUserInfo();
		tvUserName.setText(userName);
		if (!StringUtils.isEmpty(id)) {
			try {
				// Merges autoLogin into this user's object in the user storage JSON, keyed by id,
				// creating the JSON or the entry when missing so other users' entries are kept.
				if (fromLoginPage) {
					String user = InformationUtil.getStorageInfo(this,
							"user");
					if (StringUtils.isEmpty(user)) {
						JSONObject json = new JSONObject();
						JSONObject info = new JSONObject();
						info.put("autoLogin", autoLogin);
						if (autoLogin == 1) {
							info.put("refreshToken", InformationUtil
									.getCommonStorageData(this,
											"refreshToken"));
						}
						json.put(id, info);
						InformationUtil.setStorageInfo(this,
								"user",
								json.toString());
					} else {
						JSONObject json = new JSONObject(user);
						JSONObject info;
						if (json.has(id)) {
							info = json.getJSONObject(id);
						} else {
							info = new JSONObject();
						}
						info.put("autoLogin", autoLogin);
						if (autoLogin == 1) {
							info.put("refreshToken", InformationUtil
									.getCommonStorageData(this,
											"refreshToken"));
						}
						json.put(id, info);
						InformationUtil.setStorageInfo(this,
								"user",
								json.toString());
					}
					// Records which user id was seen last.
					InformationUtil.setStorageInfo(this,
							"lastUser", id);
				}
				if (InformationUtil.isAdmin(HomeActivity.this)) {
					status = 2;
					statusText.setText("管理");
					statusBtn.setVisibility(View.VISIBLE);
				} 
				// A cached community in tmpcomm skips both the address and the community queries.
				String addr = InformationUtil.getCommonStorageData(this,
						"tmpcomm");
				if (StringUtils.isEmpty(addr)) {
					queryAddrs();
				} else {
					Gson gson = new Gson();
					community = gson.fromJson(addr, CommunityInfo.class);
					handler.sendEmptyMessage(ALERADYHASADDRINFO);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// No stored id means the user is treated as not logged in.
			status = 1;
			statusText.setText("登录");
			statusBtn.setVisibility(View.VISIBLE);
		}
		// Runs in both branches and does nothing when getUserInfo left headFile empty.
		getUserHeadImg();
	}

	@Override
	protected void onDestroy() {
		// The interrupt ends the ticker loop after its current sleep, and dropping queued tick
		// messages stops the handler from paging.
		if (t1 != null) {
			t1.interrupt();
		}
		handler.removeMessages(0);
		super.onDestroy();
	}

	/**
	 * Parses the stored userInfo JSON, preferring nickName over customerName. A missing key or
	 * unreadable text throws and is printed; fields set before the failing key keep their new
	 * values and the rest keep earlier ones.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this,
				"userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			JSONObject customer = json.getJSONObject("customer");
			id = user.getString("userId");
			houseCode = customer.getString("houseCode");
			if (user.has("nickName")) {
				userName = user.getString("nickName");
			} else {
				userName = customer.getString("customerName");
			}
			if (customer.has("headImage")) {
				headFile = customer.getString("headImage");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * First step of the address flow: opens the progress dialog, posts queryAddrInfos for the user
	 * on a worker thread, and hands the parsed list to the handler as 10018.
	 */
	private void queryAddrs() {
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		new Thread() {

			@Override
			public void run() {
				// Called again on this thread so that id is current for the request body.
				getUserInfo();
				JSONObject json = new JSONObject();
				try {
					json.put("userId", id);
					String response = HttpUtil.prePostWithSign(
							HomeActivity.this,
							"/api/platform.proc?", "queryAddrInfos",
							json.toString(), handler, false);
					// An empty response, the string error or a JSON parse failure posts 10001; an
					// errorCode other than 00000000 posts 10002 carrying errorMsg.
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000",
								errCode)) {// 失败
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {// 成功
							JSONArray addrInfos = json1.getJSONArray("addrInfos");
							if(addrInfos!=null&&addrInfos.length()!=0){
								Gson gson = new Gson();  
								Type listType = new TypeToken<List<AddrInfo>>(){}.getType();  
								// addrinfos is replaced before the post, so the handler's 10018
								// case sees the new list.
								addrinfos = gson.fromJson(addrInfos.toString(), listType);  
								handler.sendEmptyMessage(10018);
							}else{
								// 10019 means the user has no addresses. 10001, 10002 and 10019
								// close the progress dialog in this handler's switch.
								handler.sendEmptyMessage(10019);
							}
						}
					} else {// 失败
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();

	}

	/**
	 * Second step, reached only from the 10018 case after addrinfo is chosen; it opens no progress
	 * dialog because the one from queryAddrs is still showing.
	 */
	private void queryCommunity() {
		new Thread() {

			@Override
			public void run() {
				getUserInfo();
				JSONObject json = new JSONObject();
				try {
					json.put("commCode", addrinfo.commCode);
					String response = HttpUtil.prePostWithSign(
							HomeActivity.this,
							"/api/platform.proc?",
							"queryCommunity", json.toString(), handler, false);
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if ((!StringUtils.equals("00000000", errCode))) {
							// 失败，返回
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// The whole response object is mapped to CommunityInfo, so the handler
							// reads the name from its nested community.commName.
							Gson gson = new Gson();
							community = gson.fromJson(json1.toString(),
									CommunityInfo.class);
							handler.sendEmptyMessage(10013);
						}
					} else {// 失败
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}

			}
		}.start();
	}

	/**
	 * Fetches weather, fills w from results[0].weather_data, then posts
	 * MSG_WHAT_QUERY_WEATHER_SUCCESS; an error response returns without posting.
	 */
	private void queryWeather() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String temp = HttpUtil.getWeather();
					if (!temp.equals("error")) {
						JSONObject json = new JSONObject(temp);
						JSONArray weather_data = json.getJSONArray("results")
								.getJSONObject(0)
								.getJSONArray("weather_data");
						Gson gson = new Gson();
						w = new WeatherInfo();
						// The loop bound is the length of WeatherInfo's own array, so the response
						// needs at least that many days, or getJSONObject throws and nothing is
						// posted.
						for (int i = 0; i < w.weather_data.length; i++) {
							w.weather_data[i] = gson.fromJson(weather_data
									.getJSONObject(i).toString(),
									WeatherInfo.WeatherData.class);
						}
					} else {
						return;
					}
					handler.sendEmptyMessage(MSG_WHAT_QUERY_WEATHER_SUCCESS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 200 with result 100 is handled: the chosen community arrives as JSON in the
		// community extra, is shown, and replaces tmpcomm so later resumes use it. Other result
		// codes for 200 are ignored.
		switch (requestCode) {
		case 200:
			switch (resultCode) {
			case 100:
				Gson gson = new Gson();
				community = gson.fromJson(data.getExtras().getString(
						"community"), CommunityInfo.class);
				cellName.setText(community.community.commName);
				detail.setVisibility(View.VISIBLE);
				Data[] datas = { 
						new Data("tmpcomm", gson.toJson(community)) };
				InformationUtil.setCommonStorageData(this, datas);
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 用于设置ViewPager切换速度的Scroller
	private FixedSpeedScroller mScroller = null;

	/**
	 * Replaces ViewPager's private mScroller field with a FixedSpeedScroller of the given duration
	 * in ms; any reflection failure is printed and the pager keeps its default scroller.
	 */
	private void controlViewPagerSpeed(int time) {
		try {
			Field mField;
			mField = ViewPager.class.getDeclaredField("mScroller");

			mField.setAccessible(true);
			mScroller = new FixedSpeedScroller(HomeActivity.this,
					new AccelerateInterpolator());
			mScroller.setmDuration(time);
			mField.set(adv, mScroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An instance constant, so it can serve as a case label in the handler.
	 */
	private final int MSG_GETHEAD = 31001;
	/**
	 * Avatar name taken from userInfo; compared with the stored imagefile to decide whether a
	 * download is needed.
	 */
	private String headFile;
	private final String TAG = HomeActivity.class.getSimpleName();

	/**
	 * Downloads when the stored imagefile differs from headFile or the local PNG is missing, and
	 * otherwise posts MSG_GETHEAD to reload the existing file. If the user record has no entry for
	 * id, the JSON error is printed and nothing happens.
	 */
	private void getUserHeadImg() {
		if (!StringUtils.isEmpty(headFile)) {
			String oldFile = "";
			String user = InformationUtil.getStorageInfo(this,
					"user");
			try {
				JSONObject json = new JSONObject(user);
				JSONObject info = json.getJSONObject(id);
				if (info.has("imagefile")) {
					oldFile = info.getString("imagefile");
				}
				if (StringUtils.equals(headFile, oldFile)) {
					File f = new File(internalStorage + "/head/", id + ".png");
					if (!f.exists()) {
						downloadHead();
					} else {
						handler.sendEmptyMessage(MSG_GETHEAD);
					}
				} else {
					downloadHead();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the avatar for id on a worker thread, rewrites the id PNG in the head folder, frees
	 * the bitmap and posts MSG_GETHEAD; a null bitmap posts nothing, and any exception posts
	 * 10001.
	 */
	private void downloadHead() {
		new Thread() {
			@Override
			public void run() {
				try {
					String url;
					url = "/file/download?attachType=A&idKey="
							+ id;
					Bitmap bitmap = HttpUtil.loadImageFromUrl(url, handler,
							true);
					if (bitmap != null) {
						// Creates the head folder on first use.
						File dir = new File(internalStorage + "/head/");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						File f = new File(internalStorage + "/head/", id
								+ ".png");
						if (f.exists()) {
							f.delete();
						}
						FileOutputStream out = new FileOutputStream(f);
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.flush();
						out.close();
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
						handler.sendEmptyMessage(MSG_GETHEAD);
					}

				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				} catch (FileNotFoundException e) {
					handler.sendEmptyMessage(10001);
				} catch (IOException e) {
					handler.sendEmptyMessage(10001);
				} catch (Exception e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	private void queryUserInfoDict() {
		// Clears the application flag before fetching, then waits 1000 ms on the main handler and
		// starts a thread that requests the dictionary lists and stores each name in dict_list
		// under its own key.
		SdyApplication.getInstance().setNeedRefreshDict(false);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new Thread() {
					@Override
					public void run() {
						final String[] dict_list = { "sex", "interestGrp",
								"employInfo", "cityName", "stateName",
								"expOutStatus", "expInStatus",
								"workOrderStatus", "woType", "serviceType",
								"merchantClass" };
						JSONObject json = new JSONObject();
						try {
							json.put(
									"dicts",
									"sex,interestGrp,employInfo,cityName,stateName,expOutStatus,expInStatus,workOrderStatus,woType,serviceType,merchantClass,takeReadilyStatus");
							String response = HttpUtil.prePostWithSign(
									HomeActivity.this,
									"/api/platform.proc?",
									"dictItemLists", json.toString(), handler,
									false);
							if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
								JSONObject json1 = new JSONObject(response);
								String errCode = json1.getString("errorCode");
								if (StringUtils.equals("00000000",
										errCode)) {
									JSONObject dictMap = json1
											.getJSONObject("dictMap");
									// All entries are gathered first and saved in one call, so a
									// list missing from dictMap makes getJSONArray throw and none
									// are saved.
									Data[] datas = new Data[dict_list.length];
									for (int i = 0; i < dict_list.length; i++) {
										JSONArray item = dictMap
												.getJSONArray(dict_list[i]);
										if (item == null) {
											datas[i] = new Data(dict_list[i],
													"empty");
										} else {
											datas[i] = new Data(dict_list[i],
													item.toString());
										}
									}
									InformationUtil.setCommonStorageData(
											HomeActivity.this, datas);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}.start();

			}
		}, 1000);
	}
}
