/*
 * Shows a summary of the community stored as JSON under the "tmpcomm" key: Gson parses it into
 * CommunityInfo, and the values are written as highlighted HTML into four text views. A click on
 * the change area sets a flag and dismisses the dialog, so the caller reads isChangeComm() after
 * the dialog closes to learn whether the user asked to change community.
 */
package com.hp.android.tanggang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.CommunityInfo;
import com.hp.android.tanggang.util.InformationUtil;

public class CellDetailDialog extends Dialog {

	private static int theme = R.style.Transparent_dialog;
	private boolean changeAddr;

	public CellDetailDialog(Context context) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The JSON is read again on every onCreate; community and community.community are
		// dereferenced below without a null check, so the stored JSON must contain the community
		// object.
		String addr = InformationUtil
				.getCommonStorageData(getContext(), "tmpcomm");
		Gson gson = new Gson();
		CommunityInfo community = gson.fromJson(addr, CommunityInfo.class);
		setContentView(R.layout.dialog_celldetail);
		// Reset here so a rebuilt dialog reports false unless the change area is clicked again.
		changeAddr = false;
		TextView detailView1 = (TextView) findViewById(R.id.detail1);
		TextView detailView2 = (TextView) findViewById(R.id.detail2);
		TextView detailView3 = (TextView) findViewById(R.id.detail3);
		TextView detailView4 = (TextView) findViewById(R.id.detail4);

		detailView1.setText(Html.fromHtml("已有" + "<font color='#1790f9'>"
				+ community.community.count + "</font>" + "人注册本小区"));

		// Without address data, the city name is replaced by generic wording; the 80% figure is
		// fixed text in both branches.
		if(community.addressdata != null){
			detailView2.setText(Html.fromHtml("您的小区优于<font color='#1790f9'>80%</font>的" +  community.addressdata.cityName + "小区"));
		}else{
			detailView2.setText(Html.fromHtml("您的小区优于<font color='#1790f9'>80%</font>的其他小区"));
		}

		detailView3.setText(Html.fromHtml("物业指数:" + "<font color='#1790f9'>"
				+ community.community.indexMark + "%</font>"));
		detailView4.setText(Html.fromHtml("商家指数:" + "<font color='#1790f9'>"
				+ community.community.masCount + "</font>"));

		RelativeLayout changeBtn = (RelativeLayout) findViewById(R.id.change_cell);
		changeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				changeAddr = true;
				dismiss();
			}
		});

	}

	public boolean isChangeComm() {
		return changeAddr;
	}

}
