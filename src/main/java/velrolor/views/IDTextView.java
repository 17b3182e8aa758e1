package velrolor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torvilia.app.R;

/**
 * A TextView whose typeface comes from the asset path in its font attribute.
 */
public class IDTextView extends TextView {
	/**
	 * Built without attributes, this view keeps the default typeface.
	 */
	public IDTextView(Context context) {
		super(context);
	}

	public IDTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(this, context, attrs, R.styleable.dk_velrolor_views_IDTextView, R.styleable.dk_velrolor_views_IDTextView_font);
	}

	public IDTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(this, context, attrs, R.styleable.dk_velrolor_views_IDTextView, R.styleable.dk_velrolor_views_IDTextView_font);
	}

	/**
	 * Reads the asset path at fontIndex of the styleable and sets that typeface; without the
	 * attribute the view keeps its font.
	 */
	public static void setCustomFont(TextView view, Context context, AttributeSet attrs, int[] styleable, int fontIndex) {
		// fontIndex must be an index into this same styleable array.
		TypedArray a = context.obtainStyledAttributes(attrs, styleable);
		String font = a.getString(fontIndex);
		// Recycled as soon as the string is read, since the TypedArray is not used after this.
		a.recycle();
		if (font != null)
			view.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
	}
}
