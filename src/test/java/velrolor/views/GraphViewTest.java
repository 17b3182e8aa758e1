/*
 * Draws graph views off-screen at 300 by 200 and counts pixels of one exact color: a bar graph's
 * red count must drop below a fifth of its first count after its values shrink, and a bar view and
 * a graph on default paints must each draw some pixels.
 */
package velrolor.views;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphViewTest {
	static Paint paint(int color) {
		Paint p = new Paint();
		p.setColor(color);
		return p;
	}

	static int pixels(View view, int color) {
		// Measuring and laying out at the bitmap's own size on each call lets the same view be
		// counted again after its values change.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 200);
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int n = 0;
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 200; y++)
				if (bitmap.getPixel(x, y) == color)
					n++;
		return n;
	}

	@Test
	public void graphViewDrawsItsBarsAndGraphViewBarsItsFlow() {
		GraphView graph = new GraphView(RuntimeEnvironment.getApplication());
		graph.setGraphMargin(20, 10, 10, 20).setGraphType(GraphView.BAR)
				.setGraphPaint(paint(Color.WHITE), paint(Color.BLUE), paint(Color.GRAY), paint(Color.RED), paint(Color.WHITE), paint(Color.GREEN))
				.setGraphValues(new int[] { 1000, 500, 0, 250 }, new String[] { "", "1", "2", "3" }, new String[] { "a", "b", "c", "d" });
		int full = pixels(graph, Color.RED);
		graph.setGraphValues(new int[] { 100, 0, 0, 0 }, new String[] { "", "1", "2", "3" }, new String[] { "a", "b", "c", "d" });
		// The bound uses integer division: a first count of 2003 lets the second count reach at
		// most 399.
		assertTrue(full > 2000 && pixels(graph, Color.RED) < full / 5);

		GraphViewBars bars = new GraphViewBars(RuntimeEnvironment.getApplication());
		bars.setGraphMargin(20, 10, 10, 20).setGraphPaint(paint(Color.WHITE), paint(Color.BLUE), paint(Color.RED), paint(Color.WHITE));
		assertTrue(pixels(bars, Color.RED) > 0);

		GraphView plain = new GraphView(RuntimeEnvironment.getApplication());
		plain.setGraphType(GraphView.BAR).setGraphValues(new int[] { 1000 }, new String[] { "", "1" }, null);
		assertTrue(pixels(plain, Color.BLACK) > 0);
	}
}
