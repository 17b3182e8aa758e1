/*
 * Draws a filled line chart of seven random heights, regenerated on every draw, with fixed labels
 * 0 to 3 down the left and 0 to 6 along the bottom. Margins in dp and the four paints are set
 * through chained setters before drawing. The constructors supply plain paints so drawing works
 * before setGraphPaint is called.
 */
package velrolor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import velrolor.helpers.Helpers;

import java.util.Random;

public class GraphViewBars extends View {
	
	/**
	 * Pixel margins kept as ints, so all layout math in onDraw is integer and truncates.
	 */
	int marginLeft;
	int marginTop;
	int marginRight;
	int marginBottom;
	Paint textPaint;
	Paint linePaint;
	Paint fillPaint;
	Paint outlinePaint;

	public GraphViewBars(Context context) {
		super(context);
		Initialize();
	}
	public GraphViewBars(Context context, AttributeSet attrs) {
		super(context, attrs);
		Initialize();
	}
	public GraphViewBars(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Initialize();
	}

	private void Initialize() {
		textPaint = new Paint();
		linePaint = new Paint();
		fillPaint = new Paint();
		outlinePaint = new Paint();
	}

	public GraphViewBars setGraphMargin(int left, int top, int right, int bottom) {
		this.marginLeft = Helpers.convertDipToPixels(getContext(), left);
		this.marginTop = Helpers.convertDipToPixels(getContext(), top);
		this.marginRight = Helpers.convertDipToPixels(getContext(), right);
		this.marginBottom = Helpers.convertDipToPixels(getContext(), bottom);
		return this;
	}
	
	
	
	public GraphViewBars setGraphType(int type) {
		return this;
	}

	/**
	 * Changes the caller's paints in place: 20dp centred text, a 1dp outline, a 2dp anti-aliased
	 * stroke line and a solid fill.
	 */
	public GraphViewBars setGraphPaint(Paint textPaint, Paint linePaint, Paint fillPaint, Paint outlinePaint) {
		this.textPaint = textPaint;
		this.textPaint.setTextSize(Helpers.convertDipToPixels(getContext(), 20));
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		
		this.outlinePaint = outlinePaint;
		this.outlinePaint.setStrokeWidth(Helpers.convertDipToPixels(getContext(), 1));
		
		this.linePaint = linePaint;
		this.linePaint.setStrokeWidth(Helpers.convertDipToPixels(getContext(), 2));
		this.linePaint.setAntiAlias(true);
		this.linePaint.setStyle(Paint.Style.STROKE);
		
		this.fillPaint = fillPaint;
		this.fillPaint.setStyle(Paint.Style.FILL);

		return this;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int graphWidth = getWidth() - marginLeft - marginRight;
		int graphHeight = getHeight() - marginTop - marginBottom;
		
		Random rand = new Random();
		Path pathFill = new Path();
		Path pathLine = new Path();
		
		int[] values = new int[7];
		// nextInt needs a positive bound, so the view must be taller than its top and bottom
		// margins combined. Each value is a pixel height from 0 to graphHeight-1.
		for(int i = 0; i < values.length; i++) values[i] = rand.nextInt(graphHeight);

		// Unlike the points, which sit at slot centres, the outline starts at the plot's left edge
		// and ends at its right edge on the baseline. With a 700px plot, dif is 100 and the points
		// sit at 50, 150 and so on up to 650.
		pathFill.moveTo(marginLeft, marginTop + graphHeight);
		pathLine.moveTo(marginLeft, marginTop + graphHeight);

		int dif = graphWidth / values.length;

		for(int i = 0; i < values.length; i++) {
			pathFill.lineTo(marginLeft + dif * i + dif/2, marginTop + graphHeight - values[i]);
			pathLine.lineTo(marginLeft + dif * i + dif/2, marginTop + graphHeight - values[i]);
		}

		pathLine.lineTo(marginLeft + graphWidth, marginTop + graphHeight);
		pathFill.lineTo(marginLeft + graphWidth, marginTop + graphHeight);
		// Only the fill path is closed, so the stroke has no baseline segment.
		pathFill.close();
		
		canvas.drawPath(pathFill, fillPaint);
		canvas.drawPath(pathLine, linePaint);
		
		canvas.drawLine(marginLeft, marginTop, marginLeft, marginTop + graphHeight, outlinePaint);
		canvas.drawLine(marginLeft, marginTop + graphHeight, marginLeft + graphWidth, marginTop + graphHeight, outlinePaint);
		
		int longshort = Helpers.convertDipToPixels(getContext(), 10);
		for(int i = 0; i < 4; i++) {
			// Label 0 sits at the top and label 3 at the baseline, spaced by graphHeight/3 in
			// integer steps and pushed down by 10dp. Centred text places them in the middle of the
			// left margin.
			canvas.drawText(i + "", marginLeft/2, marginTop + longshort + graphHeight/3 * i, textPaint);
		}
		for(int i = 0; i < 7; i++) {
			// Bottom labels sit at slot centres, below the baseline by 10dp plus half the bottom
			// margin.
			canvas.drawText(i + "", marginLeft + graphWidth / values.length * i + dif/2, marginTop + longshort + graphHeight + marginBottom/2, textPaint);
		}
	}
}
