package com.qualevel.android.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.qualevel.android.R;

/**
 * A horizontal slider with two thumbs choosing a range between a lowest and a highest value.
 * The values are kept as numbers of the type of the bounds (Integer for the settings screen),
 * so a thumb moves by whole steps.
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * Told of the chosen range on each step of a drag, or when the thumb is released if
	 * notifyWhileDragging is off. Values set from code are not reported.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Values of pressedThumb: no thumb is being dragged, the lower one, or the upper one.
	 */
	private static final int NO_THUMB = 0;
	private static final int MIN_THUMB = 1;
	private static final int MAX_THUMB = 2;

	private static final int HEIGHT_DP = 40;
	private static final int THUMB_RADIUS_DP = 10;
	private static final int THUMB_PRESSED_RADIUS_DP = 13;
	private static final int LINE_HEIGHT_DP = 4;

	private final T absoluteMin;
	private final T absoluteMax;
	/**
	 * All positions are computed in doubles and turned back into T only when read.
	 */
	private final double absMin;
	private final double absMax;

	/**
	 * Kept so that absMin <= selectedMin <= selectedMax <= absMax, both by the setters and by
	 * dragging.
	 */
	private double selectedMin;
	private double selectedMax;

	// values when the drag started, to tell on release whether anything changed
	private double dragStartMin;
	private double dragStartMax;

	private int pressedThumb = NO_THUMB;
	private boolean blockMin = false;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final int colorSelected;
	private final int colorUnselected;
	private final int colorPressed = Color.rgb(0x88, 0x0E, 0x4F);
	private final int colorLine = Color.LTGRAY;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		absoluteMin = absoluteMinValue;
		absoluteMax = absoluteMaxValue;
		absMin = absoluteMinValue.doubleValue();
		absMax = absoluteMaxValue.doubleValue();
		selectedMin = absMin;
		selectedMax = absMax;
		density = context.getResources().getDisplayMetrics().density;
		colorSelected = context.getResources().getColor(R.color.selected);
		colorUnselected = context.getResources().getColor(R.color.unselected);
		paint.setStyle(Paint.Style.FILL);
	}

	public T getSelectedMinValue() {
		return toValue(selectedMin);
	}

	public T getSelectedMaxValue() {
		return toValue(selectedMax);
	}

	/**
	 * Sets the lower value, kept between the lowest bound and the upper value.
	 */
	public void setSelectedMinValue(T value) {
		// With bounds 0..100 and an upper value of 60, setting 80 gives 60 and setting -5 gives 0.
		selectedMin = Math.max(absMin, Math.min(value.doubleValue(), selectedMax));
		invalidate();
	}

	/**
	 * Sets the upper value, kept between the lower value and the highest bound.
	 */
	public void setSelectedMaxValue(T value) {
		// With bounds 0..100 and a lower value of 30, setting 10 gives 30 and setting 150 gives
		// 100.
		selectedMax = Math.min(absMax, Math.max(value.doubleValue(), selectedMin));
		invalidate();
	}

	/**
	 * When set, the lower thumb cannot be dragged; only the upper value can be chosen.
	 */
	public void setBlockMin(boolean block) {
		blockMin = block;
		invalidate();
	}

	public void setNotifyWhileDragging(boolean notify) {
		notifyWhileDragging = notify;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> l) {
		listener = l;
	}

	// Converts a number back to the type of the bounds; whole-number types are rounded.
	@SuppressWarnings("unchecked")
	private T toValue(double v) {
		Class<?> c = absoluteMin.getClass();
		Number n;
		if (c == Integer.class) {
			// Math.round rounds halves up: 2.5 becomes 3, and -2.5 becomes -2.
			n = Integer.valueOf((int) Math.round(v));
		} else if (c == Long.class) {
			n = Long.valueOf(Math.round(v));
		} else if (c == Short.class) {
			n = Short.valueOf((short) Math.round(v));
		} else if (c == Byte.class) {
			n = Byte.valueOf((byte) Math.round(v));
		} else if (c == Float.class) {
			// Floating types are not rounded, so their thumbs move smoothly.
			n = Float.valueOf((float) v);
		} else {
			n = Double.valueOf(v);
		}
		return (T) n;
	}

	// The line starts and ends one pressed-thumb radius inside the view, so thumbs at the ends
	// are drawn whole.
	private float sidePadding() {
		// At density 2 this is 26 px on each side.
		return THUMB_PRESSED_RADIUS_DP * density;
	}

	private float valueToX(double v) {
		float pad = sidePadding();
		// Equal bounds would divide by zero; both thumbs are then drawn at the left end.
		if (absMax == absMin) {
			return pad;
		}
		// Width 400, padding 26, bounds 0..10 and v = 5 give 26 + 0.5 * 348 = 200.
		return (float) (pad + (v - absMin) / (absMax - absMin) * (getWidth() - 2 * pad));
	}

	private double xToValue(float x) {
		float pad = sidePadding();
		float len = getWidth() - 2 * pad;
		// Before layout the width is 0, which makes the length negative.
		if (len <= 0) {
			return absMin;
		}
		// Clamped, so a touch beyond either end gives that bound.
		double ratio = Math.max(0d, Math.min(1d, (x - pad) / len));
		return absMin + ratio * (absMax - absMin);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 200 dp when the parent leaves the width open; the height is always 40 dp, whatever the
		// spec.
		int width = (int) (200 * density);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		setMeasuredDimension(width, (int) (HEIGHT_DP * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float cy = getHeight() / 2f;
		float half = LINE_HEIGHT_DP * density / 2f;
		float pad = sidePadding();
		float xMin = valueToX(selectedMin);
		float xMax = valueToX(selectedMax);
		int active = isEnabled() ? colorSelected : colorUnselected;

		// whole line
		paint.setColor(colorLine);
		canvas.drawRect(pad, cy - half, getWidth() - pad, cy + half, paint);

		// selected range
		paint.setColor(active);
		canvas.drawRect(xMin, cy - half, xMax, cy + half, paint);

		// thumbs, the blocked lower one in grey
		drawThumb(canvas, xMin, cy, pressedThumb == MIN_THUMB, blockMin ? colorUnselected : active);
		drawThumb(canvas, xMax, cy, pressedThumb == MAX_THUMB, active);
	}

	private void drawThumb(Canvas canvas, float x, float cy, boolean pressed, int color) {
		if (pressed) {
			paint.setColor(colorPressed);
			canvas.drawCircle(x, cy, THUMB_PRESSED_RADIUS_DP * density, paint);
		} else {
			paint.setColor(color);
			canvas.drawCircle(x, cy, THUMB_RADIUS_DP * density, paint);
		}
	}

	// The thumb nearer to x; never the blocked lower one. When both sit at the same place, the
	// side of the touch decides, and at the top end only the lower one can move.
	private int nearestThumb(float x) {
		// A blocked lower thumb is never picked, so every touch moves the upper one.
		if (blockMin) {
			return MAX_THUMB;
		}
		float dMin = Math.abs(x - valueToX(selectedMin));
		float dMax = Math.abs(x - valueToX(selectedMax));
		if (dMin < dMax) {
			return MIN_THUMB;
		}
		if (dMax < dMin) {
			return MAX_THUMB;
		}
		float xMax = valueToX(selectedMax);
		if (x < xMax) {
			return MIN_THUMB;
		}
		if (x > xMax) {
			return MAX_THUMB;
		}
		return selectedMax >= absMax ? MIN_THUMB : MAX_THUMB;
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets touches on a disabled bar go to other views.
		if (!isEnabled()) {
			return false;
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch anywhere on the bar picks a thumb, not only a touch on the thumb itself.
			pressedThumb = nearestThumb(event.getX());
			dragStartMin = selectedMin;
			dragStartMax = selectedMax;
			setPressed(true);
			// keep a surrounding ScrollView from taking the drag
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			invalidate();
			return true;

		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != NO_THUMB) {
				// step to a value of the bounds' type, then keep it on its side of the other thumb
				double v = toValue(xToValue(event.getX())).doubleValue();
				boolean changed;
				if (pressedThumb == MIN_THUMB) {
					v = Math.min(v, selectedMax);
					// Compares stepped values, so a move within one step neither repaints nor
					// notifies. With Integer bounds 0..10 and a 348 px line, one step is 34.8 px.
					changed = v != selectedMin;
					selectedMin = v;
				} else {
					v = Math.max(v, selectedMin);
					changed = v != selectedMax;
					selectedMax = v;
				}
				if (changed) {
					invalidate();
					if (notifyWhileDragging) {
						notifyListener();
					}
				}
			}
			return true;

		case MotionEvent.ACTION_UP:
		// A cancel keeps the values reached, as a release does.
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != NO_THUMB) {
				pressedThumb = NO_THUMB;
				setPressed(false);
				invalidate();
				// Only a change since the touch began is reported, so a tap or a drag back to the
				// start reports nothing.
				if (!notifyWhileDragging && (selectedMin != dragStartMin || selectedMax != dragStartMax)) {
					notifyListener();
				}
			}
			return true;

		default:
			// Consumes every other action so the gesture keeps coming to this view.
			return true;
		}
	}
}
