/*
 * Flattens titled sections into one list for a ListView: each section contributes a header row
 * followed by its adapter's rows, and every position-based method first maps the flat position
 * through locate to a section and a row inside it. View types are numbered so they never collide:
 * 0 is the header, and each section's own types are shifted past the types of all sections before
 * it. Counts are read from the section adapters on every call, so they follow those adapters as
 * they change.
 */
package velrolor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvilia.app.R;

import java.util.ArrayList;

/**
 * A list of titled sections: each section is a header row, made from the header layout, followed
 * by the rows of that section's own adapter. Header rows are not clickable.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;
	private final LayoutInflater inflater;
	private final int headerLayout;
	private final ArrayList<String> titles = new ArrayList<String>();
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context, int headerLayout) {
		this.inflater = LayoutInflater.from(context);
		this.headerLayout = headerLayout;
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		sections.add(adapter);
	}

	/**
	 * Finds the section that holds position; returns {section, row in section}, where row -1 is
	 * the section's header.
	 */
	private int[] locate(int position) {
		for (int s = 0; s < sections.size(); s++) {
			// The +1 counts the header. With sections of 2 and 3 rows, locate(4) skips section 0
			// (size 3, position becomes 1) and returns {1, 0}, the first row of section 1.
			int size = sections.get(s).getCount() + 1;
			if (position < size)
				return new int[] { s, position - 1 };
			position -= size;
		}
		// Reached only when position is at or past getCount().
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections)
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? titles.get(at[0]) : sections.get(at[0]).getItem(at[1]);
	}

	@Override
	public long getItemId(int position) {
		// The id is the flat position itself.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 for the shared header type; two sections with one type each give 3.
		int types = 1;
		for (Adapter adapter : sections)
			types += adapter.getViewTypeCount();
		return types;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0)
			return TYPE_HEADER;
		// A row's type is shifted past the header and all earlier sections' types: if section 0
		// has 2 types, a row of section 1 with its own type 0 gets 1 + 2 + 0 = 3.
		int type = 1;
		for (int s = 0; s < at[0]; s++)
			type += sections.get(s).getViewTypeCount();
		return type + sections.get(at[0]).getItemViewType(at[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are type 0, so they are the only rows that cannot be tapped.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] >= 0)
			return sections.get(at[0]).getView(at[1], convertView, parent);
		// A recycled convertView here can only be a header, since ListView reuses views by the
		// type getItemViewType reports.
		View header = convertView != null ? convertView : inflater.inflate(headerLayout, parent, false);
		((TextView) header.findViewById(R.id.list_header_title)).setText(titles.get(at[0]));
		return header;
	}
}
