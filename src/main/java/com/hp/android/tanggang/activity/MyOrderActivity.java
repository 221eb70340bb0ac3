/*
 * Lists bill categories and opens a query screen for the tapped row. Rows 0 to 4 open
 * BillQueryActivity with a one-letter type code, and row 5 opens LaundryBillQueryActivity. Like
 * the message screen, it runs either as a bottom-bar tab (type 0) with links to home, messages and
 * profile, or as a pushed screen with a back arrow. The message tab opens only when
 * InformationUtil.hasAuthority accepts MyMessageActivity.scope.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.adapter.MyOrderAdapter;
import com.hp.android.tanggang.util.InformationUtil;

/**
 * 账单列表
 */
public class MyOrderActivity extends Activity {

	/**
	 * Permission code that MyMessageActivity checks before its bill tab opens this screen.
	 */
	public static final String scope = "C000008";

	private RelativeLayout home;
	private RelativeLayout information;
	private RelativeLayout myself;

	private ImageView mybill_img;
	private TextView mybill_txt;

	private long exitTime = 0;
	/**
	 * Read from the required int "type" extra; 0 selects tab mode.
	 */
	private int type = 0;
	/**
	 * Code sent as the "type" extra for each row, indexed by list position.
	 */
	private String[] type_list = new String[] { "C", "G", "B", "J", "H", "X" };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder);
		SdyApplication.getInstance().addTmpActivity(this);
		type = this.getIntent().getExtras().getInt("type");
		initUI();
	}

	private void initUI() {
		home = (RelativeLayout) findViewById(R.id.home_field);
		myself = (RelativeLayout) findViewById(R.id.myself_field);
		information = (RelativeLayout) findViewById(R.id.information_field);
		mybill_img = (ImageView) findViewById(R.id.bill_img);
		mybill_txt = (TextView) findViewById(R.id.bill_text);
		View bottom = findViewById(R.id.bottom);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView listview = (ListView) findViewById(R.id.listView1);
		MyOrderAdapter adapter = new MyOrderAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Row 5 opens the laundry query with no extra; the other rows pass
				// type_list[position], so row 1, for example, sends "G".
				if (position == 5) {
					Intent i = new Intent(MyOrderActivity.this, LaundryBillQueryActivity.class);
					MyOrderActivity.this.startActivity(i);
				} else {
					Intent i = new Intent(MyOrderActivity.this, BillQueryActivity.class);
					i.putExtra("type", type_list[position]);
					MyOrderActivity.this.startActivity(i);
				}
			}
		});

		// In tab mode the bar is highlighted on the bill item and the back arrow is hidden;
		// otherwise the bar is hidden and the arrow kept.
		if (type != 0) {
			bottom.setVisibility(View.GONE);
		} else {
			backArrow.setVisibility(View.GONE);
			setBottomBar();
		}
	}

	private void setBottomBar() {
		mybill_img.setImageResource(R.drawable.bill_blue);
		mybill_txt.setTextColor(this.getResources().getColor(R.color.bottom_text_blue));
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyOrderActivity.this, HomeActivity.class);
				MyOrderActivity.this.startActivity(i);
				MyOrderActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				MyOrderActivity.this.finish();
			}
		});
		// Each tab switch starts the target screen with the fade animation and finishes this one;
		// without the permission, only a toast is shown.
		information.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InformationUtil.hasAuthority(MyOrderActivity.this, MyMessageActivity.scope)) {
					Intent i = new Intent(MyOrderActivity.this, MyMessageActivity.class);
					i.putExtra("type", 0);
					MyOrderActivity.this.startActivity(i);
					MyOrderActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
					MyOrderActivity.this.finish();
				} else {
					Toast.makeText(MyOrderActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		myself.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyOrderActivity.this, MyselfActivity.class);
				MyOrderActivity.this.startActivity(i);
				MyOrderActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				MyOrderActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In tab mode, two back presses within 2000 ms kill the process; a pushed screen
			// simply finishes.
			if (type == 0) {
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
