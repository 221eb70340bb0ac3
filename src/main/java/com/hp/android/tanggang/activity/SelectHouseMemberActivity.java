/*
 * Shows the household members passed in by the caller and returns the index of the first checked
 * one. The members arrive as a JSON array string in the "houseMember" extra; the adapter reads the
 * rows from that array and one flag per member from state_list.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.HouseMemberAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectHouseMemberActivity extends BaseActivity{
	private HouseMemberAdapter adapter;
	private ListView listview;
	private boolean[] state_list = {true, false, false, false};
	private JSONArray items;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_member);
		// Requires the launching intent to carry extras; the string must parse as a JSON array.
		String tmp = getIntent().getExtras().getString("houseMember");
		try {
			items = new JSONArray(tmp);
			// Replaces the four-entry initial array with one unchecked flag per member; if parsing
			// fails, items stays null and the initial array is kept.
			state_list = new boolean[items.length()];
			for(int i =0; i<items.length(); i++){
				state_list[i] = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		initUI();
	}
	private void initUI() {
		ImageView confirm=(ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				boolean selected = false;
				int selectIdx = -1;
				// Rows toggle independently, but only the first checked one counts: with rows 1
				// and 3 checked, selectIdx is 1.
				for(int i=0; i<state_list.length; i++){
					if(state_list[i]){
						selected = true;
						selectIdx = i;
						break;
					}
				}
				if(!selected){
					Toast.makeText(SelectHouseMemberActivity.this, "请选择一个户成员", Toast.LENGTH_SHORT).show();
				}else{
					Intent i = new Intent();
					// The index is a position in the JSON array the caller passed in, returned
					// with result code 100.
					i.putExtra("selectIdx", selectIdx);
					SelectHouseMemberActivity.this.setResult(100, i);
					SelectHouseMemberActivity.this.finish();
				}
			}
		});
		ImageView back=(ImageView)findViewById(R.id.back_arrow);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			
			public void onClick(View arg0) {
				SelectHouseMemberActivity.this.finish();
			}});				
		listview=(ListView)findViewById(R.id.listView1);
		adapter = new HouseMemberAdapter(this);
		adapter.setTextDataSource(items);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3) {
				listview.requestFocus();
				for(int i=0; i<state_list.length; i++){
					if(idx==i){
						state_list[i] = !state_list[i];
					}
				}
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
