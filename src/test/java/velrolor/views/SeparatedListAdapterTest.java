/*
 * Builds an adapter with two sections, of two rows and one row, and checks that positions run
 * header, rows, header, rows: 0 Living, 1 Kitchen, 2 Hall, 3 Upstairs, 4 Bath. It also checks that
 * headers are disabled, that headers have their own view type, and that a row view is reused when
 * passed back in.
 */
package velrolor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvilia.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeparatedListAdapterTest {
	@Test
	public void sectionsAreHeaderRowsFollowedByTheirAdaptersRows() {
		Context ctx = RuntimeEnvironment.getApplication();
		ArrayAdapter<String> living = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, Arrays.asList("Kitchen", "Hall"));
		ArrayAdapter<String> upstairs = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, Arrays.asList("Bath"));
		SeparatedListAdapter adapter = new SeparatedListAdapter(ctx, R.layout.list_header);
		adapter.addSection("Living", living);
		adapter.addSection("Upstairs", upstairs);

		// Two headers plus three rows.
		assertEquals(5, adapter.getCount());
		View header = adapter.getView(3, null, null);
		assertEquals("Upstairs", ((TextView) header.findViewById(R.id.list_header_title)).getText().toString());
		assertFalse(adapter.isEnabled(0));
		assertFalse(adapter.isEnabled(3));
		assertTrue(adapter.isEnabled(2));
		assertEquals("Hall", adapter.getItem(2));
		assertEquals("Bath", ((TextView) adapter.getView(4, null, null)).getText().toString());
		// Headers and rows need different view types so that a list never recycles a header view
		// for a row.
		assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));

		View row = adapter.getView(1, null, null);
		// The view built for position 1 is passed in as convertView and must come back as the same
		// object, rebound to Hall rather than replaced.
		assertSame(row, adapter.getView(2, row, null));
		assertEquals("Hall", ((TextView) row).getText().toString());
	}
}
