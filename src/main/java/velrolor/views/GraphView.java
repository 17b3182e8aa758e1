/*
 * Draws a filled line chart or a bar chart, with optional side and bottom labels, inside
 * configurable margins. Callers chain the setters, which return the view itself, to supply margins
 * in dp, the chart type, values, labels and paints. onDraw reads those fields on every pass and
 * draws, in order, the labels, the gridlines, the data and then the two axes on top. The
 * constructors create plain paints so the view can draw before setGraphPaint is called, and with
 * no values it only shows a placeholder message.
 */
package velrolor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import velrolor.helpers.Helpers;

public class GraphView extends View {
	
	/**
	 * Chart kinds for setGraphType. The int field starts at 0, so a new view draws FLOW until told
	 * otherwise, and any other number draws no data.
	 */
	public final static int FLOW = 0;
	public final static int BAR = 1;
	
	/**
	 * Heights in thousandths of the plot height, one per equal-width slot across the plot; see
	 * onDraw.
	 */
	int[] values;
	String[] sideValues;
	String valueTypeText;
	String[] bottomValues;
	int type;
	
	/**
	 * Pixel values converted from dp in setGraphMargin; they are all zero until that method is
	 * called.
	 */
	float marginLeft;
	float marginTop;
	float marginRight;
	float marginBottom;
	Paint textPaint;
	Paint linePaint;
	Paint fillPaintFlow;
	Paint fillPaintBar;
	Paint outlinePaint;
	Paint strokePaint;

	public GraphView(Context context) {
		super(context);
		Initialize();
	}
	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Initialize();
	}
	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Initialize();
	}

	private void Initialize() {
		textPaint = new Paint();
		linePaint = new Paint();
		fillPaintFlow = new Paint();
		fillPaintBar = new Paint();
		outlinePaint = new Paint();
		strokePaint = new Paint();
	}

	/**
	 * Converts each dp margin to pixels once, so onDraw works only in pixels.
	 */
	public GraphView setGraphMargin(int left, int top, int right, int bottom) {
		this.marginLeft = Helpers.convertDipToPixels(getContext(), left);
		this.marginTop = Helpers.convertDipToPixels(getContext(), top);
		this.marginRight = Helpers.convertDipToPixels(getContext(), right);
		this.marginBottom = Helpers.convertDipToPixels(getContext(), bottom);
		return this;
	}

	public GraphView setGraphValueType(String text) {
		this.valueTypeText = text;
		return this;
	}
	
	public GraphView setGraphType(int type) {
		this.type = type;
		return this;
	}
	
	public GraphView setGraphValues(int[] values, String[] sideValues, String[] bottomValues) {
		this.values = values;
		this.sideValues = sideValues;
		this.bottomValues = bottomValues;

		return this;
	}

	/**
	 * Keeps the caller's Paint objects and changes them in place: 16dp centred text, line widths
	 * in dp, and fill or stroke styles. Because text is centred, onDraw passes each label's centre
	 * as its x.
	 */
	public GraphView setGraphPaint(Paint textPaint, Paint linePaint, Paint fillPaintFlow, Paint fillPaintBar, Paint outlinePaint, Paint strokePaint) {
		this.textPaint = textPaint;
		this.textPaint.setTextSize(Helpers.convertDipToPixels(getContext(), 16));
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		
		this.linePaint = linePaint;
		this.linePaint.setStrokeWidth(Helpers.convertDipToPixels(getContext(), 2));
		this.linePaint.setAntiAlias(true);
		this.linePaint.setStyle(Paint.Style.STROKE);
		
		this.fillPaintFlow = fillPaintFlow;
		this.fillPaintFlow.setStyle(Paint.Style.FILL);
		
		this.fillPaintBar = fillPaintBar;
		this.fillPaintBar.setStyle(Paint.Style.FILL);

		this.outlinePaint = outlinePaint;
		this.outlinePaint.setStrokeWidth(Helpers.convertDipToPixels(getContext(), 1));
		
		this.strokePaint = strokePaint;
		this.strokePaint.setStrokeWidth(Helpers.convertDipToPixels(getContext(), 1));
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		
		return this;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float graphWidth = getWidth() - marginLeft - marginRight;
		float graphHeight = getHeight() - marginTop - marginBottom;

		if(values == null) {
			// The placeholder is centred on the plot area's size and is not offset by the margins.
			canvas.drawText("No values set", graphWidth/2, graphHeight/2, textPaint);
			return;
		}

		if(valueTypeText != null) {
			// Centred in the top-left corner area formed by the left and top margins.
			canvas.drawText(valueTypeText, marginLeft/2, marginTop/2, textPaint);
		}

		int shortline = Helpers.convertDipToPixels(getContext(), 10);
		int toffset = Helpers.convertDipToPixels(getContext(), 8);

		if(sideValues != null) {
			for(int i = 0; i < sideValues.length; i++) {
				// Spreads the labels evenly from bottom to top, so at least two are needed for the
				// division. With 5 labels on a 400px plot, index 0 lands at marginTop+400 (the
				// baseline) and index 4 at marginTop.
				float y = marginTop + graphHeight / (sideValues.length-1) * (sideValues.length - i - 1);
				canvas.drawText(sideValues[i], marginLeft/2, y + toffset, textPaint);
				if(i != 0) {// the bottom line is the axis, drawn separately
					canvas.drawLine(marginLeft, y, marginLeft + graphWidth, y, strokePaint);
				}
			}
		}

		Rect bounds;
		float textsize;
		float dif;
		if(bottomValues != null) {
			// Each label owns a slot graphWidth/n wide and is drawn at the slot centre. These
			// match the FLOW points and the bar centres when there are as many labels as values.
			dif = graphWidth / bottomValues.length;

			for(int i = 0; i < bottomValues.length; i++) {
				if(bottomValues[i].indexOf('\n') == -1) {
					canvas.drawText(bottomValues[i], marginLeft + graphWidth / bottomValues.length * i + dif / 2, shortline + marginTop + graphHeight + marginBottom/2, textPaint);
				} else {
					// A label containing a newline is split at its first newline and drawn as two
					// half-size lines. The first line is raised by the measured text height plus a
					// quarter of toffset. The size is restored afterwards because textPaint is
					// shared by every other label.
					textsize = textPaint.getTextSize();
					textPaint.setTextSize(textsize / 2);
					bounds = new Rect();
					textPaint.getTextBounds(bottomValues[i], 0, bottomValues[i].length(), bounds);
					canvas.drawText(bottomValues[i].substring(0, bottomValues[i].indexOf('\n')), marginLeft + graphWidth / bottomValues.length * i + dif / 2, shortline + marginTop + graphHeight + marginBottom/2 - bounds.height() - toffset/4, textPaint);
					canvas.drawText(bottomValues[i].substring(bottomValues[i].indexOf('\n') + 1), marginLeft + graphWidth / bottomValues.length * i + dif / 2, shortline + marginTop + graphHeight + marginBottom/2, textPaint);
					textPaint.setTextSize(textsize);
				}
			}
		}
		
		if(type == FLOW) {
			dif = graphWidth / values.length;
			Path pathFill = new Path();
			Path pathLine = new Path();

			// The outline starts on the baseline under the first slot centre, rises through each
			// value at the slot centres, and drops back to the baseline under the last centre,
			// since graphWidth - dif/2 equals (n-1)*dif + dif/2. close() then seals the fill along
			// the baseline.
			pathFill.moveTo(marginLeft + dif / 2, marginTop + graphHeight);
			pathLine.moveTo(marginLeft + dif / 2, marginTop + graphHeight);
			for(int j = 0; j < values.length; j++) {
				// values are given in thousandths of the graph height
				int value = values[j] * (int)graphHeight / 1000;
				pathFill.lineTo(marginLeft + j * dif + dif/2, marginTop + graphHeight - value);
				pathLine.lineTo(marginLeft + j * dif + dif/2, marginTop + graphHeight - value);
			}
			pathLine.lineTo(marginLeft + graphWidth - dif / 2, marginTop + graphHeight);
			pathFill.lineTo(marginLeft + graphWidth - dif / 2, marginTop + graphHeight);
			pathFill.close();
			
			canvas.drawPath(pathFill, fillPaintFlow);
			// The stroke path is left open, so no line is drawn along the baseline.
			canvas.drawPath(pathLine, linePaint);
		} else if(type == BAR) {
			float difv = graphWidth / values.length;
			for(int j = 0; j < values.length; j++) {
				int value = values[j] * (int)graphHeight / 1000;

				// Each bar spans the middle 60% of its slot. With a 700px plot and 7 values, each
				// slot is 100px, so bar 0 runs from 20 to 80 px right of marginLeft.
				canvas.drawRect(marginLeft + j * difv + 0.2f * difv, marginTop + graphHeight - value, marginLeft + j * difv + 0.8f * difv, marginTop + graphHeight, fillPaintBar);
			}
		}

		// The axes are drawn last so they cover the fills; the vertical one reaches toffset above
		// the plot top.
		canvas.drawLine(marginLeft, marginTop - toffset, marginLeft, marginTop + graphHeight, outlinePaint);
		canvas.drawLine(marginLeft, marginTop + graphHeight, marginLeft + graphWidth, marginTop + graphHeight, outlinePaint);
	}
	@Override
	public void onMeasure(int wms, int hms) {
		// Takes the offered size whatever the spec mode, so the view fills whatever room its
		// parent gives it.
		setMeasuredDimension(MeasureSpec.getSize(wms), MeasureSpec.getSize(hms));
	}
}
