/*
 * Text field that, when built with attributes, passes them with a font styleable array and index
 * to IDTextView.setCustomFont. The code-only constructor applies no font.
 */
package velrolor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.torvilia.app.R;

public class IDEditText extends EditText  {
	public IDEditText(Context context) {
		super(context);
	}

	public IDEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		IDTextView.setCustomFont(this, context, attrs, R.styleable.dk_velrolor_views_IDTextView, R.styleable.dk_velrolor_views_IDTextView_font);
	}

	public IDEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		IDTextView.setCustomFont(this, context, attrs, R.styleable.dk_velrolor_views_IDEditText, R.styleable.dk_velrolor_views_IDEditText_font);
	}
}
