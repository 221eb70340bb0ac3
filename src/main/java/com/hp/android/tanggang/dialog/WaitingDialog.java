/*
 * Plays a looping frame animation of ten drawables while the waiting dialog is up. The
 * FasterAnimationsContainer is built and started in onCreate. show() restarts it once the views
 * exist, dismiss() stops it, and removeAllView() drops its frames.
 */
package com.hp.android.tanggang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.FasterAnimationsContainer;

public class WaitingDialog extends Dialog {
	private static int theme = R.style.Waiting_dialog;
	public int type;
	public Context context;
	private ImageView loading;
	FasterAnimationsContainer mFasterAnimationsContainer;
	/**
	 * Frames play in array order, each added with the same ANIMATION_INTERVAL.
	 */
	private static final int[] IMAGE_RESOURCES = { R.drawable.waiting_001,
			R.drawable.waiting_002, R.drawable.waiting_003,
			R.drawable.waiting_004, R.drawable.waiting_005,
			R.drawable.waiting_006, R.drawable.waiting_007,
			R.drawable.waiting_008, R.drawable.waiting_009,
			R.drawable.waiting_010 };
	private static final int ANIMATION_INTERVAL = 100;

	public WaitingDialog(Context context) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waiting_dialog);
		loading = (ImageView) findViewById(R.id.loading);
		mFasterAnimationsContainer = new FasterAnimationsContainer(
				loading);
		mFasterAnimationsContainer.addAllFrames(IMAGE_RESOURCES,
				ANIMATION_INTERVAL);
		mFasterAnimationsContainer.start();
	}

	@Override
	public void show() {
		// Before the first onCreate, loading is null and the container does not exist yet, so the
		// start is left to onCreate.
		if (loading != null)
			mFasterAnimationsContainer.start();
		super.show();
	}

	@Override
	public void dismiss() {
		// Guards against a dismiss that arrives before onCreate has built the container.
		if (mFasterAnimationsContainer != null)
			mFasterAnimationsContainer.stop();
		super.dismiss();
	}

	/**
	 * Frames are added only in onCreate, so nothing in this class adds them back after this call.
	 */
	public void removeAllView() {
		if (mFasterAnimationsContainer != null)
			mFasterAnimationsContainer.removeAllFrames();
	}
}
