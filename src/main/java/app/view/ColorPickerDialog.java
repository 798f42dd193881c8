/*
 * Shows a color picker dialog built around a custom view: a hue ring drawn with a sweep gradient,
 * a center disc showing the current color that doubles as the OK button, and a bar below running
 * from black through the ring's hue to white. Dragging on the ring sets the hue, and dragging on
 * the bar shades it. A press that starts and ends on the disc reports its color to the listener,
 * which the dialog wraps so it also dismisses itself. Layout sizes live in static fields rewritten
 * by onMeasure and read by the drawing and touch code.
 */
package app.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.dorvevex.missyou.R;

import app.util.ByteUtils;

public class ColorPickerDialog extends Dialog {
	public interface OnColorPickListener {
		public void onColorPicked(int color);
	}

	public static class ColorPickerView extends View {
		public int[] satColors;

		public Paint ringPaint;
		public Paint centerPaint;
		public Paint satPaint;
		public Paint indicatorPaint;
		public Paint textPaint;
		public Path ringPath;
		public boolean centerActive;
		public boolean centerPressed;
		public boolean inSatArea; // inside sat area or ring area
		public OnColorPickListener listener;
		public String okText;
		/**
		 * Static, so every picker view shares these; onMeasure overwrites them from the measured
		 * width.
		 */
		public static int circleRadius = 32;
		public static int centerX = 110;
		public static int centerY = 100;
		public static int unit=100;
		public final int[] ringColors;

		public ColorPickerView(Context context, OnColorPickListener listener, int color) {
			super(context);
			this.listener = listener;

			// Red appears at both ends so the sweep closes without a seam.
			ringColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

			// Centered on (0, 0) because onDraw translates the canvas to the ring center before
			// drawing.
			Shader s = new SweepGradient(0, 0, ringColors, null);

			ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			ringPaint.setShader(s);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(32);

			// 饱和度渐变色
			satColors = buildGradientColors(color);
			Shader shader = new LinearGradient(0, 0, centerX * 2, 0, satColors, null, Shader.TileMode.CLAMP);
			satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			satPaint.setStyle(Paint.Style.STROKE);
			satPaint.setShader(shader);
			satPaint.setStrokeWidth(32);

			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(color);
			centerPaint.setStrokeWidth(6);

			indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			indicatorPaint.setColor(color);
			indicatorPaint.setStrokeWidth(6);

			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			textPaint.setStrokeWidth(2);
			textPaint.setAntiAlias(true);
			textPaint.setColor(0xFF000000);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(40);
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setStrokeJoin(Paint.Join.ROUND);
			textPaint.setStrokeCap(Paint.Cap.ROUND);
			okText = getResources().getString(R.string.all_ok);
		}

		public final int lerpChannel(int minVal, int maxVal, float ratio) {
			int mul = maxVal - minVal;
			// Rounds to nearest: halfway from 0 to 255 gives 128.
			return Math.round(ratio * mul) + minVal;
		}

		public final int interpolateColor(int[] colors, float ratio) {
			if (ratio <= 0)
				return colors[0];
			else if (ratio >= 1)
				return colors[colors.length - 1];

			// Scales the ratio to segment units. For the 7 ring colors, 0.25 becomes 1.5: index 1,
			// percent 0.5, halfway from 0xFFFF00FF to 0xFF0000FF, giving 0xFF8000FF. Ratios of 1
			// or more return early, so index + 1 stays in range.
			ratio *= colors.length - 1;

			int index = (int) ratio;
			float percent = ratio - index;
			int c0 = colors[index];
			int c1 = colors[index + 1];

			int a = lerpChannel(Color.alpha(c0), Color.alpha(c1), percent);
			int r = lerpChannel(Color.red(c0), Color.red(c1), percent);
			int g = lerpChannel(Color.green(c0), Color.green(c1), percent);
			int b = lerpChannel(Color.blue(c0), Color.blue(c1), percent);

			return Color.argb(a, r, g, b);
		}

		public final int[] buildGradientColors(int color) {
			// Black or white would repeat an end stop, so only two stops are used.
			if (color == 0xFF000000 || color == 0xFFFFFFFF) {
				return new int[] { 0xFF000000, 0xFFFFFFFF };
			}
			return new int[] { 0xFF000000, color, 0xFFFFFFFF };
		}

		@Override
		public void onDraw(Canvas canvas) {
			// Half the stroke is subtracted so the ring's outer edge reaches the top of the view.
			float radius = centerY - ringPaint.getStrokeWidth() * 0.5f;
			canvas.translate(centerX, centerY);
			canvas.drawOval(new RectF(-radius, -radius, radius, radius), ringPaint);
			canvas.drawCircle(0, 0, circleRadius, centerPaint);

			if (centerPressed) {
				int color = centerPaint.getColor();
				centerPaint.setStyle(Paint.Style.STROKE);

				if (centerActive) {
					centerPaint.setAlpha(0xFF);
				} else {
					// Half alpha while the finger has slid off the disc, showing that a release
					// will not pick.
					centerPaint.setAlpha(0x80);
				}
				canvas.drawCircle(0, 0, circleRadius + centerPaint.getStrokeWidth(), centerPaint);
				// setAlpha changed the paint's color, so the fill style and the full color are
				// restored for the next frame.
				centerPaint.setStyle(Paint.Style.FILL);
				centerPaint.setColor(color);
			}

			int color = indicatorPaint.getColor();
			// Rebuilt on every frame from the ring's hue, so the bar follows the ring and not a
			// shade picked on the bar itself.
			satColors = buildGradientColors(color);
			Shader shader = new LinearGradient(0, 0, centerX * 2, 0, satColors, null, Shader.TileMode.CLAMP);
			satPaint.setShader(shader);

			canvas.translate(-centerX, 0);
			// The origin is now (0, centerY), so the bar sits 2.3 units from the top of a view
			// that is 2.7 units tall.
			canvas.drawLine(0, (float) (centerY+unit*0.3), centerX * 2, (float) (centerY+unit*0.3), satPaint);//画饱和度条y坐标位置
			
			// 决定文本颜色
			int pixel = centerPaint.getColor();
			// Big-endian bytes are A, R, G, B, so argb[1..3] are red, green and blue weighted as
			// luma. Pure blue gives about 29, which is below 100, so the text turns white.
			byte[] argb = ByteUtils.intToBytes(pixel);
			double grey = (argb[3] & 0xFF) * 0.114 + ((argb[2] & 0xFF) * 0.587 + (argb[1] & 0xFF) * 0.299);
			if ((int) grey < 100) {
				textPaint.setColor(0xFFFFFFFF);
			} else {
				textPaint.setColor(0xFF000000);
			}
			// Back to view coordinates, where ringPath was built.
			canvas.translate(0, -centerY);
			canvas.drawTextOnPath(okText, ringPath, 0, 0, textPaint);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Only the size in the spec is used. Example: a width spec of 1000 gives width 800,
			// centerX 400, unit 363 by integer division, circleRadius 116 and height 981.
			int width = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.8);
			centerX = width / 2;
			int height = (int) (100 * width *2.7 / 2 / 110);
			// centerY equals unit, so the ring's outer diameter of 2 units is 726 in the example
			// and fits inside the 800 width.
			centerY=unit=100 * width /2 / 110;
			circleRadius = (int) (unit * 0.32);
			
			ringPaint.setStrokeWidth((float) (unit * 0.32));
			satPaint.setStrokeWidth((float) (unit * 0.32));
			centerPaint.setStrokeWidth((float) (unit * 0.06));
			indicatorPaint.setStrokeWidth((float) (unit * 0.06));
			ringPath = new Path();
			// The control point equals the start, so the path is a straight line across the disc,
			// centered on it, and the OK text is centered along it.
			ringPath.moveTo(centerX - circleRadius / 2f, unit + 18);//文字“确定”位置
			ringPath.quadTo(centerX - circleRadius / 2f, unit + 18, centerX + circleRadius / 2f, unit + 18);
			
			setMeasuredDimension(width, height);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touch coordinates are made relative to the ring center.
			float x = event.getX() - centerX;
			float y = event.getY() - centerY;
			double distance = Math.sqrt(x * x + y * y);
			boolean inColorIndicator = distance <= circleRadius;
			// A relative y greater than centerY lies below the ring's bottom edge, in the bar's
			// region.
			boolean inBottomArea = y > centerY;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				centerPressed = inColorIndicator;
				// The area is fixed at touch-down, so a drag that starts on the ring keeps setting
				// the hue even if it crosses the bar.
				inSatArea = inBottomArea;

				// A press on the disc only arms it; any other touch-down falls through, so the
				// touched point picks a color at once.
				if (inColorIndicator) {
					centerActive = true;
					invalidate();
					break;
				}
				//$FALL-THROUGH$
			case MotionEvent.ACTION_MOVE:
				if (centerPressed) {
					// While the disc is held, only crossing its edge needs a redraw; otherwise the
					// event is consumed without one.
					if (centerActive == inColorIndicator) {
						return true;
					}
					centerActive = inColorIndicator;
				} else {
					int newColor;
					if (inSatArea) {
						// Back to absolute x, clamped to the bar's width of 0 to 2·centerX; the
						// middle of the bar gives 0.5, which lands exactly on the ring's hue.
						float sat = x + centerX;
						if (sat < 0)
							sat = 0;
						else if (sat > centerX * 2)
							sat = centerX * 2;
						newColor = interpolateColor(satColors, sat / (centerX * 2));
						centerPaint.setColor(newColor);
					} else {
						// atan2 over 2π gives -0.5 to 0.5 turns, clockwise from the right because
						// y grows downward, matching the sweep gradient; negatives get a full turn
						// added. A touch straight below the center gives 0.25, the 0xFF8000FF
						// traced above.
						float angleFloat = (float) Math.atan2(y, x) / 6.283185f;
						if (angleFloat < 0) {
							angleFloat++;
						}
						newColor = interpolateColor(ringColors, angleFloat);
						centerPaint.setColor(newColor);
						// Only ring picks update indicatorPaint, which seeds the bar's gradient.
						indicatorPaint.setColor(newColor);
					}
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				if (centerPressed) {
					// Picks only when the press began on the disc and is released on it.
					if (inColorIndicator) {
						listener.onColorPicked(centerPaint.getColor());
					}
					centerPressed = false;
					invalidate();
				}
				break;
			}
			return true;
		}

	}

	public OnColorPickListener pickListener;
	public int initialColor;

	public ColorPickerDialog(Context context, OnColorPickListener listener, int currColor) {
		super(context);
		pickListener = listener;
		initialColor = currColor;
	}

	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);

		// Wrapper so a pick both reaches the caller's listener and closes the dialog.
		OnColorPickListener listener = new OnColorPickListener() {
			@Override
			public void onColorPicked(int color) {
				pickListener.onColorPicked(color);
				dismiss();
			}
		};

		// initialColor seeds the disc, the indicator and the bar's gradient.
		setContentView(new ColorPickerView(getContext(), listener, initialColor));
		setTitle(R.string.color_pick);
	}
}
