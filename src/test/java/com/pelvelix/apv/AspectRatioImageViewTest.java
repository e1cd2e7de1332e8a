/*
 * Each test builds an AspectRatioImageView from attributes, gives it a 200x100 drawable and
 * measures it with AT_MOST bounds. The free side is then checked against the 2:1 ratio. The second
 * test adds a targetView ancestor whose size times widthRatio caps the constrained side.
 */
package com.pelvelix.apv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private static AspectRatioImageView inflate(Activity activity, String constrain) {
		// The constrain value is the literal flag text, such as "width" or "width|height".
		return withDrawable(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, constrain).build());
	}

	/** The view built from attrs, showing a 200x100 drawable. */
	private static AspectRatioImageView withDrawable(Activity activity, AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
		// Setting the target density to the bitmap's own density keeps the intrinsic size at
		// 200x100 on any test screen density.
		drawable.setTargetDensity(bitmap.getDensity());
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		// AT_MOST lets the view choose any size up to the bounds, so the ratio, not the spec,
		// decides the result.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void sizesFromTheDrawableAspectRatio() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView width = inflate(activity, "width");
		measure(width, 300, 1000);
		// The width is fixed at 300, so the height is 300 * 100 / 200 = 150.
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = inflate(activity, "height");
		measure(height, 1000, 150);
		// The height is fixed at 150, so the width is 150 * 200 / 100 = 300.
		assertEquals(300, height.getMeasuredWidth());

		AspectRatioImageView both = inflate(activity, "width|height");
		measure(both, 300, 300);
		// Both sides fit in 300x300: the width fills 300 and the height follows the ratio at 150.
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void ancestorCapsTheBox() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.constrain, "width")
				.addAttribute(R.attr.targetView, "@+id/music_controls")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		AspectRatioImageView view = withDrawable(activity, attrs);
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.music_controls);
		// The ancestor is 400 wide, and with widthRatio 0.5 the cap is 200.
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		parent.addView(view);
		measure(view, 1000, 1000);
		// Width capped at 400 * 0.5 = 200, so the height is 200 * 100 / 200.
		assertEquals(100, view.getMeasuredHeight());

		// No ancestor in the window has the id: the search ends at the root and nothing is capped.
		AspectRatioImageView unmatched = withDrawable(activity, attrs);
		activity.setContentView(unmatched);
		measure(unmatched, 300, 1000);
		// Without the cap the 300 bound gives 300 * 100 / 200 = 150.
		assertEquals(150, unmatched.getMeasuredHeight());
	}
}
