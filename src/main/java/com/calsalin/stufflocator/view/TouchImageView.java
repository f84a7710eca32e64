package com.calsalin.stufflocator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.calsalin.stufflocator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a picture with numbered, coloured pins over it. Pin coordinates are pixels of the picture
 * file; setRealScale gives the ratio from the file to the bitmap shown. Unless read-only, a pin
 * can be touched to select it and dragged; unless in scale mode 2 (the whole picture fitted),
 * two fingers zoom and one finger off a pin pans.
 */
public class TouchImageView extends ImageView {

	public static class PinDesc {
		public float _x;
		public float _y;
		public int pin_id;
		public int pin_color;
		public float pin_scale;
	}

	/** Pin images by pin id (1 to 5) and colour (1 red, 2 yellow, 3 green, 4 blue). */
	private static final int[][] PIN_IMAGES = {
		{ R.drawable.pin1r_128, R.drawable.pin1y_128, R.drawable.pin1g_128, R.drawable.pin1b_128 },
		{ R.drawable.pin2r_128, R.drawable.pin2y_128, R.drawable.pin2g_128, R.drawable.pin2b_128 },
		{ R.drawable.pin3r_128, R.drawable.pin3y_128, R.drawable.pin3g_128, R.drawable.pin3b_128 },
		{ R.drawable.pin4r_128, R.drawable.pin4y_128, R.drawable.pin4g_128, R.drawable.pin4b_128 },
		{ R.drawable.pin5r_128, R.drawable.pin5y_128, R.drawable.pin5g_128, R.drawable.pin5b_128 } };
	private static final int[][] PIN_IMAGES_SELECTED = {
		{ R.drawable.pin1rs_128, R.drawable.pin1ys_128, R.drawable.pin1gs_128, R.drawable.pin1bs_128 },
		{ R.drawable.pin2rs_128, R.drawable.pin2ys_128, R.drawable.pin2gs_128, R.drawable.pin2bs_128 },
		{ R.drawable.pin3rs_128, R.drawable.pin3ys_128, R.drawable.pin3gs_128, R.drawable.pin3bs_128 },
		{ R.drawable.pin4rs_128, R.drawable.pin4ys_128, R.drawable.pin4gs_128, R.drawable.pin4bs_128 },
		{ R.drawable.pin5rs_128, R.drawable.pin5ys_128, R.drawable.pin5gs_128, R.drawable.pin5bs_128 } };

	/** Pins are shown, then hidden, for this long each while blinking: about twice a second. */
	private static final long BLINK_MS = 250;
	/** On-screen size of a pin of scale 1 on the fitted picture. */
	private static final float PIN_SIZE_DP = 40;

	private final List<PinDesc> pins = new ArrayList<PinDesc>();
	private PinDesc selected = null;
	private float realScale = 1;
	private boolean readOnly = false;
	private int scaleMode = 0;

	private final Matrix matrix = new Matrix();
	/** The scale at which the whole picture fits the view; zoom is measured against it. */
	private float fitScale = 1;

	private boolean pinsShown = true;
	private final Runnable blink = new Runnable() {
		public void run() {
			pinsShown = !pinsShown;
			invalidate();
			postDelayed(this, BLINK_MS);
		}
	};

	// Touch state: the pin being dragged, or the last point of a pan, or the finger spread.
	private PinDesc dragged = null;
	private boolean panning = false;
	private float lastX, lastY, lastSpread;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setRealScale(float scale) {
		realScale = scale;
		invalidate();
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setScaleMode(int mode) {
		scaleMode = mode;
	}

	public List<PinDesc> getPins() {
		return pins;
	}

	public void addPin(int id, int color, float x, float y, float scale) {
		PinDesc pin = new PinDesc();
		pin.pin_id = id;
		pin.pin_color = color;
		pin._x = x;
		pin._y = y;
		pin.pin_scale = scale;
		pins.add(pin);
		invalidate();
	}

	/**
	 * Adds a pin at the centre of the visible part of the picture, sized to look the same on
	 * screen at the current zoom, and selects it.
	 */
	public void addPin(int id, int color) {
		float[] centre = { getWidth() / 2f, getHeight() / 2f };
		RectF visible = pictureRect();
		if (visible.intersect(0, 0, getWidth(), getHeight())) {
			centre[0] = visible.centerX();
			centre[1] = visible.centerY();
		}
		toPicture(centre);
		addPin(id, color, centre[0], centre[1], fitScale / currentScale());
		selected = pins.get(pins.size() - 1);
	}

	public void deletePin() {
		if (selected != null) {
			pins.remove(selected);
			selected = null;
			invalidate();
		}
	}

	public void deleteAllPins() {
		pins.clear();
		selected = null;
		invalidate();
	}

	public void setBlinking(boolean on) {
		removeCallbacks(blink);
		pinsShown = true;
		if (on)
			postDelayed(blink, BLINK_MS);
		invalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitPicture();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitPicture();
	}

	/** Shows the whole picture, as large as fits, centred. */
	private void fitPicture() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0)
			return;
		fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
				(float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fitScale) / 2,
				(getHeight() - d.getIntrinsicHeight() * fitScale) / 2);
		setImageMatrix(matrix);
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** The picture's place on screen. */
	private RectF pictureRect() {
		Drawable d = getDrawable();
		RectF rect = new RectF();
		if (d != null)
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	/** Screen point to picture file coordinates, in place. */
	private void toPicture(float[] point) {
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		inverse.mapPoints(point);
		point[0] /= realScale;
		point[1] /= realScale;
	}

	private float[] toScreen(PinDesc pin) {
		float[] point = { pin._x * realScale, pin._y * realScale };
		matrix.mapPoints(point);
		return point;
	}

	private float pinRadius(PinDesc pin) {
		float size = PIN_SIZE_DP * getResources().getDisplayMetrics().density;
		return size * pin.pin_scale * currentScale() / fitScale / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!pinsShown)
			return;
		for (PinDesc pin : pins) {
			int[][] images = (pin == selected) ? PIN_IMAGES_SELECTED : PIN_IMAGES;
			Drawable image = getResources().getDrawable(images[pin.pin_id - 1][pin.pin_color - 1], null);
			float[] at = toScreen(pin);
			float r = pinRadius(pin);
			image.setBounds((int) (at[0] - r), (int) (at[1] - r), (int) (at[0] + r), (int) (at[1] + r));
			image.draw(canvas);
		}
	}

	/** The topmost pin under a screen point, or null. */
	private PinDesc pinAt(float x, float y) {
		for (int i = pins.size() - 1; i >= 0; i--) {
			PinDesc pin = pins.get(i);
			float[] at = toScreen(pin);
			float r = pinRadius(pin);
			if (Math.abs(x - at[0]) <= r && Math.abs(y - at[1]) <= r)
				return pin;
		}
		return null;
	}

	private static float spread(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean zoomable = scaleMode != 2;
		if (readOnly && !zoomable)
			return super.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragged = readOnly ? null : pinAt(event.getX(), event.getY());
			if (dragged != null) {
				selected = dragged;
				invalidate();
			}
			panning = dragged == null && zoomable;
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (zoomable && event.getPointerCount() == 2) {
				dragged = null;
				panning = false;
				lastSpread = spread(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragged != null) {
				float[] point = { event.getX(), event.getY() };
				toPicture(point);
				dragged._x = point[0];
				dragged._y = point[1];
				invalidate();
			} else if (zoomable && event.getPointerCount() >= 2) {
				float spread = spread(event);
				if (lastSpread > 0 && spread > 0) {
					float factor = spread / lastSpread;
					matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2,
							(event.getY(0) + event.getY(1)) / 2);
					setImageMatrix(matrix);
				}
				lastSpread = spread;
			} else if (panning) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragged = null;
			panning = false;
			break;
		}
		return true;
	}
}
