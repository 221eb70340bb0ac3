/*
 * Holds a captcha picture, its size, its answer and whether case matters.
 */
package com.hp.android.tanggang.captcha;

import android.graphics.Bitmap;

/**
 * 图形验证码基类
 */
public abstract class Captcha {
	public Bitmap image;
	public int width;
	public int height;
	public boolean isCaseSensitive;
	public String textValue;
}
