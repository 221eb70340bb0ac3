/*
 * Shows the administrator home screen. It reads the stored community record to label the screen,
 * turns the stored list of scope codes into up to four function tiles, and opens the matching
 * admin screen when a tile is tapped. initUI first fills adminScope with slot numbers, then lays
 * them into tiles in that order. Tile position follows the order of codes in storage, while each
 * tile's tag keeps the slot number that picks its icon, text and target screen. A double back
 * press ends the process, and a returned community choice replaces the shown name and is saved.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.CommunityInfo;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class AdminActivity extends Activity {

    private TextView cell_name;
    private FrameLayout picField;
    private CommunityInfo community;

    // 定义当前时间与上一次点击时间的值，以判断两次之间时间间隔值
    private long exitTime = 0;

    /**
     * icons and texts are indexed by the same slot number 0 to 3 that initUI stores in adminScope
     * and the click listener reads back from the tag, so both arrays must keep four entries in
     * matching order.
     */
    private int[] icons = new int[] { R.drawable.admin_icon1, R.drawable.mainicon7, R.drawable.admin_icon3, R.drawable.mainicon7 };
    private int[] texts = new int[] { R.string.admin_text1, R.string.admin_text2, R.string.admin_text3, R.string.admin_text9 };

    /**
     * Slot numbers in display order, filled by initUI from the stored scope list and read once to
     * place the tiles.
     */
    private ArrayList<Integer> adminScope = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 打开界面
        setContentView(R.layout.activity_admin);
        // 获得社区信息
        String addr = InformationUtil.getCommonStorageData(this, "community");
        Gson gson = new Gson();
        // community is parsed here and read by initUI for the cell name, so it must be set before
        // initUI runs.
        community = gson.fromJson(addr, CommunityInfo.class);
        // 初始化界面
        adminScope.clear();
        initUI();
    }

    // 初始化界面
    private void initUI() {
        RelativeLayout icon1_field = (RelativeLayout) findViewById(R.id.icon1_field);
        RelativeLayout icon2_field = (RelativeLayout) findViewById(R.id.icon2_field);
        RelativeLayout icon3_field = (RelativeLayout) findViewById(R.id.icon3_field);
        RelativeLayout icon4_field = (RelativeLayout) findViewById(R.id.icon4_field);
        picField = (FrameLayout) findViewById(R.id.pic_field);

        ImageView icon1 = (ImageView) findViewById(R.id.icon1_img);
        ImageView icon2 = (ImageView) findViewById(R.id.icon2_img);
        ImageView icon3 = (ImageView) findViewById(R.id.icon3_img);
        ImageView icon4 = (ImageView) findViewById(R.id.icon4_img);

        TextView text1 = (TextView) findViewById(R.id.icon1_text);
        TextView text2 = (TextView) findViewById(R.id.icon2_text);
        TextView text3 = (TextView) findViewById(R.id.icon3_text);
        TextView text4 = (TextView) findViewById(R.id.icon4_text);
        try {
            Log.d("test", InformationUtil.getCommonStorageData(this, "scope"));
            // The stored scope value is parsed as a JSON array of strings; if it fails to parse,
            // the catch leaves adminScope as filled so far, so fewer tiles or none appear.
            JSONArray scopes = new JSONArray(InformationUtil.getCommonStorageData(this, "scope"));
            for (int i = 0; i < scopes.length(); i++) {
                String s = scopes.getString(i);
                // Each recognised code appends one slot number; any other code is skipped.
                if (StringUtils.equals(s, "C000011")) {
                    adminScope.add(0);
                } else if (StringUtils.equals(s, "C000004")) {
                    adminScope.add(1);
                } else if (StringUtils.equals(s, "C000012") || StringUtils.equals(s, "C000013")) {
                    if (!adminScope.contains(2)) {
                        adminScope.add(2);
                    }
                } else if (StringUtils.equals(s, "C000020")) {
                    adminScope.add(3);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // k counts tiles placed and always equals i, so the first entry fills tile one, the second
        // tile two, and entries past the fourth are not shown. Example: scope [C000020, C000004]
        // gives adminScope [3, 1], so tile one shows slot 3 and tile two slot 1.
        int k = 0;
        for (int i=0;i<adminScope.size();i++) {
            int tag = adminScope.get(i);
            if (k == 0) {
                icon1_field.setVisibility(View.VISIBLE);
                icon1.setImageResource(icons[tag]);
                text1.setText(texts[tag]);
                icon1.setTag(tag);              // 绑定标志信息
                icon1.setOnClickListener(listener);
            } else if (k == 1) {
                icon2_field.setVisibility(View.VISIBLE);
                icon2.setImageResource(icons[tag]);
                text2.setText(texts[tag]);
                icon2.setTag(tag);              // 绑定标志信息
                icon2.setOnClickListener(listener);
            } else if (k == 2) {
                icon3_field.setVisibility(View.VISIBLE);
                icon3.setImageResource(icons[tag]);
                text3.setText(texts[tag]);
                icon3.setTag(tag);              // 绑定标志信息
                icon3.setOnClickListener(listener);
            } else if (k == 3) {
                icon4_field.setVisibility(View.VISIBLE);
                icon4.setImageResource(icons[tag]);
                text4.setText(texts[tag]);
                icon4.setTag(tag);              // 绑定标志信息
                icon4.setOnClickListener(listener);
            }
            k++;
        }
        
        RelativeLayout userField = (RelativeLayout) findViewById(R.id.user_field);
        // Tapping the user area opens HomeActivity and finishes this one, so going back from there
        // does not return here.
        userField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AdminActivity.this, HomeActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade, R.anim.hold);
                finish();
            }
        });
        
        // 内容初始化
        cell_name = (TextView) findViewById(R.id.cell_name);
        cell_name.setText(community.community.commName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the background drawable of the picture area on destroy so the view no longer holds
        // it.
        picField.setBackgroundDrawable(null);
    }

    // 响应返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // exitTime starts at 0, so the first back press always shows the toast. Example: a
            // press at 10,000 ms records exitTime; a second at 11,500 ms is only 1,500 ms later,
            // so the process is killed; one at 12,500 ms would show the toast again and restart
            // the window.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Back is consumed in both branches, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One listener shared by all tiles; it reads the slot number set as the tag in initUI and
     * opens the admin screen for that slot, each with the same fade transition.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            if (tag == 2) {
                Intent i = new Intent(AdminActivity.this, AdminMyStoreActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            } else if (tag == 0) {
                Intent i = new Intent(AdminActivity.this, AdminInExpressActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            } else if (tag == 1) {
                Intent i = new Intent(AdminActivity.this, AdminRepairActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            } else if (tag == 3) {
                Intent i = new Intent(AdminActivity.this, AdminPropertyPictureActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 200 with result 100 is acted on; code 200 with any other result is
        // ignored without calling super. The new community arrives as JSON in the community extra,
        // updates the shown name, and is stored under the tmpcomm key, while onCreate reads the
        // community key.
        if (200 == requestCode) {
            if (100 == resultCode) {
                Gson gson = new Gson();
                community = gson.fromJson(data.getExtras().getString("community"), CommunityInfo.class);
                cell_name.setText(community.community.commName);
                Data[] datas = { new Data("tmpcomm", gson.toJson(community)) };
                InformationUtil.setCommonStorageData(AdminActivity.this, datas);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
