/*
 * Lets an admin pick an express company, then type or scan a tracking number and open its lookup
 * screen with both. The company picker and the one-dimensional barcode scanner both return through
 * onActivityResult, which fills the company label and the number field. The query button needs a
 * company label and a non-empty number before it starts AdminExpressOrderIdInfoActivity.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.ExpressCompany;
import com.hp.android.tanggang.decoding.CaptureActivity;

import org.apache.commons.lang.StringUtils;

public class AdminExpressCollectionActivity extends BaseActivity{
	
	/**
	 * Request codes for the picker and the scanner; SELECTED_ONE is the result code each must
	 * return for its data to be used.
	 */
	private static final int SELECTCOMPANY = 1000;
	private static final int SELECTED_ONE = 200;
	private final static int SCANEXPRESSORDERID = 1002;
	
	private EditText inputOrder;
	private ExpressCompany company;
	private TextView companyName;
	
	/**
	 * Holds the last scanned or submitted number. The query reads the text field again, so a
	 * scanned value edited by hand is what gets sent.
	 */
	private String orderid;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_express_collection);
		initUI();
	}
	
	private void initUI(){
		RelativeLayout query_btn = (RelativeLayout) findViewById(R.id.query_btn);
		
		companyName = (TextView) findViewById(R.id.company_name);
		
		RelativeLayout companyField = (RelativeLayout) findViewById(R.id.field1);
		inputOrder = (EditText) findViewById(R.id.edit_orderid);
		
		ImageView camera = (ImageView) findViewById(R.id.camera);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				AdminExpressCollectionActivity.this.finish();
			}
		});
		companyField.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				Intent intent = new Intent(AdminExpressCollectionActivity.this,SelectCompanyActivity.class);
				startActivityForResult(intent, SELECTCOMPANY);
			}
		});
		
		camera.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				// A company must be chosen first; the check reads the label, which
				// onActivityResult fills from the chosen company.
				String cName = companyName.getText().toString();
				if(StringUtils.isEmpty(cName)){
					Toast.makeText(AdminExpressCollectionActivity.this, "请先选择快递公司", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(AdminExpressCollectionActivity.this,CaptureActivity.class);
					intent.putExtra("SCAN_MODE", "ONE_D_MODE");
					// The scan result comes back under SCANEXPRESSORDERID, with the number in the
					// "data" extra.
					startActivityForResult(intent, SCANEXPRESSORDERID);
				}
			}
		});
		query_btn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				String cName = companyName.getText().toString();
				if(StringUtils.isEmpty(cName)){
					Toast.makeText(AdminExpressCollectionActivity.this, "请先选择快递公司", Toast.LENGTH_SHORT).show();
				}else{
					orderid = inputOrder.getText().toString();
					if(StringUtils.isEmpty(orderid)){
						Toast.makeText(AdminExpressCollectionActivity.this, "请输入快递单号", Toast.LENGTH_SHORT).show();
					}else{
						Intent i = new Intent(AdminExpressCollectionActivity.this,AdminExpressOrderIdInfoActivity.class);
						i.putExtra("orderid", orderid);
						// Passes the picked ExpressCompany object, serialized into the intent.
						i.putExtra("company", company);
						startActivity(i);
					}
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(SELECTCOMPANY==requestCode){
			if(SELECTED_ONE==resultCode){
				company = (ExpressCompany) data.getExtras().getSerializable("company");
				companyName.setText(company.expCorpName);
			}
		}else if(SCANEXPRESSORDERID==requestCode){
			if(SELECTED_ONE==resultCode){
				orderid = data.getExtras().getString("data");
				inputOrder.setText(orderid);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}

}
