/*
 * Gallery of covers: the centre cover faces the viewer and the side ones are turned away about
 * their vertical axis, the more the farther they are. The layout's CoverFlow attributes give the
 * cover size and, with withReflection, the gap and height ratio of the reflection, which are
 * handed to a ReflectingImageAdapter when it is set.
 */
package com.quadetia.android.layerwallpaper.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.quadetia.android.layerwallpaper.R;
import com.quadetia.android.layerwallpaper.settings.coverflow.ReflectingImageAdapter;

public class CoverFlow extends Gallery {

	private static final float MAX_ROTATION_ANGLE = 60f;

	private final Camera camera = new Camera();
	private final float imageWidth;
	private final float imageHeight;
	private final boolean withReflection;
	private final float reflectionGap;
	private final float imageReflectionRatio;

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverFlow);
		imageWidth = a.getDimension(R.styleable.CoverFlow_imageWidth, 0);
		imageHeight = a.getDimension(R.styleable.CoverFlow_imageHeight, 0);
		withReflection = a.getBoolean(R.styleable.CoverFlow_withReflection, false);
		reflectionGap = a.getDimension(R.styleable.CoverFlow_reflectionGap, 0);
		imageReflectionRatio = a.getFloat(R.styleable.CoverFlow_imageReflectionRatio, 0);
		a.recycle();
		setStaticTransformationsEnabled(true);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (adapter instanceof ReflectingImageAdapter) {
			ReflectingImageAdapter reflectingAdapter = (ReflectingImageAdapter) adapter;
			reflectingAdapter.setWidth(imageWidth);
			reflectingAdapter.setHeight(imageHeight);
			if (withReflection) {
				reflectingAdapter.setReflectionGap(reflectionGap);
				reflectingAdapter.setImageReflectionRatio(imageReflectionRatio);
			}
		}
		super.setAdapter(adapter);
	}

	/**
	 * Turns a cover by up to MAX_ROTATION_ANGLE degrees, in proportion to how far its centre lies
	 * from the centre of the gallery.
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		int width = child.getWidth();
		if (width == 0) {
			return true;
		}
		int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		int offset = center - (child.getLeft() + width / 2);
		float angle = Math.max(-MAX_ROTATION_ANGLE, Math.min(MAX_ROTATION_ANGLE,
				MAX_ROTATION_ANGLE * offset / width));
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(angle);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-width / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(width / 2f, child.getHeight() / 2f);
		return true;
	}
}
