/*
 * Shows tracking entries in a list: it parses the "detail" extra as a JSON array, hands it to
 * ExpressTrackAdapter, and closes when the back arrow is tapped.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.ExpressTrackAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class ExpressTrackActivity extends Activity {

	/**
	 * Starts as an empty array, so a parse failure still gives the adapter a valid empty list.
	 */
	private JSONArray detail = new JSONArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_track);
		
		String tmp = getIntent().getExtras().getString("detail");
		
		try {
			// A parse failure is only logged, and the screen shows an empty list.
			detail = new JSONArray(tmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		initUI();
	}
	
	private void initUI(){
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpressTrackActivity.this.finish();
			}
		});
		
		ListView listview = (ListView) findViewById(R.id.listView1);
		ExpressTrackAdapter adapter = new ExpressTrackAdapter(this);
		adapter.setTrackList(detail);
		listview.setAdapter(adapter);
		
	}
}
