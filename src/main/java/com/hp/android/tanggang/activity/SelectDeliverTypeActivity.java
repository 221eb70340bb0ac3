/*
 * Offers two fixed delivery options as a checkable list and returns the code of the chosen one
 * with result code 200. Rows toggle independently, so both can be checked at once.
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
import com.hp.android.tanggang.adapter.HobbyAdapter;

public class SelectDeliverTypeActivity extends BaseActivity{
	private HobbyAdapter adapter;
	private String[] text_list = {"上门派件", "客户自取"};
	/**
	 * Parallel to text_list and id_list: index 0 maps to "A", index 1 to "B".
	 */
	private boolean[] state_list = {false, false};
	private String[] id_list = {"A", "B"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_deliver_type);
		initUI();
	}
	private void initUI() {
		ImageView confirm=(ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				boolean selected = false;
				int idx = -1;
				// No break, so the last checked row wins: with both rows checked idx ends at 1 and
				// "B" is returned.
				for(int i=0; i<state_list.length; i++){
					if(state_list[i]){
						selected = true;
						idx = i;
					}
				}
				if(!selected){
					Toast.makeText(SelectDeliverTypeActivity.this, "请至少选择一种签收方式", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent();
					intent.putExtra("type", id_list[idx]);
					SelectDeliverTypeActivity.this.setResult(200,intent);
					SelectDeliverTypeActivity.this.finish();
				}
			}
		});
		ImageView back=(ImageView)findViewById(R.id.back_arrow);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			
			public void onClick(View arg0) {
				// Closes without calling setResult, so the caller receives the platform's default
				// cancelled result.
				SelectDeliverTypeActivity.this.finish();
			}});				
		ListView listview=(ListView)findViewById(R.id.listView1);
		adapter = new HobbyAdapter(this);
		adapter.setTextDataSource(text_list);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3) {				
				// Toggles only the clicked row; the other row keeps its state.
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
