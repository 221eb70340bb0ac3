/*
 * Builds a captcha in its constructor: random text from the chosen character set, then a bitmap
 * with a light background, noise points, four lines and rotated, skewed characters. The answer is
 * textValue, compared without case.
 */
package com.hp.android.tanggang.captcha;

import java.util.Random;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * 文字图形验证码: 随机字符绘制到 Bitmap, 加干扰线和噪点. small 为 true 时图片尺寸减半.
 */
public class TextCaptcha extends Captcha {

	public enum TextOptions {
		NUMBERS_AND_LETTERS("23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ");

		final String chars;

		TextOptions(String chars) {
			this.chars = chars;
		}
	}

	private final Random random = new Random();

	public TextCaptcha(int width, int height, int length, TextOptions options, boolean small) {
		// Integer halving: 101 becomes 50.
		this.width = small ? width / 2 : width;
		this.height = small ? height / 2 : height;
		this.isCaseSensitive = false;
		this.textValue = randomText(length, options.chars);
		this.image = draw();
	}

	private String randomText(int length, String chars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(240 + random.nextInt(16), 240 + random.nextInt(16), 240 + random.nextInt(16)));

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// 噪点
		for (int i = 0; i < width * height / 20; i++) {
			paint.setColor(randomColor(160));
			canvas.drawPoint(random.nextInt(width), random.nextInt(height), paint);
		}
		// 干扰线
		paint.setStrokeWidth(Math.max(1, height / 30f));
		for (int i = 0; i < 4; i++) {
			paint.setColor(randomColor(180));
			canvas.drawLine(random.nextInt(width), random.nextInt(height),
					random.nextInt(width), random.nextInt(height), paint);
		}
		// 文字
		paint.setTextSize(height * 0.7f);
		paint.setFakeBoldText(true);
		int len = textValue.length();
		// Splits the width into len + 1 slots: width 200 with 4 characters gives 40, so character
		// 0 starts between 20 and 36 and character 3 between 140 and 156.
		float charWidth = (float) width / (len + 1);
		for (int i = 0; i < len; i++) {
			paint.setColor(randomColor(120));
			paint.setTextSkewX((random.nextFloat() - 0.5f) * 0.6f);
			float x = charWidth * (i + 0.5f) + random.nextFloat() * charWidth * 0.4f;
			// Baseline near 70% of the height, moved up or down by at most 10%; rotation is within
			// ±20 degrees.
			float y = height * 0.7f + (random.nextFloat() - 0.5f) * height * 0.2f;
			float degrees = (random.nextFloat() - 0.5f) * 40;
			// save/restore confines each rotation to its own character, so the angles don't add
			// up.
			canvas.save();
			canvas.rotate(degrees, x, y);
			canvas.drawText(String.valueOf(textValue.charAt(i)), x, y, paint);
			canvas.restore();
		}
		return bitmap;
	}

	private int randomColor(int max) {
		// Each channel is below max; text uses 120, which is darker than the 240–255 background.
		return Color.rgb(random.nextInt(max), random.nextInt(max), random.nextInt(max));
	}
}
