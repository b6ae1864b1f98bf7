/*
 * Box blur whose radius varies per pixel: each pixel is averaged over a window of up to the given
 * horizontal and vertical radius, scaled by the brightness of its mask pixel, so a white mask
 * value blurs by the full radius and a black one leaves the pixel sharp. Each pass blurs the rows,
 * then the columns; filter returns a new bitmap and leaves the source as it was.
 */
package com.quadetia.android.layerwallpaper;

import android.graphics.Bitmap;
import android.graphics.Color;

public class VariableBlurFilter {

	private int hRadius = 1;
	private int vRadius = 1;
	private int iterations = 1;
	private int[] blurMaskPixels = null;

	public void setHRadius(int hRadius) {
		this.hRadius = hRadius;
	}

	public void setVRadius(int vRadius) {
		this.vRadius = vRadius;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	/**
	 * One mask value per source pixel, row by row; without a mask every pixel takes the full
	 * radius.
	 */
	public void setBlurMaskPixels(int[] blurMaskPixels) {
		this.blurMaskPixels = blurMaskPixels;
	}

	public Bitmap filter(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] in = new int[width * height];
		int[] out = new int[width * height];
		src.getPixels(in, 0, width, 0, 0, width, height);
		for (int i = 0; i < iterations; i++) {
			blur(in, out, width, height, hRadius, 1, width);
			blur(out, in, height, width, vRadius, width, 1);
		}
		return Bitmap.createBitmap(in, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Blurs every line of length pixels (lines of them in all), stepping step within a line and
	 * lineStep from one line to the next, through running sums of each channel.
	 */
	private void blur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
		long[][] sums = new long[4][length + 1];
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			for (int k = 0; k < length; k++) {
				int c = in[start + k * step];
				sums[0][k + 1] = sums[0][k] + Color.alpha(c);
				sums[1][k + 1] = sums[1][k] + Color.red(c);
				sums[2][k + 1] = sums[2][k] + Color.green(c);
				sums[3][k + 1] = sums[3][k] + Color.blue(c);
			}
			for (int k = 0; k < length; k++) {
				int index = start + k * step;
				int r = Math.round(radius * maskLevel(index));
				int from = Math.max(0, k - r);
				int to = Math.min(length, k + r + 1);
				int n = to - from;
				out[index] = Color.argb((int) ((sums[0][to] - sums[0][from]) / n),
						(int) ((sums[1][to] - sums[1][from]) / n),
						(int) ((sums[2][to] - sums[2][from]) / n),
						(int) ((sums[3][to] - sums[3][from]) / n));
			}
		}
	}

	/**
	 * Brightness of the mask pixel, from 0 (black) to 1 (white).
	 */
	private float maskLevel(int index) {
		if (blurMaskPixels == null) {
			return 1f;
		}
		int m = blurMaskPixels[index];
		return (Color.red(m) + Color.green(m) + Color.blue(m)) / (3f * 255);
	}
}
