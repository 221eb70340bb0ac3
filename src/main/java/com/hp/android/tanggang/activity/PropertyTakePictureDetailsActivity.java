/*
 * Shows the details of one property picture passed in the launching intent. Its content, comment
 * and address fill three text views, and Glide loads its image URL into the photo view, using a
 * default drawable if loading fails. The back arrow closes the screen.
 */
package com.hp.android.tanggang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.PropertyPicture;

import java.io.Serializable;

/**
 * 物业多拍显示详细图片信息
 */
public class PropertyTakePictureDetailsActivity extends BaseActivity {

	// 大标题
	private TextView tvTitle;
	// 副标题
	private TextView tvNote;
	// 地址
	private TextView tvAddress;
	// 图片
	private ImageView uploadPhoto;
	// 数据项
	private PropertyPicture data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_property_take_picture_details);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvNote = (TextView) findViewById(R.id.tvNote);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		uploadPhoto = (ImageView) findViewById(R.id.uploadPhoto);
		// Precondition: the intent must carry a PropertyPicture under "item". With no such extra,
		// data is null and the setText calls below fail.
		Serializable serializable = getIntent().getSerializableExtra("item");
		data = (PropertyPicture) serializable;
		tvTitle.setText(data.getContent());
		tvNote.setText(data.getComment());
		tvAddress.setText(data.getAddress());
		Glide.with(this).load(data.getImageUrl()).error(R.drawable.defaultpic01)
				.into(uploadPhoto);
		findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
