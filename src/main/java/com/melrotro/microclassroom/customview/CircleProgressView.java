/*
 * Custom view that draws a grey ring, a blue arc over it sized by progress/maxProgress and
 * starting at twelve o'clock, and a centred icon. The icon is a play triangle while progress is 0
 * and a stop square otherwise. Both setters clamp their input and call postInvalidate, which may
 * be called from a non-UI thread such as a playback callback; onDraw then reads the stored values.
 */
package com.melrotro.microclassroom.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 语音播放按钮：圆环显示播放进度，中间为播放三角；进度大于0（正在播放）时中间为停止方块。
 */
public class CircleProgressView extends View {
	/**
	 * The arc and the icon share the progress colour, and the ring is the background track.
	 */
	private static final int RING_COLOR = Color.parseColor("#D6D6D6");
	private static final int PROGRESS_COLOR = Color.parseColor("#00C6FF");
	private static final int DEFAULT_SIZE_DP = 36;

	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final Path triangle = new Path();

	private int maxProgress = 100;
	private int progress = 0;

	public CircleProgressView(Context context) {
		this(context, null);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A stroke of 3dp in pixels, for example 6px at density 2. The ring and the arc use the
		// same width, so the arc lies exactly on top of the ring.
		float stroke = 3 * getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(stroke);
		ringPaint.setColor(RING_COLOR);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(PROGRESS_COLOR);
		iconPaint.setStyle(Paint.Style.FILL);
		iconPaint.setColor(PROGRESS_COLOR);
	}

	/**
	 * 最大进度，如音频时长（毫秒）；小于1时按1计。
	 */
	public void setMaxProgress(int maxProgress) {
		// Keeping the value at least 1 stops the sweep division in onDraw from dividing by zero.
		this.maxProgress = maxProgress < 1 ? 1 : maxProgress;
		postInvalidate();
	}

	/**
	 * 当前进度，限制在 0 到最大进度之间；0 表示未播放。
	 */
	public void setProgress(int progress) {
		// Example: with max 5000, setProgress(6200) stores 5000 and draws a full circle, and
		// setProgress(-3) stores 0 and shows the play triangle.
		if (progress < 0) {
			progress = 0;
		} else if (progress > maxProgress) {
			progress = maxProgress;
		}
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Default size of 36dp, for example 72px at density 2. resolveSize uses an EXACTLY size
		// from the parent and caps the default at an AT_MOST limit.
		int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec),
				resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float stroke = ringPaint.getStrokeWidth();
		// Half the stroke is subtracted so the stroke's outer edge stays inside the padded box.
		// Example: 72px box and 6px stroke give a radius of 36 - 3 = 33. A box too small for the
		// stroke gives radius 0 or less, and nothing is drawn.
		float radius = Math.min(width, height) / 2f - stroke / 2f;
		if (radius <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		canvas.drawCircle(cx, cy, radius, ringPaint);
		if (progress > 0) {
			oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			// -90 starts the arc at the top and the sweep runs clockwise. Example: progress 1250
			// of 5000 gives 360 * 1250 / 5000 = 90 degrees, a quarter circle.
			canvas.drawArc(oval, -90, 360f * progress / maxProgress, false,
					progressPaint);
			// 停止
			float half = radius * 0.35f;
			canvas.drawRect(cx - half, cy - half, cx + half, cy + half, iconPaint);
		} else {
			// 播放
			float r = radius * 0.45f;
			triangle.reset();
			// The left edge sits 0.6r left of centre and the tip sits r to the right, so the
			// triangle's mass looks roughly centred in the ring.
			triangle.moveTo(cx - r * 0.6f, cy - r);
			triangle.lineTo(cx + r, cy);
			triangle.lineTo(cx - r * 0.6f, cy + r);
			triangle.close();
			canvas.drawPath(triangle, iconPaint);
		}
	}
}
