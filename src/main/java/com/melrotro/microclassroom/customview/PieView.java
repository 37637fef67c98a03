/*
 * View that draws a two-part pie chart of one PassInfo, laid out from top to bottom as the title
 * lines, the pie and a two-line legend. onDraw works out the space for the pie from the text
 * height and a 16dp margin, then places the legend under the pie. drawLegend centres each legend
 * line across the width. The data is fixed at construction, so new figures need a new view.
 */
package com.melrotro.microclassroom.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import com.melrotro.microclassroom.bean.PassInfo;

/**
 * 两部分的饼图（如及格/不及格、已考/缺考）：
 * 上方为考试名称和总人数，中间为饼图，下方为两部分的图例（名称、人数、百分比）。
 * 百分比取 PassInfo 的 passLv/noPassLv，两者都为0时画灰色空饼。
 */
public class PieView extends View {
	private static final int PASS_COLOR = Color.parseColor("#4CC36A");
	private static final int NO_PASS_COLOR = Color.parseColor("#F2594B");
	private static final int EMPTY_COLOR = Color.parseColor("#D6D6D6");
	private static final int TEXT_COLOR = Color.parseColor("#333333");

	/**
	 * Final and given only through the constructor, so the view always draws the same PassInfo; a
	 * null value draws nothing.
	 */
	private final PassInfo passInfo;
	private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	/**
	 * Cached once so the dp-based margin and gap stay consistent between onDraw and drawLegend.
	 */
	private final float density;

	public PieView(Context context, PassInfo passInfo) {
		super(context);
		this.passInfo = passInfo;
		density = getResources().getDisplayMetrics().density;
		piePaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(TEXT_COLOR);
		textPaint.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (passInfo == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		float textSize = textPaint.getTextSize();
		float lineHeight = textSize * 1.6f;
		float margin = 16 * density;

		// 标题
		float y = margin + textSize;
		textPaint.setTextAlign(Paint.Align.CENTER);
		String title = passInfo.getExamName() == null ? "" : passInfo.getExamName();
		canvas.drawText(title, width / 2f, y, textPaint);
		y += lineHeight;
		canvas.drawText("总人数：" + passInfo.getTotalNum() + "人", width / 2f, y,
				textPaint);

		// 饼图：标题下方、图例上方的区域
		float legendHeight = lineHeight * 2 + margin;
		float top = y + margin;
		float bottom = height - legendHeight - margin;
		float diameter = Math.min(width - 2 * margin, bottom - top);
		if (diameter > 0) {
			float left = (width - diameter) / 2f;
			oval.set(left, top, left + diameter, top + diameter);
			// Negative percentages count as 0. The sweep uses the percentages, not the people
			// counts, and divides by their sum, so they need not add up to 100. Example: 60 and 40
			// give a pass sweep of 216 degrees.
			int pass = Math.max(passInfo.getPassLv(), 0);
			int noPass = Math.max(passInfo.getNoPassLv(), 0);
			int sum = pass + noPass;
			if (sum == 0) {
				piePaint.setColor(EMPTY_COLOR);
				canvas.drawOval(oval, piePaint);
			} else {
				float passSweep = 360f * pass / sum;
				piePaint.setColor(PASS_COLOR);
				canvas.drawArc(oval, -90, passSweep, true, piePaint);
				piePaint.setColor(NO_PASS_COLOR);
				canvas.drawArc(oval, -90 + passSweep, 360f - passSweep, true,
						piePaint);
			}
			// The legend baseline goes one margin plus one text height below the pie. With no room
			// for a pie, the legend starts right below the title instead.
			y = top + diameter + margin + textSize;
		} else {
			y = top + textSize;
		}

		// 图例
		drawLegend(canvas, y, PASS_COLOR, passInfo.getPassName(),
				passInfo.getPassNum(), passInfo.getPassLv());
		drawLegend(canvas, y + lineHeight, NO_PASS_COLOR,
				passInfo.getNoPassName(), passInfo.getNoPassNum(),
				passInfo.getNoPassLv());
	}

	/**
	 * The legend shows the raw percent, including any negative value the pie treated as 0.
	 */
	private void drawLegend(Canvas canvas, float baseline, int color,
			String name, int num, int percent) {
		float textSize = textPaint.getTextSize();
		String text = (name == null ? "" : name) + "：" + num + "人  " + percent
				+ "%";
		textPaint.setTextAlign(Paint.Align.LEFT);
		float textWidth = textPaint.measureText(text);
		float block = textSize * 0.8f;
		float gap = 8 * density;
		// The coloured square, the gap and the text are centred together as one block. The
		// square's bottom sits on the text baseline.
		float left = (getWidth() - block - gap - textWidth) / 2f;
		// Reuses piePaint. onDraw sets the colour again before each pie draw, so the legend colour
		// never leaks into the pie.
		piePaint.setColor(color);
		canvas.drawRect(left, baseline - block, left + block, baseline, piePaint);
		canvas.drawText(text, left + block + gap, baseline, textPaint);
	}
}
