package com.pelvelix.apv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can derive one or both sides from the drawable's intrinsic aspect ratio. The
 * available box can first be capped by an ancestor view's size scaled by the two ratios.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean constrainWidth, constrainHeight;
	private final int targetViewId; // the ID of the view that is its target in terms of Aspect Ratio or some other measurement
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// constrain is a bit set: 0x01 constrains width and 0x02 constrains height. With both
		// bits set, the drawable is fitted inside the box.
		this.constrainWidth = (attributes.getInt(R.styleable.AspectRatioImageView_constrain, 0x0) & 0x01) == 0x01;
		this.constrainHeight = (attributes.getInt(R.styleable.AspectRatioImageView_constrain, 0x0) & 0x02) == 0x02;
		// View.NO_ID means no target view, and the ancestor search below is skipped.
		this.targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// finds in pixels the total size of left and right paddings
		final int hPadding = this.getPaddingLeft() + this.getPaddingRight();
		// finds in pixels the total size of top and bottom paddings
		final int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		// starts with the maximum width for this ImageView and subtracts the size of the horizontal paddings
		double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		// starts with the maximum height for this ImageView and subtracts the size of the vertical paddings
		double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// tries to find the target view that this image view is relative to in calculating measures
		if ((this.targetViewId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			View target = null;
			ViewParent searcher = this.getParent();
			// Only ancestors are searched, nearest first, stopping at the first id match or at the
			// root, whose parent is not a View.
			while ((target == null) && (searcher instanceof View)) {
				if (((View) searcher).getId() == this.targetViewId) {
					target = (View) searcher;
					final ViewGroup.LayoutParams params = target.getLayoutParams();
					if (params != null) {
						// A fixed layout size wins over the measured size. Example: target width
						// 400, widthRatio 0.5, hPadding 20 gives a cap of 180.
						final double targetWidth = (((params.width > 0 ? params.width : target.getMeasuredWidth()) * widthRatio) - hPadding);
						final double targetHeight = (((params.height > 0 ? params.height : target.getMeasuredHeight()) * heightRatio) - vPadding);
						// The cap can only shrink the box, and a cap of zero or less is ignored.
						if ((targetWidth > 0) && (width > targetWidth)) {
							width = targetWidth;
						}
						if ((targetHeight > 0) && (height > targetHeight)) {
							height = targetHeight;
						}
					}
					break;
				} else {
					searcher = ((View)searcher).getParent();
				}
			}
		}

		final Drawable resource = this.getDrawable();
		if (resource != null) {
			if (this.constrainWidth && this.constrainHeight) {
				final double originalWidth = resource.getIntrinsicWidth();
				final double originalHeight = resource.getIntrinsicHeight();
				// Drawables without an intrinsic size (reported as -1) fall back to default
				// measuring.
				if ((originalWidth > 0) && (originalHeight > 0)) {
					// The smaller factor keeps the whole drawable inside the box. Example: box
					// 300x300, drawable 200x100 gives factors 1.5 and 3, so 300x150 plus padding.
					// The +0.5 rounds to nearest.
					final double multX = Math.abs(width / originalWidth);
					final double multY = Math.abs(height / originalHeight);
					final double multMin = Math.min(multX, multY);
					final int w = hPadding + (int)(originalWidth * multMin + 0.5);
					final int h = vPadding + (int)(originalHeight * multMin + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.constrainWidth) {
				final double originalWidth = resource.getIntrinsicWidth();
				if (originalWidth > 0) {
					final double originalHeight = resource.getIntrinsicHeight();
					// The width spec keeps its mode with the (capped) width and only the height
					// becomes exact. Example: width 300, drawable 200x100 gives 150 + vPadding.
					final int h = vPadding + (int)(0.5 + width * originalHeight / originalWidth);
					super.onMeasure(MeasureSpec.makeMeasureSpec(hPadding + (int)width, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.constrainHeight) {
				final double originalHeight = resource.getIntrinsicHeight();
				if (originalHeight > 0) {
					final double originalWidth = resource.getIntrinsicWidth();
					// The height spec keeps its mode with the (capped) height and only the width
					// becomes exact. Example: height 150, drawable 200x100 gives 300 + hPadding.
					final int w = hPadding + (int)(0.5 + height * originalWidth / originalHeight);
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(vPadding + (int)height, MeasureSpec.getMode(heightMeasureSpec)));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
