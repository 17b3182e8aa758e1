/*
 * Shows a thermostat's energy use as swipeable bar graphs, one page per day, week or year, with
 * buttons to switch between the three periods. Initiate builds a SwipeItemView whose GetView draws
 * each page on a GraphView and whose OnEnterView sets the top bar date. loadData fetches the items
 * for a period, at once in demo mode or through an NHHelper.getUsage callback otherwise. The
 * pager's last position is the current period and reads list index 0. When more history for the
 * same period arrives, it is held in replaceUsage and swapped in only after the pager stops
 * scrolling.
 */
package com.torvilia.app.fragment;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilia.app.Config;
import com.torvilia.app.EnergyUsageData;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.R;
import com.torvilia.app.activity.Splash;

import velrolor.views.GraphView;
import velrolor.views.SwipeItemView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import json.NHEnergyUsageGet.EnergyUsage;
import json.NHEnergyUsageGet.Usage;

public class ThermostatEnergyUse extends NHFragment {
	
	String serial;
	
	/**
	 * Current period, Config.DAY, WEEK or YEAR. It starts empty, so the first loadData never
	 * counts as the same period and sets its items at once.
	 */
	String mView = "";
	
	TextView mDay;
	TextView mWeek;
	TextView mYear;
	TextView mTopbarTitle;
	SwipeItemView<EnergyUsage> swipe;
	
	/**
	 * Longer item list for the current period that arrived while the user may be swiping. The idle
	 * handler applies it, and every loadData call drops it.
	 */
	ArrayList<EnergyUsage> replaceUsage = null;
	
	/**
	 * Today's 1-based place in the shown week. In demo mode it limits how many bars the current
	 * week draws.
	 */
	int currentWeekDay;
	int currentMonth;
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_thermostat_energyuse;
	}
	
	public void Initiate() {
		if (Splash.thermostatParser == null)
			return;
		
		setupTopbar("", true);
		setupButtonMenu();
		
	    serial = getArguments().getString("serialNumber");
	
	    // Calendar.MONTH counts from 0, so May gives 4 + 1 = 5. In demo mode that is also how many
	    // bars the current year shows.
	    currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		
		//in my calendar: "1" is Monday, "7" is Sunday
		currentWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		// Calendar has Sunday as 1, so subtracting 1 leaves 0, which is moved to 7.
		if (currentWeekDay == 0)
			currentWeekDay = 7;
		
	    mTopbarTitle = (TextView)getView().findViewById(R.id.topbar_title);
	    ((RelativeLayout.LayoutParams)mTopbarTitle.getLayoutParams()).rightMargin = 0;
		
	    // Configure adapter
	    swipe = new SwipeItemView<EnergyUsage>(getActivity(), R.layout.graph, new ArrayList<EnergyUsage>()) {
			@Override
			public View GetView(View v, int position, EnergyUsage item) {
				Log.d(Config.LOG_TAG, "GetView! position: " + position);

				// items are shown newest last, so index from the end
				EnergyUsage energyUsage = GetItems().get(GetItems().size() - position - 1);
				
				GraphView g = (GraphView)v.findViewById(R.id.thermostat_graph);
				Paint paintText = new Paint(); //data text
				paintText.setAntiAlias(true);
				paintText.setColor(getResources().getColor(R.color.nh_white));
				Typeface typeThin = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Regular.ttf");
				paintText.setTypeface(typeThin);
				
				Paint paintLine = new Paint(); //data line
				paintLine.setColor(getResources().getColor(R.color.nh_graphs));
				Paint paintRect = new Paint(); //background under line
				paintRect.setColor(getResources().getColor(R.color.nh_graphs_overlay));
				Paint paintBar = new Paint(); //background for bars
				paintBar.setColor(getResources().getColor(R.color.nh_graphs));
				Paint paintGraphLine = new Paint();
				paintGraphLine.setColor(getResources().getColor(R.color.nh_white));
				Paint paintGraphArrow = new Paint();
				paintGraphArrow.setColor(getResources().getColor(R.color.nh_white));
				Paint blackGraphText = new Paint();
				blackGraphText.setColor(getResources().getColor(R.color.nh_light_brown));
				
				g.setGraphMargin(40,40,20,20)
					.setGraphPaint(paintText, paintLine, paintRect, paintBar, paintGraphLine, blackGraphText);
				
				// Each branch sets the axis labels and scales every usage value into 0..1000,
				// clamping anything outside. Null or empty usage draws no bars but keeps the
				// labels.
				if (mView.equals(Config.DAY))
				{
					//graph shows 24 hours
					g.setGraphType(GraphView.BAR)
						.setGraphValueType(getString(R.string.graph_minutes));
					
					//bottom graph text
					String q[] = new String[24]; 
					// Only every sixth hour gets a label. A 12-hour clock shows 12 AM, 6 AM, 12 PM
					// and 6 PM; a 24-hour clock shows 0, 6, 12 and 18. Every other slot stays
					// empty.
					for(int i=0;i<q.length;i++)
						if (i % 6 == 0)
						{
							if (i == 0 && !Config.is24HourFormat)
								q[i] = "12\nAM";
							else if (i == 12 && !Config.is24HourFormat)
								q[i] = "12\nPM";
							else if (i == 24 && !Config.is24HourFormat)
								q[i] = "";
							else if (!Config.is24HourFormat)
							{
								// Hours past noon drop 12, so 18 becomes 6 with PM.
								q[i] = (i>12?""+(i-12):""+i) + "\n";
								q[i] += i > 12?"PM":"AM";
							}
							else
								q[i] = i+"";
						}
						else
							q[i] = "";
		
					//left graph text
					String r[] = new String[4];
					// The side labels 20, 40 and 60 run up to the minutes in an hour.
					r[0] = "";
					for(int i=1;i<r.length;i++)
						r[i] = i*20 + "";
					
		
					if (energyUsage.getUsage() == null || energyUsage.getUsage().isEmpty())
						g.setGraphValues(new int[0], r, q);
					else
					{
						int[] w = new int[24];
						for(int i=0;i<w.length;i++)
						{
							// Minutes in an hour become thousandths of that hour: 30 minutes gives
							// 30 * 1000 / 60 = 500. The loop reads indices 0 to 23, so non-empty
							// usage must hold at least 24 entries.
							w[i] = (int)(energyUsage.getUsage().get(i).getMinutes() * 1000L / 60L);
							if (w[i] > 1000)
								w[i] = 1000;
							if (w[i] < 0)
								w[i] = 0;
						}
						g.setGraphValues(w, r, q);
					}
				}
				else if (mView.equals(Config.WEEK))
				{
					//graph shows for 7 week days
					g.setGraphType(GraphView.BAR)
						.setGraphValueType(getString(R.string.graph_hours));
					
					//bottom graph text (if monday is first)
					String q[] = getString(R.string.graph_days).split("\\,"); 
					// For a Sunday-first week the labels rotate right by one: the seventh label
					// moves to the front and the rest shift back one place. The string must split
					// into at least seven labels.
					if (!NHHelper.isMondayFirstDay(serial, mView))
					{
						String t = q[6];
						for(int i=0;i<7;i++)
						{
							String e = q[i];
							q[i] = t;
							t = e;
						}
					}
		
					//left graph text
					String r[] = new String[4];
					r[0] = "";
					r[1] = "8";
					r[2] = "16";
					r[3] = "24";
					
					
					if (energyUsage.getUsage() == null || energyUsage.getUsage().isEmpty())
						g.setGraphValues(new int[0], r, q);
					else
					{
						int[] w = new int[7];

						//daysToShow = 7 except current day
						int daysToShow = 7;
						// Position size - 1 is the current week. In demo mode its bars stop at
						// today, so on a Wednesday in a Monday-first week only the first three are
						// filled and the rest stay 0.
						if (position == (swipe.GetItems().size() - 1) && Config.demoMode)
							daysToShow = currentWeekDay;
						
						for(int i=0;i<w.length;i++)
						if (i < daysToShow)
						{
							// Minutes in a day become thousandths of 24 hours: 720 minutes gives
							// 720 * 1000 / 60 / 24 = 500.
							w[i] = (int)(energyUsage.getUsage().get(i).getMinutes() * 1000L / 60L / 24L);
							if (w[i] > 1000)
								w[i] = 1000;
							if (w[i] < 0)
								w[i] = 0;
						}
						g.setGraphValues(w, r, q);
					}
				}
				else if (mView.equals(Config.YEAR))
				{
					//graph shows for 12 months
					g.setGraphType(GraphView.BAR)
						.setGraphValueType(getString(R.string.graph_hours));
					
					//bottom graph text
					String q[] = getString(R.string.graph_months).split("\\,"); 
		
					//left graph text
					String r[] = new String[4];
					r[0] = "";
					r[1] = "120";
					r[2] = "240";
					r[3] = "360";
					
					
					if (energyUsage.getUsage() == null || energyUsage.getUsage().isEmpty())
						g.setGraphValues(new int[0], r, q);
					else
					{
						int[] w = new int[12];

						//monthsToShow = 12 except current month
						int monthsToShow = 12;
						// In demo mode the current year shows bars only up to the current month.
						if (position == (swipe.GetItems().size() - 1) && Config.demoMode)
							monthsToShow = currentMonth;
						
						for(int i=0;i<w.length;i++)
						if (i < monthsToShow)
						{
							// Thousandths of 360 hours: 10800 minutes gives 10800 * 1000 / 60 /
							// 360 = 500.
							w[i] = (int)(energyUsage.getUsage().get(i).getMinutes() * 1000L / 60L / 360L);
							if (w[i] > 1000)
								w[i] = 1000;
							if (w[i] < 0)
								w[i] = 0;
						}
						g.setGraphValues(w, r, q);
					}
				}
				
				return v;
			}		

			@Override
			public void OnEnterView(int position, EnergyUsage item) {
				Log.d(Config.LOG_TAG, "OnEnterView! position: " + position);

    			//update headline
    			mTopbarTitle.setText(getHeadline(position));
    			
    			// Entering page 1 or 2 outside demo mode asks loadData for more history. Because
    			// the period is unchanged and the page is below 3, it requests the current count
    			// plus seven. Page 0 is excluded.
    			if (position < 3 && position != 0 && !Config.demoMode) //if approaching first item
    				loadData(mView);
			}
	    };
		swipe.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
				//if currently stopped on a page.. page being viewed, not being dragged
				if (state == ViewPager.SCROLL_STATE_IDLE) 
				{
	  				//after data was set, we replace it on page stop
	  				if (replaceUsage != null && !Config.demoMode)
	  				{
	  					// Older items are added at the low positions, so the page in view moves up
	  					// by the number added. For example, 7 items viewed at page 1, grown to 14,
	  					// reopen at 14 - 7 + 1 = 8.
	  					int originalSize = swipe.GetItems().size();
	  					int newCurrentItem = swipe.getCurrentItem();
	  					
						swipe.SetItems(replaceUsage);
						
						if (replaceUsage.size() > 0) //redraw the item we left on
							swipe.setCurrentItem(replaceUsage.size() - originalSize + newCurrentItem); 
						
	  					// Clearing it keeps the same list from being applied again on the next
	  					// idle.
	  					replaceUsage = null;
	  				}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}
			
		});
	    ((FrameLayout)getActivity().findViewById(R.id.show_ad_swipeparent)).addView(swipe, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    
	    // The screen opens on the day graph. mView is still empty here, so the result replaces the
	    // items immediately.
	    loadData(Config.DAY);
	    
	    //update topbar format
		RelativeLayout rl = (RelativeLayout)getView().findViewById(R.id.topbar);
		// Removes the top bar background and turns the back arrow and its text white.
		rl.setBackgroundResource(0);
	    LinearLayout ll = (LinearLayout)getView().findViewById(R.id.topbar_back);
	    ((ImageView)ll.getChildAt(0)).setImageResource(R.drawable.arrow_white_left);
	    ((TextView)ll.getChildAt(1)).setTextColor(getResources().getColor(R.color.nh_white));
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Initiate built no pages when the thermostats were not loaded.
		if (swipe == null)
			return;

		// A null item list means nothing has been loaded, so it loads and jumps to the newest
		// page. Otherwise the page index is kept across the reload and set back afterwards.
		if (swipe.GetItems() == null)
		{
			loadData(mView);
			//only jump to the last item if there are items
			if (swipe.GetItems() != null && swipe.GetItems().size() > 0)
				swipe.setCurrentItem(swipe.GetItems().size() - 1);
		}
		else
		{
			int pos = swipe.getCurrentItem();
			loadData(mView);
			swipe.setCurrentItem(pos);
		}
	}
	
	public void Update(String update) {}

	protected String getHeadline(int position)
	{
    	// Pages count back from the last one: with 10 items, position 7 is 10 - 7 - 1 = 2 periods
    	// before now. The same number is used as days, weeks or years back.
    	int daysBack = swipe.GetItems().size() - position - 1;
    	String headline = "";
    	if (mView.equals(Config.DAY))
    	{
    		Calendar c = Calendar.getInstance();
    		if (daysBack != 0)
    			c.add(Calendar.DAY_OF_YEAR, -1 * daysBack);
    		SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy");
    		
    		Log.d(Config.LOG_TAG, "index: " + position + ", size: " + swipe.GetItems().size() + ", daysBack: " + daysBack + ", date=" + df.format(c.getTime()));
    		
    		headline = df.format(c.getTime());
    	}
    	else if (mView.equals(Config.WEEK))
    	{
    		Calendar from = Calendar.getInstance();
    		Calendar to = Calendar.getInstance();
    		
    		// Days since the week began: 0 on Sunday. For a Monday-first week it is lowered by one
    		// with wrap, so Monday is 0 and Sunday 6. On a Wednesday with Monday first this is 2,
    		// so from is today - 2 and to is today + 4, each moved back a further 7 days per week
    		// back.
    		int dayOfWeek = from.get(Calendar.DAY_OF_WEEK) - 1;
    		if (NHHelper.isMondayFirstDay(serial, mView))
    		{
    			dayOfWeek--;
    			if (dayOfWeek < 0)
    				dayOfWeek += 7;
    		}
    			
    		
    		from.add(Calendar.DAY_OF_YEAR, -dayOfWeek + (-7 * daysBack));
    		to.add(Calendar.DAY_OF_YEAR, (-dayOfWeek + 6) + (-7 * daysBack));
    		
    		Log.d(Config.LOG_TAG, "dayOfWeek: " + dayOfWeek);
    		
    		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");

    		Log.d(Config.LOG_TAG, "dayOfWeek: " + dayOfWeek + " index: " + position + ", size: " + swipe.GetItems().size() + ", weeksBack: " + daysBack + ", from=" + df.format(from.getTime()) + ", to=" + df.format(to.getTime()));
    		
    		headline = df.format(from.getTime()) + " - " + df.format(to.getTime());
    	}
    	else if (mView.equals(Config.YEAR))
    	{
    		Calendar c = Calendar.getInstance();
    		if (daysBack != 0)
    			c.add(Calendar.YEAR, -1 * daysBack);
    		
    		Log.d(Config.LOG_TAG, "index: " + position + ", size: " + swipe.GetItems().size() + ", yearsBack: " + daysBack + ", date=" + c.get(Calendar.YEAR));
    		
    		headline = c.get(Calendar.YEAR) + "";
    	}
		return headline;
	}
	
	/**
	 * Wires the three period buttons. Each calls loadData with its period, which also highlights
	 * the chosen button.
	 */
	private void setupButtonMenu()
	{
		// register click handlers
		mDay = (TextView)getView().findViewById(R.id.energy_use_day);
		mDay.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				loadData(Config.DAY);
			}
		});	
		
		mWeek = (TextView)getView().findViewById(R.id.energy_use_week);
		mWeek.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				loadData(Config.WEEK);
			}
		});			
		
		mYear = (TextView)getView().findViewById(R.id.energy_use_month);
		mYear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				loadData(Config.YEAR);
			}
		});	
	}
	
	/**
	 * Switches to a period or reloads it, then updates the period buttons. samePeriod is taken
	 * before mView changes. It decides whether new items wait for an idle pager or replace the
	 * list at once.
	 */
	private void loadData(String view)
	{
		final boolean samePeriod = view.equals(mView);
		mView = view;
		
		// Drops any pending list from an earlier query, for this period or another.
		replaceUsage = null;
		
		// Demo data comes back at once and opens on the newest page.
		if (Config.demoMode)
		{
			ArrayList<EnergyUsage> month = NHHelper.GetEnergyUse(serial, view, true, getActivity());
			swipe.SetItems(month);
			swipe.setCurrentItem(month.size() - 1);
		}
		else
		{
			//by default load the last 7 items in this view
			int number = 7;
			//we always want to load more data at item 3 so user has room to move backwards
			//if viewswitch is just this view (and not changing period), then keep update from reseting us
			if (swipe.getCurrentItem() < 3 && samePeriod)
				number = swipe.GetItems().size() + 7; //add 7 to the number to keep
			
			// With 7 items and page 2 in view on the same period, this asks for 7 + 7 = 14 items.
			// While working is set, the indicator shows and swiping is turned off.
			NHHelper.getUsage(serial, view, number, new EnergyUsageData.EnergyUsageCallback(){
				@Override
				public void usage(EnergyUsageData usage, boolean working) {
					if (mView.equals(usage.getView())) //if we've switched back before the query can come, dont' set data
					{
						getView().findViewById(R.id.energy_use_working).setVisibility(working?View.VISIBLE:View.INVISIBLE);
						swipe.SetSwipeable(!working);
						 
						// Reference comparison: a callback carrying the list already shown changes
						// nothing. For the same period the new list waits in replaceUsage for the
						// idle handler. For a new period it replaces the items and jumps to the
						// newest page.
						if (swipe.GetItems() != usage.getEnergyUsage())
							if (samePeriod)
								replaceUsage = usage.getEnergyUsage();
							else
							{
								swipe.SetItems(usage.getEnergyUsage());
								swipe.setCurrentItem(usage.getEnergyUsage().size() - 1);
							}
					}
				}

			});
		}
	
    	int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    	
    	// Calendar has Sunday as 1. With shift 5, Monday gives (2 + 5) % 7 + 1 = 1 and Sunday (1 +
    	// 5) % 7 + 1 = 7. With shift 6, Sunday gives 1 and Saturday 7.
    	int shift = NHHelper.isMondayFirstDay(serial, view)?5:6;

    	// Today's 1-based place in the shown week: Monday 1 to Sunday 7 when Monday is first,
    	// else Sunday 1 to Saturday 7. It overwrites the value set in Initiate.
    	currentWeekDay = (dayOfWeek + shift) % 7 + 1;
    	
		if (currentWeekDay == 0)
			currentWeekDay = 7;
		
		// The chosen button gets black text and its on background; the other two get white text
		// and off backgrounds.
		if (view.equals(Config.DAY))
		{
			mDay.setTextColor(getActivity().getResources().getColor(R.color.nh_black));
			mDay.setBackgroundResource(R.drawable.time_left_on);
			mWeek.setTextColor(getActivity().getResources().getColor(R.color.nh_white));
			mWeek.setBackgroundResource(R.drawable.time_middle_off);
			mYear.setTextColor(getActivity().getResources().getColor(R.color.nh_white));
			mYear.setBackgroundResource(R.drawable.time_right_off);
		}
		else if (view.equals(Config.WEEK))
		{
			mDay.setTextColor(getActivity().getResources().getColor(R.color.nh_white));
			mDay.setBackgroundResource(R.drawable.time_left_off);
			mWeek.setTextColor(getActivity().getResources().getColor(R.color.nh_black));
			mWeek.setBackgroundResource(R.drawable.time_middle_on);
			mYear.setTextColor(getActivity().getResources().getColor(R.color.nh_white));
			mYear.setBackgroundResource(R.drawable.time_right_off);
		}
		else if (view.equals(Config.YEAR))
		{
			mDay.setTextColor(getActivity().getResources().getColor(R.color.nh_white));
			mDay.setBackgroundResource(R.drawable.time_left_off);
			mWeek.setTextColor(getActivity().getResources().getColor(R.color.nh_white));
			mWeek.setBackgroundResource(R.drawable.time_middle_off);
			mYear.setTextColor(getActivity().getResources().getColor(R.color.nh_black));
			mYear.setBackgroundResource(R.drawable.time_right_on);
		}
	}
}
