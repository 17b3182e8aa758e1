/*
 * Pager that inflates one layout per item, has the subclass fill it in through GetView, and
 * reports through OnEnterView the page scrolled more than halfway onto. The inner adapter owns the
 * item list and a position-to-view map of live pages, which getViewAtPosition reads. Swiping can
 * be switched off, and nested pagers get drags first.
 */
package velrolor.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

abstract public class SwipeItemView<T> extends ViewPager {
	/**
	 * -1 means no page has been reported yet, so the first scroll callback always fires
	 * OnEnterView.
	 */
	int currentItem = -1;
	View currentView;
	
	SwipeViewAdapter adapter;
	boolean swipeable = true;
	
	public SwipeItemView(Context context, int layout) {
		super(context);
		adapter = new SwipeViewAdapter(getContext(), layout, null);
		setAdapter(adapter);
	}

	public SwipeItemView(Context context, int layout, ArrayList<T> items) {
		super(context);
		adapter = new SwipeViewAdapter(getContext(), layout, items);
		setAdapter(adapter);
	}
	
	/**
	 * Resetting currentItem makes the next scroll report the current page again for the new list.
	 * Re-attaching the adapter makes the pager rebuild its pages, even when the list reference is
	 * the same and the adapter skips its own notification.
	 */
	public void SetItems(ArrayList<T> items) {
		this.currentItem = -1;
		adapter.setItems(items);
		this.setAdapter(adapter);
	}
	public ArrayList<T> GetItems() {
		return adapter.items;
	}
	public void SetSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}
	
	public abstract View GetView(View convertView, int index, T item);

	public abstract void OnEnterView(int position, T item);
	/**
	 * Fraction of the pager width that one page takes; 1 is full width, and smaller values let
	 * neighbouring pages show.
	 */
	public float overridePageWidth(int position) {
		return 1f;
	}

	public View getCurrentView() {
		return getViewAtPosition(currentItem);
	}
	
	/**
	 * Only pages the adapter has created and not yet destroyed are in the map; any other position,
	 * including -1, returns null.
	 */
	public View getViewAtPosition(int position) {
		return adapter.views.get(position);
	}
	
	@Override
	protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);

		// With no items there is nothing to hand to OnEnterView.
		if(adapter.items == null || adapter.items.size() == 0) return;
		
		// Rounds to the page covering most of the screen: at position 2 with offset 0.7, the
		// reported page is 3.
		if(positionOffset > 0.5f) {
			position++;
		} else if(positionOffset < -0.5f) {
			position--;
		}
		if(position != currentItem) {
			this.currentItem = position;
			OnEnterView(currentItem, adapter.items.get(currentItem));
		}
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Reporting any child pager as scrollable makes this pager leave the drag to it.
		if (v != this && v instanceof ViewPager) {
			return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When not swipeable, touches are neither intercepted nor consumed, so they pass on to
		// other views.
		if(swipeable)
			return super.onTouchEvent(ev);
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(swipeable)
			return super.onInterceptTouchEvent(ev);
		return false;
	}
	
	private class SwipeViewAdapter extends PagerAdapter {
		private LayoutInflater inflater;
    	int layoutResource;
    	ArrayList<T> items;
    	SparseArray<View> views = new SparseArray<View>();
    	
    	public SwipeViewAdapter(Context context, int layout, ArrayList<T> items) {
    		this.items = items;
    		this.layoutResource = layout;
    		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	public void setItems(ArrayList<T> items) {
    		if(this.items == items)
    			return;
    		this.items = items;
    		notifyDataSetChanged();
    	}
    	
    	@Override
    	public float getPageWidth(int position) {
    		return overridePageWidth(position);
    	}
    	@Override
    	public Object instantiateItem(ViewGroup container, int position) {
    		// The view is inflated without a parent and then handed to GetView. The view GetView
    		// returns is what gets stored, added to the pager and returned as the page key.
    		View v = inflater.inflate(layoutResource, null);

    		v = GetView(v, position, items.get(position));
    		
    		views.append(position, v);

    		((ViewPager) container).addView(v);

    		return v;
    	}
    	@Override
    	public void destroyItem(ViewGroup container, int position, Object object) {
    		// Dropping the entry stops getViewAtPosition from returning a page that is no longer
    		// attached.
    		views.remove(position);
    		((ViewPager) container).removeView((View) object);
    	}
    	@Override
    	public int getCount() {
			return items == null ? 0 : items.size();
    	}
    	@Override
    	public boolean isViewFromObject(View view, Object object) {
    		// Pages are keyed by the view itself, so comparing identity is enough.
    		return view == object;
    	}
    }
}
