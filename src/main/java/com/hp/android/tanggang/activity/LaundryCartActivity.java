/*
 * Shows a laundry cart restored from local storage, lets the user change quantities, choose
 * between two service options, pick a pickup date, time slot and address, and then posts a laundry
 * order. Cart state is held twice: the cart map keyed by goods code, which is persisted as JSON
 * and sent with the order, and goodsList, separate copies that the list adapter indexes by
 * position, so every quantity change updates both. onResume fills the list and starts a background
 * discount-tier query. Background threads report through the handler, which recomputes prices on
 * the main thread. The confirm button checks the address, and for the second option the date and
 * time, before genOrder posts the order; on success the stored cart is cleared and the bill screen
 * opens.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.CommunityInfo;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.Discount;
import com.hp.android.tanggang.common.Goods;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.dialog.InputDialog;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.CalendarPickerView.SelectionMode;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are shared between view listeners, two kinds of worker thread and the handler, so
 * most of them are form or pricing state rather than plain view references.
 */
public class LaundryCartActivity extends BaseActivity {

	private TextView empty;
	private ListView listview;
	private LaundryCartAdapter adapter;
	/**
	 * Keyed by goodsCode. It is the source for saveCart and for the order's goods list. onResume
	 * replaces the whole map with the object Gson returns.
	 */
	private HashMap<String, Goods> cart = new HashMap<String, Goods>();
	/**
	 * Holds copies of the cart's values in map iteration order, and adapter positions index into
	 * it. These objects are separate from the cart's own, so a count change must be applied to
	 * both.
	 */
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	/**
	 * The scan in calcProductAmountAndPrice reads these tiers as sorted by ascending startCount.
	 * queryCouponInfo replaces the whole list from the server response.
	 */
	private ArrayList<Discount> discountArray = new ArrayList<Discount>();

	private RelativeLayout option1;
	private ImageView option1_img;
	private RelativeLayout option2;
	private ImageView option2_img;
	/**
	 * True selects the first option: the time field is hidden, date and time are not required on
	 * confirm, and serviceTime is left out of the order.
	 */
	private boolean option;
	private TextView couponText;

	private ImageView calendar;
	private EditText dateEdit;
	private EditText timeEdit;
	/**
	 * Holds the three default slots. generateTimeRange replaces it with a subset before each time
	 * dialog, and the dialog's index is read against whichever array is current.
	 */
	private String[] timeRange = new String[] { "07:00-08:00", "12:00-13:00",
			"17:00-19:00" };

	private TextView addressText;
	private RelativeLayout confirmBtn;
	private RelativeLayout timeField;
	private RelativeLayout addressField;
	private TextView price1;
	private TextView price2;
	/**
	 * 0 means below the first tier, 1 means a tier is reached and a higher one exists, and 2 means
	 * the last tier is reached. It is only set while hasDiscount is true.
	 */
	private int discountStatus;
	/**
	 * Stays false until the handler receives the tier list from queryCouponInfo, so prices are
	 * shown undiscounted until then.
	 */
	private boolean hasDiscount;
	/**
	 * The price multiplier of the tier reached, so 0.8 means paying 80%. genOrder uses it to work
	 * out each line's offAmt.
	 */
	private double discount;

	private Date selectDay;
	private CalendarPickerView dialogView;
	private AlertDialog theDialog;
	private Calendar nextMonth;
	private Calendar today;

	private CommunityInfo community;
	/**
	 * Request code used for the address picker and matched in onActivityResult.
	 */
	private static int SELECTADDRESS = 300;
	private List<AddrInfo> addrinfos = new ArrayList<AddrInfo>();
	private AddrInfo selectedAddr;
	private Order order;

	private int totalCnt = 0;
	private double totalPrice = 0;
	private double discountPrice = 0;

	private String address;
	private String id;

	/**
	 * These three flags gate the confirm button. Choosing a new date resets isTimeSet.
	 */
	private boolean isDateSet = false;
	private boolean isTimeSet = false;
	private boolean isAddressSet = false;

	private InputDialog dialog;
	/**
	 * Position of the item whose count dialog is open. The dialog's dismiss listener reads it back
	 * after the tap handler has returned.
	 */
	private int currentIdx;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laundry_cart);
		SdyApplication.getInstance().addTmpActivity(this);
		// queryCouponInfo later reads community.community.commCode from this parsed object, so it
		// must be present before onResume runs.
		String tmp = InformationUtil
				.getCommonStorageData(this, "tmpcomm");
		Gson gson = new Gson();
		community = gson.fromJson(tmp, CommunityInfo.class);

		// Read here for the initial state. onActivityResult reads the list again before indexing
		// it.
		tmp = InformationUtil.getCommonStorageData(this, "addrinfos");
		java.lang.reflect.Type listType = new TypeToken<List<AddrInfo>>() {
		}.getType();
		addrinfos = gson.fromJson(tmp, listType);

		initUI();
	}

	private void initUI() {

		empty = (TextView) findViewById(R.id.empty);
		listview = (ListView) findViewById(R.id.listView1);

		option1 = (RelativeLayout) findViewById(R.id.option1);
		option1_img = (ImageView) findViewById(R.id.opt1_img);
		option2 = (RelativeLayout) findViewById(R.id.option2);
		option2_img = (ImageView) findViewById(R.id.opt2_img);
		couponText = (TextView) findViewById(R.id.coupon_text);

		dateEdit = (EditText) findViewById(R.id.date_edittext);
		calendar = (ImageView) findViewById(R.id.imageView1);
		timeEdit = (EditText) findViewById(R.id.time_edittext);

		timeField = (RelativeLayout) findViewById(R.id.time_field);

		addressText = (TextView) findViewById(R.id.address);
		addressField = (RelativeLayout) findViewById(R.id.address_field);
		price1 = (TextView) findViewById(R.id.price1);
		price2 = (TextView) findViewById(R.id.price2);

		confirmBtn = (RelativeLayout) findViewById(R.id.confirm_btn);

		empty.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						LaundryCartActivity.this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle("提醒");
				builder.setMessage("确定要清空洗衣篮?");

				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Persisting the emptied map means the next screen to load the
								// stored cart finds no items.
								cart.clear();
								saveCart();
								finish();
							}

						});

				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				builder.show();
			}
		});

		// Leaving through the arrow persists quantity edits, the same way the back key does in
		// onKeyDown.
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCart();
				finish();
			}
		});

		// Starts on the first option, so the time field is hidden until the second option is
		// chosen.
		setOption(true);

		option1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOption(true);
			}
		});

		option2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOption(false);
			}
		});

		// Computed once here, so the calendar's last selectable day is one month from when the
		// screen was built, not from when the calendar is opened.
		nextMonth = Calendar.getInstance();
		nextMonth.add(Calendar.MONTH, 1);

		isDateSet = false;
		calendar.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				dialogView = (CalendarPickerView) getLayoutInflater().inflate(
						R.layout.dialog, null, false);
				// The first selectable day is recomputed on each tap. For example, at 20:00
				// startFromToday is false, so the range starts tomorrow.
				today = Calendar.getInstance();
				if (!startFromToday()) {
					today.add(Calendar.DAY_OF_MONTH, 1);
				}

				dialogView
						.init(today.getTime(), nextMonth.getTime())
						.inMode(SelectionMode.SINGLE)
						.withSelectedDate(today.getTime());

				theDialog = new AlertDialog.Builder(LaundryCartActivity.this)
						.setTitle("请选择上门收件日期")
						.setView(dialogView)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// A new date invalidates the chosen slot, because the
										// slots offered depend on the date. The time field is
										// cleared and must be picked again.
										isDateSet = true;
										isTimeSet = false;
										timeEdit.setText("");

										selectDay = dialogView
												.getSelectedDate();
										dateEdit.setText(new SimpleDateFormat(
												"yyyy-MM-dd")
												.format(selectDay));
										dialog.dismiss();
									}
								})
						.setNeutralButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();

				theDialog
						.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog) {
								// The picker's dimensions are adjusted only once the dialog is
								// showing.
								dialogView.fixDialogDimens();
							}
						});

				theDialog.show();
			}
		});

		isTimeSet = false;
		timeEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// generateTimeRange reads selectDay, which is only assigned when a date is
				// confirmed, so the time dialog is blocked until then.
				if (!isDateSet) {
					Toast.makeText(LaundryCartActivity.this, "请先选择日期",
							Toast.LENGTH_SHORT).show();
				} else {
					generateTimeRange();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(LaundryCartActivity.this,
									R.style.AlertDialogCustom));
					builder.setTitle("请选择时间");
					builder.setItems(timeRange,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Only a real item index is accepted. The text and flag change
									// only when a slot is actually chosen.
									if (which != -1) {
										timeEdit.setText(timeRange[which]);
										isTimeSet = true;
									}
								}
							});
					builder.show();
				}
			}
		});

		isAddressSet = false;
		addressField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Persists the current quantities before opening the address picker, so the stored
				// cart matches what the screen shows while the user is away.
				saveCart();

				Intent i = new Intent(LaundryCartActivity.this,
						SelectReceiveAddressActivity.class);
				i.putExtra("fromShoppingOrTakeaway", false);
				startActivityForResult(i, SELECTADDRESS);
			}
		});

		// price1 shows the struck-through original total and appears only when a discount tier
		// applies.
		price1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		price1.setVisibility(View.INVISIBLE);

		adapter = new LaundryCartAdapter(this);
		listview.setAdapter(adapter);

		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation order: address first, then date and then time only for the second
				// option. The first failing check shows its toast and stops.
				if (!isAddressSet) {
					Toast.makeText(LaundryCartActivity.this, "请先选择地址",
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (!option) {
					if (!isDateSet) {
						Toast.makeText(LaundryCartActivity.this, "请选择上门取件日期",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (!isTimeSet) {
						Toast.makeText(LaundryCartActivity.this, "请选择上门取件时间",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// The address text comes from the label filled by setAddress. genOrder sends it as
				// addrDesc.
				address = addressText.getText().toString();
				genOrder();
			}
		});

	}

	/**
	 * Returns true before 19:00. Once the last slot (17:00-19:00) is over, today is no longer
	 * offered, so 18:59 gives true and 19:00 gives false.
	 */
	private boolean startFromToday() {
		Calendar c = Calendar.getInstance();
		int h = c.get(Calendar.HOUR_OF_DAY);

		return h < 19;
	}

	private void generateTimeRange() {
		Calendar c = Calendar.getInstance();
		int h = c.get(Calendar.HOUR_OF_DAY);
		int d = c.get(Calendar.DAY_OF_YEAR);
		int y = c.get(Calendar.YEAR);
		// The same Calendar is reused. Today's hour, day and year must be read before setTime
		// overwrites them with the selected day.
		c.setTime(selectDay);
		int d1 = c.get(Calendar.DAY_OF_YEAR);
		int y1 = c.get(Calendar.YEAR);

		// a later day (also across a year change) offers every time slot
		if (y1 > y || d1 > d) {
			timeRange = new String[3];
			timeRange[0] = "07:00-08:00";
			timeRange[1] = "12:00-13:00";
			timeRange[2] = "17:00-19:00";
		} else {
			// For the same day, only slots that have not started are offered. At 10:30, h is 10,
			// so only the midday and evening slots remain.
			if (h >= 0 && h < 8) {
				timeRange = new String[3];
				timeRange[0] = "07:00-08:00";
				timeRange[1] = "12:00-13:00";
				timeRange[2] = "17:00-19:00";
			} else if (h >= 8 && h < 13) {
				timeRange = new String[2];
				timeRange[0] = "12:00-13:00";
				timeRange[1] = "17:00-19:00";
			} else if (h >= 13 && h < 19) {
				timeRange = new String[1];
				timeRange[0] = "17:00-19:00";
			} else if (h >= 19 && h < 24) {
				timeRange = new String[3];
				timeRange[0] = "07:00-08:00";
				timeRange[1] = "12:00-13:00";
				timeRange[2] = "17:00-19:00";
			}
		}
	}

	/**
	 * Updates the radio images and the time field's visibility together. The confirm handler and
	 * genOrder read the option field.
	 */
	private void setOption(boolean select) {
		option = select;
		if (option) { // option1: no pickup time needed
			option1_img.setImageResource(R.drawable.btn_selected);
			option2_img.setImageResource(R.drawable.btn_unselected);
			timeField.setVisibility(View.GONE);
		} else {
			option1_img.setImageResource(R.drawable.btn_unselected);
			option2_img.setImageResource(R.drawable.btn_selected);
			timeField.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from storage only while the list is empty. On later resumes, for example after
		// the address picker, the in-memory list and counts are kept.
		if (goodsList == null || goodsList.size() == 0) {
			Gson gson = new Gson();
			String tmp = InformationUtil.getCommonStorageData(this,
					"laundry_cart");
			Type listType = new TypeToken<HashMap<String, Goods>>() {
			}.getType();
			cart.clear();

			if (!StringUtils.isEmpty(tmp)) {
				// Gson builds a new map object, so the map cleared above is replaced rather than
				// refilled.
				cart = gson.fromJson(tmp, listType);
			} else {
				cart.clear();
			}

			goodsList.clear();

			Iterator<Entry<String, Goods>> iter = cart.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, Goods> entry = (Entry<String, Goods>) iter.next();
				// The round trip through JSON produces a separate Goods object, so goodsList and
				// cart never share an instance.
				Goods goods = gson.fromJson(
						gson.toJson(cart.get(entry.getKey())), Goods.class);

				goodsList.add(goods);
			}

			// At this point hasDiscount is usually still false, so the plain total is shown until
			// the tier query answers.
			calcProductAmountAndPrice();
			adapter.notifyDataSetChanged();
		}

		// The tier query is started only while no tiers are loaded. An empty server list leaves
		// the array empty, so the query runs again on the next resume.
		if (discountArray == null || discountArray.size() == 0) {
			queryCouponInfo();
		}
	}

	/**
	 * Sums counts and prices, then finds the highest tier reached. With tiers at 3 (0.9) and 5
	 * (0.8) and a count of 4, the scan stops at index 1, giving status 1 with tier 0 applied and
	 * one more item needed for 0.8. A count of 2 stops at index 0 (status 0), and a count of 6
	 * finishes the loop (status 2, last tier).
	 */
	public void calcProductAmountAndPrice() {
		totalCnt = 0;
		totalPrice = 0;
		for (int i = 0; i < goodsList.size(); i++) {
			Goods g = goodsList.get(i);
			totalCnt += g.goodsCnt;
			// goodsCost is a decimal string. Double.parseDouble throws NumberFormatException if it
			// is not numeric.
			totalPrice += g.goodsCnt * Double.parseDouble(g.goodsCost);
		}

		if (hasDiscount) {
			discountStatus = 2;
			int idx = discountArray.size() - 1;
			for (int i = 0; i < discountArray.size(); i++) {
				Discount d = discountArray.get(i);
				if (totalCnt < d.startCount) {
					if (i == 0) {
						discountStatus = 0;
						idx = 0;
						break;
					}
					discountStatus = 1;
					idx = i - 1;
					break;
				}
			}

			Discount d = discountArray.get(idx);
			if (discountStatus == 0) {
				// The rate is shown times ten in the Chinese discount notation, so 0.8 reads as
				// 8.0.
				String hint = "还差" + (d.startCount - totalCnt) + "件可以享受"
						+ d.discont * 10 + "折优惠！";
				price1.setVisibility(View.INVISIBLE);
				price2.setText("总价:￥" + String.format("%.2f", totalPrice));
				couponText.setText(hint);
				// Returning here leaves the discount field unchanged, but genOrder only uses it
				// when discountStatus is not 0.
				return;
			} else {
				// Kept for genOrder, which applies the same rate per line.
				discount = d.discont;
				String hint;
				if (discountStatus == 1) {
					// Status 1 guarantees that idx + 1 is a valid tier, because the scan broke at
					// a later index.
					Discount d1 = discountArray.get(idx + 1);
					hint = "已满" + d.startCount + "件," + "已享受" + d.discont * 10
							+ "折优惠！" + "再加" + (d1.startCount - totalCnt)
							+ "件可以享受" + d1.discont * 10 + "折优惠！";
				} else {
					hint = "已满" + d.startCount + "件," + "已享受" + d.discont * 10
							+ "折优惠！";
				}

				price1.setText("总价:￥" + String.format("%.2f", totalPrice));
				price1.setVisibility(View.VISIBLE);
				// The discounted total is the plain total times the rate, so 100.00 at 0.8 shows
				// 80.00.
				price2.setText("优惠价:￥"
						+ String.format("%.2f", totalPrice * d.discont));

				couponText.setText(hint);
			}
		} else { // 没有洗衣优惠
			price1.setVisibility(View.INVISIBLE);
			price2.setText("总价:￥" + String.format("%.2f", totalPrice));

			couponText.setText("当前没有可用优惠");
		}
	}

	private void queryCouponInfo() {
		new Thread() {
			@Override
			public void run() {
				// Runs on the worker thread. Results come back to the UI only through handler
				// messages.
				discountArray.clear();

				JSONObject json = new JSONObject();
				try {
					json.put("commCode",
							community.community.commCode);

					String response = HttpUtil.prePostWithSign(
							LaundryCartActivity.this, "/api/platform.proc?",
							"xyDiscontList", json.toString(), handler, true);
					// An empty body or the literal "error" is reported the same way as a parse
					// failure.
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
						return;
					}

					JSONObject json1 = new JSONObject(response);
					String errCode = json1.getString("errorCode");
					// Any errorCode other than all zeros is treated as a failure, and the server's
					// errorMsg is passed to the handler for display.
					if (!StringUtils.equals("00000000", errCode)) {
						Message msg = handler.obtainMessage();
						msg.what = 10002;
						msg.obj = json1.getString("errorMsg");
						handler.sendMessage(msg);
						return;
					}

					JSONArray list = json1.getJSONArray("list");
					// An empty tier list tells the handler to turn discounts off and recompute.
					if (list == null || list.length() == 0) {
						handler.sendEmptyMessage(10092);
						return;
					}

					Gson gson = new Gson();
					java.lang.reflect.Type listType = new TypeToken<ArrayList<Discount>>() {
					}.getType();
					// The field is replaced with a new list, then the handler turns discounts on
					// and recomputes prices.
					discountArray = gson.fromJson(list.toString(), listType);

					handler.sendEmptyMessage(10091);
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				} catch (NumberFormatException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	// 生成洗衣订单
	private void genOrder() {
		new Thread() {
			@Override
			public void run() {
				// Reads the user id on this worker thread before building the request. If parsing
				// fails, id keeps its previous value.
				getUserInfo();

				JSONObject json = new JSONObject();
				try {
					json.put("userId", id);
					json.put("orderType", "X");
					// phoneNo is filled with the same user id.
					json.put("phoneNo", id);
					json.put("freight", "0.00");
					json.put("addrDesc", address);
					// Uses the community of the chosen address, not the one loaded in onCreate.
					// The confirm handler has already ensured an address was chosen.
					json.put("commCode", selectedAddr.commCode);

					if (!option) {
						// The date and the slot are joined with a space, date first.
						String st = dateEdit.getEditableText().toString()
								+ " " + timeEdit.getEditableText().toString();
						json.put("serviceTime", st);
					}

					// This local array shadows the goodsList field. The order lines are built from
					// the cart map instead.
					JSONArray goodsList = new JSONArray();
					Iterator<Entry<String, Goods>> iter = cart.entrySet()
							.iterator();
					while (iter.hasNext()) {
						JSONObject listItem = new JSONObject();
						JSONObject tmp = new JSONObject();

						Map.Entry<String, Goods> entry = iter.next();
						Goods goods = cart.get(entry.getKey());
						tmp.put("goodsCode", goods.goodsCode);
						listItem.put("id", tmp);
						listItem.put("merchantCode", goods.merchantCode);
						listItem.put("goodsDesc", goods.goodsDesc);
						listItem.put("goodsCount", String.valueOf(goods.goodsCnt));
						listItem.put("price", goods.goodsCost);
						// Each line's offAmt is unit price × count × (1 − discount), so 25.00 × 2
						// at a rate of 0.8 gives 10.00. Below the first tier it is zero.
						if (hasDiscount && discountStatus != 0) { // 有洗衣优惠
							listItem.put(
									"offAmt",
									String.format("%.2f", Double
											.parseDouble(goods.goodsCost)
											* goods.goodsCnt
											* (1 - discount)));
						} else {
							listItem.put("offAmt", "0.00");
						}
						// The line's totalPrice is always undiscounted. The saving travels only in
						// offAmt.
						listItem.put(
								"totalPrice",
								String.format("%.2f", Double
										.parseDouble(goods.goodsCost)
										* goods.goodsCnt));

						goodsList.put(listItem);
					}
					json.put("orderGoodsList", goodsList);

					String response = HttpUtil.prePostWithSign(
							LaundryCartActivity.this, "/api/platform.proc?",
							"genXiyiOrderInfo", json.toString(), handler,
							true);
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
						return;
					}

					JSONObject json1 = new JSONObject(response);
					String errCode = json1.getString("errorCode");
					if (!StringUtils.equals("00000000", errCode)) {
						Message msg = handler.obtainMessage();
						msg.what = 10002;
						msg.obj = json1.getString("errorMsg");
						handler.sendMessage(msg);
						return;
					}
					// On success, the handler clears the stored cart and opens the bill screen.
					handler.sendEmptyMessage(10056);

				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				} catch (NumberFormatException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Serializes the whole map under laundry_cart, the key onResume reads back.
	 */
	private void saveCart() {
		Gson gson = new Gson();
		String cartTmp = gson.toJson(cart);
		Data[] datas = { new Data("laundry_cart", cartTmp) };
		InformationUtil.setCommonStorageData(this, datas);
	}

	/**
	 * The back key saves and finishes, and returns true so the default back handling does not also
	 * run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveCart();
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Builds the label from community name, tower number and room number. This displayed text is
	 * what genOrder sends as addrDesc.
	 */
	private void setAddress() {
		String addr = selectedAddr.commName + " " + selectedAddr.towerNo + "号"
				+ selectedAddr.houseNo + "室";
		addressText.setText(addr);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (SELECTADDRESS == requestCode) {
			int SELECTED_ONE = 100;
			// Only result code 100 counts as a choice. Any other result leaves the address unset.
			if (SELECTED_ONE == resultCode) {
				Bundle b = data.getExtras();
				int idx = b.getInt("idx");
				// idx indexes the addrinfos list as the picker stored it last, which may have
				// changed while away, so the list is read from storage again.
				addrinfos = new Gson().fromJson(InformationUtil.getCommonStorageData(this,
						"addrinfos"), new TypeToken<List<AddrInfo>>() {
						}.getType());
				selectedAddr = addrinfos.get(idx);
				isAddressSet = true;
				setAddress();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Both the user and customer objects must exist. A missing one throws JSONException, which is
	 * only printed, and id is then not updated.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this,
				"userInfo");
		JSONObject user;
		try {
			JSONObject json = new JSONObject(userinfo);
			user = json.getJSONObject("user");
			json.getJSONObject("customer");

			id = user.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and can
	 * update views for the worker threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10100:
				// Show and dismiss are guarded, so repeated messages neither show pd twice nor
				// dismiss a dialog that is already closed.
				if (null != pd && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101:
				if (null != pd && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case 10001:
				Toast.makeText(LaundryCartActivity.this,
						"网络异常,请稍后重试", Toast.LENGTH_SHORT)
						.show();
				break;
			case 10002:
				Toast.makeText(LaundryCartActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 10092:
				// Both tier outcomes recompute prices, so the hint and totals change as soon as
				// the query ends.
				hasDiscount = false;
				calcProductAmountAndPrice();
				break;
			case 10091:
				hasDiscount = true;
				calcProductAmountAndPrice();
				break;
			case 10056:
				// Storing an empty string makes onResume's isEmpty check treat the stored cart as
				// empty. The in-memory cart and this activity are left as they are.
				Data[] datas = { new Data("laundry_cart", "") };
				InformationUtil.setCommonStorageData(
						LaundryCartActivity.this, datas);

				Toast.makeText(LaundryCartActivity.this, "订单已生成,请尽快支付",
						Toast.LENGTH_SHORT).show();

				Intent i = new Intent(LaundryCartActivity.this,
						LaundryBillActivity.class);
				startActivity(i);
				break;
			case 10089:
				Toast.makeText(LaundryCartActivity.this, "洗衣功能目前不可用,请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Binds goodsList rows. Its click handlers change counts in both the list and the cart, then
	 * recompute prices.
	 */
	public class LaundryCartAdapter extends BaseAdapter {
		private Context mContext;

		public LaundryCartAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Row count follows goodsList, which must be refreshed with notifyDataSetChanged after
			// any change.
			return goodsList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are inflated once per recycled view, and their children are cached in the
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.laundry_cart_item_layout, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.totalPrice = (TextView) convertView
						.findViewById(R.id.total_price);
				holder.add = (ImageView) convertView.findViewById(R.id.increase);
				holder.minus = (ImageView) convertView
						.findViewById(R.id.decrease);
				holder.cnt = (EditText) convertView.findViewById(R.id.editNum);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Goods goods = goodsList.get(position);

			holder.title.setText(goods.goodsName);
			holder.totalPrice.setText("￥"
					+ String.format("%.2f",
							Double.parseDouble(goods.goodsCost) * goods.goodsCnt));

			// Listeners are reassigned on every bind and read the position from the tag at click
			// time, so a recycled row acts on the item it currently shows.
			holder.add.setTag(position);
			holder.add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = (Integer) v.getTag();
					Goods g = goodsList.get(i);
					g.goodsCnt++;
					// The cart holds its own copy, found by goodsCode, so it is incremented
					// separately.
					cart.get(g.goodsCode).goodsCnt++;

					calcProductAmountAndPrice();
					adapter.notifyDataSetChanged();
				}
			});

			holder.minus.setTag(position);
			holder.minus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = (Integer) v.getTag();
					Goods g = goodsList.get(i);

					if (g.goodsCnt > 1) {
						g.goodsCnt--;
						cart.get(g.goodsCode).goodsCnt--;

					} else if (g.goodsCnt == 1) {
						// At a count of 1, minus removes the item. With [A(1), B(2)], removing A
						// shifts B to position 0, and the refresh below rebinds the tags.
						cart.remove(g.goodsCode);
						goodsList.remove(i);
						// Removing the last item saves the empty cart and closes the screen.
						if (cart.size() == 0) {
							saveCart();
							Toast.makeText(LaundryCartActivity.this,
									"洗衣篮已清空,请重新选择衣物",
									Toast.LENGTH_SHORT).show();
							finish();
						}
					}

					calcProductAmountAndPrice();
					adapter.notifyDataSetChanged();
				}
			});

			holder.cnt.setText(String.valueOf(goods.goodsCnt));
			holder.cnt.setTag(position);
			holder.cnt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = (Integer) v.getTag();
					final Goods g = goodsList.get(i);
					// Stored in a field because the dismiss listener runs later and reads it.
					currentIdx = i;

					// Built with 1, 999 and the item's current count.
					dialog = new InputDialog(LaundryCartActivity.this, 1, 999,
							g.goodsCnt);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							int num = LaundryCartActivity.this.dialog.getInputNumber();
							// A value of -1 from the dialog leaves both copies unchanged. Any
							// other value is written to the list item and its cart entry.
							if (num != -1) {
								goodsList.get(currentIdx).goodsCnt = num;
								cart.get(goodsList.get(currentIdx).goodsCode).goodsCnt = num;
								calcProductAmountAndPrice();
								adapter.notifyDataSetChanged();
							}
						}
					});
					dialog.show();
				}
			});
			return convertView;
		}

		/**
		 * Holds a row's child views so rebinding avoids repeated findViewById calls.
		 */
		public final class ViewHolder {
			public TextView title;
			public TextView totalPrice;
			public ImageView add;
			public ImageView minus;
			public EditText cnt;
		}
	}
}
