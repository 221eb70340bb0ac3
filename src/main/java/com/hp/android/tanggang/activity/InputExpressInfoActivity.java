/*
 * Lets the user type an order id and a code and hands both back to the calling activity as a
 * result. Confirm finishes only when both fields are filled, and both buttons hide the soft
 * keyboard first.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;

import org.apache.commons.lang.StringUtils;

public class InputExpressInfoActivity extends BaseActivity {
	
	private EditText orderidEdit;
	private EditText codeEdit;
	private String orderid;
	private String code;
	
	/**
	 * Result code the caller receives along with the orderid and code extras. It is the only
	 * result set here, so leaving by the back arrow gives the caller the default cancelled result.
	 */
	private static int SELECTED_ONE = 200;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_express_info);
		initUI();
	}

	private void initUI() {
		orderidEdit = (EditText) findViewById(R.id.edit_orderid);
		codeEdit = (EditText) findViewById(R.id.edit_code);
		ImageView confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				orderid = orderidEdit.getEditableText().toString();
				code = codeEdit.getEditableText().toString();
				// StringUtils.isEmpty is true for null or "", so input made only of spaces still
				// counts as filled in.
				if( !StringUtils.isEmpty(orderid) &&
						!StringUtils.isEmpty(code)){
					Intent i = new Intent();
					i.putExtra("orderid", orderid);
					i.putExtra("code", code);
					setResult(SELECTED_ONE, i);
					finish();
				}else{
					Toast.makeText(InputExpressInfoActivity.this, "请输入完整的信息", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				finish();
			}
		});
	}
	
	private void hiddenIMEKeyboard() {
		// Uses the decor view's window token, so the keyboard hides whichever field has focus;
		// flag 0 adds no extra conditions.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
		    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
		        0);
		}
	}
	
}
