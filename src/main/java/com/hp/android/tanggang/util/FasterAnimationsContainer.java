/*
 * Plays a looping frame animation by reposting a single runnable on a handler. Each run decodes
 * the current frame, shows it, advances the index modulo the frame count and schedules itself
 * after that frame's duration. start and stop toggle mRunning and remove pending posts, so at most
 * one chain runs. Decoding tries to reuse the previous bitmap's memory and falls back to a fresh
 * decode.
 */
package com.hp.android.tanggang.util;

import java.util.ArrayList;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * 逐帧动画: 在 ImageView 上循环播放图片帧, 解码时复用上一帧的 Bitmap 以减少内存分配.
 */
public class FasterAnimationsContainer {

	private static class Frame {
		int resId;
		int duration;

		Frame(int resId, int duration) {
			this.resId = resId;
			this.duration = duration;
		}
	}

	private final ImageView mImageView;
	private final ArrayList<Frame> mFrames = new ArrayList<Frame>();
	private final Handler mHandler;
	private int mIndex;
	private boolean mRunning;
	private Bitmap mBitmap;

	/**
	 * With three 100 ms frames the index runs 0, 1, 2, 0, and each frame is shown 100 ms later
	 * than the one before.
	 */
	private final Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			if (!mRunning || mFrames.isEmpty())
				return;
			if (mIndex >= mFrames.size())
				mIndex = 0;
			Frame frame = mFrames.get(mIndex);
			showFrame(frame.resId);
			mIndex = (mIndex + 1) % mFrames.size();
			mHandler.postDelayed(this, frame.duration);
		}
	};

	public FasterAnimationsContainer(ImageView imageView) {
		mImageView = imageView;
		Handler handler = imageView.getHandler();
		// A view that is not yet attached has no handler, so the main looper is used instead.
		mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
	}

	/**
	 * 添加全部帧, 每帧显示 durationMs 毫秒
	 */
	public void addAllFrames(int[] resIds, int durationMs) {
		for (int resId : resIds) {
			mFrames.add(new Frame(resId, durationMs));
		}
	}

	public void removeAllFrames() {
		stop();
		mFrames.clear();
		mIndex = 0;
	}

	public void start() {
		// The guard stops a second chain of posts from doubling the speed.
		if (mRunning || mFrames.isEmpty())
			return;
		mRunning = true;
		mHandler.post(mNextFrame);
	}

	public void stop() {
		mRunning = false;
		mHandler.removeCallbacks(mNextFrame);
	}

	private void showFrame(int resId) {
		Bitmap bitmap = null;
		if (mBitmap != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The bitmap must be mutable for it to be reused later as inBitmap.
			opts.inMutable = true;
			opts.inBitmap = mBitmap;
			try {
				bitmap = BitmapFactory.decodeResource(mImageView.getResources(), resId, opts);
			} catch (IllegalArgumentException e) {
				bitmap = null; // 尺寸不同无法复用
			}
		}
		if (bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inMutable = true;
			bitmap = BitmapFactory.decodeResource(mImageView.getResources(), resId, opts);
		}
		if (bitmap != null) {
			mBitmap = bitmap;
			mImageView.setImageBitmap(bitmap);
			mImageView.invalidate();
		} else {
			// If both decodes fail, ImageView loads the resource itself.
			mImageView.setImageResource(resId);
		}
	}
}
