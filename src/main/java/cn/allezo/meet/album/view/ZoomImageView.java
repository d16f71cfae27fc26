/*
 * Shows a drawable through an image matrix that starts fitted and centred. It can be pinch-zoomed
 * up to four times that fit, and a double tap restores the fit. fitCenter recomputes the base
 * scale whenever the view size changes. The scale listener clamps each step against that base, and
 * touch handling asks the parent not to intercept while zoomed in.
 */
package cn.allezo.meet.album.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：双指缩放，双击还原
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix mMatrix = new Matrix();
	private float mBaseScale = 1f;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Clamps the step so the total stays between the base and four times the base.
				// With base 0.5, current 1.8 and gesture 1.5, the factor is max(0.28, min(1.5,
				// 2/1.8)) = 1.11.
				float factor = Math.max(mBaseScale / scale, Math.min(detector.getScaleFactor(), mBaseScale * MAX_SCALE / scale));
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(mMatrix);
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				fitCenter();
				return true;
			}
		});
	}

	/** 当前缩放比例 */
	public float getScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// Reading only the x scale is enough, because every change here scales both axes equally.
		return values[Matrix.MSCALE_X];
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit depends on the view size, so it is recomputed here, which also drops any zoom.
		fitCenter();
	}

	private void fitCenter() {
		Drawable drawable = getDrawable();
		// Skipped before layout or when the drawable has no size; the matrix then stays as it was.
		if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
			return;
		}
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		// Picks the tighter axis so the whole image fits. A 1080x1920 view and a 4000x3000 image
		// give min(0.27, 0.64) = 0.27 and a vertical offset of (1920-810)/2 = 555.
		mBaseScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		mMatrix.setScale(mBaseScale, mBaseScale);
		mMatrix.postTranslate((getWidth() - dw * mBaseScale) / 2, (getHeight() - dh * mBaseScale) / 2);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (getScale() > mBaseScale) {
			// While zoomed in, the parent is told not to intercept, so drags stay here. At base
			// scale the parent may take them.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Always consumes the event, so both detectors see the whole gesture from its down event.
		return true;
	}
}
