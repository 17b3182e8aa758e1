/*
 * Lets the user pick a hold of 1 to 23 hours or a permanent hold, then hands the choice to
 * Thermostat through its static holdMode and holdPoint and goes back. The up/down control steps
 * mHours through updateHold, which does nothing while permanent hold is on, and calculateHour
 * previews the end time as the thermostat's clock plus mHours. The permanent-hold button toggles
 * mPermanentHold and greys the hour controls. Cancel goes back without setting either static.
 */
package com.torvilia.app.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvilia.app.Config;
import com.torvilia.app.NHFragment;
import com.torvilia.app.NHHelper;
import com.torvilia.app.R;
import com.torvilia.app.activity.Splash;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Hold extends NHFragment
{
	ImageView mIvCheckmark, mIvUp, mIvDown;
	json.NHShared.Thermostat mThermostat;
	TextView mTvHoursNo, mTvHoursText, mTvHoldText;
	/**
	 * mHours stays between 1 and mMaxHours; Initiate resets it to 1.
	 */
	int mHours, mMaxHours;
	boolean mPermanentHold;
	
	public Hold()
	{
		// Cap for the hour picker; stepping up past it wraps to 1.
		mMaxHours = 23;
	}
	
	@Override
	protected int getLayout()
	{
		return R.layout.fragment_hold;
	}
	
	@Override
	public void Initiate()
	{
		if (Splash.thermostatParser != null)
		{
			setupTopbar(R.string.hold, false);
			mHours = 1;
			String serialNumber = getArguments().getString("serialNumber", "");
			mThermostat = NHHelper.findThermostatFromSerialNumber(serialNumber);
			getView().findViewById(R.id.topbar).setBackgroundResource(R.color.nh_light_brown);
			
			mTvHoursNo = (TextView) getView().findViewById(R.id.hold_hours_no);
			mTvHoursNo.setText(mHours + "");
			mTvHoursText = (TextView) getView().findViewById(R.id.hold_hours_text);
			
			mTvHoldText = (TextView) getView().findViewById(R.id.hold_text);
			mTvHoldText.setText(getString(R.string.hold_text) + calculateHour());
			
			NHHelper.setContinuousTouchUpDown(getView().findViewById(R.id.hold_up_down), R.id.hold_up, R.id.hold_down, new NHHelper.UpDownCallback()
			{	
				@Override
				public void action(boolean up)
				{
					updateHold(up);
				}
			});
			
			mIvCheckmark = (ImageView) getView().findViewById(R.id.hold_checkmark);
			mIvUp = (ImageView) getView().findViewById(R.id.hold_up);
			mIvDown = (ImageView) getView().findViewById(R.id.hold_down);
			
			FrameLayout flPermanentHold = (FrameLayout) getView().findViewById(R.id.hold_permanent_hold);
			flPermanentHold.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// Uses the value before the flip below: leaving permanent hold enables the
					// up/down control and entering it disables it.
					getView().findViewById(R.id.hold_up_down).setEnabled(mPermanentHold);
					if (mPermanentHold)
					{
						mIvDown.setImageResource(R.drawable.button_flat_down);
						mIvUp.setImageResource(R.drawable.button_flat_up);
						mTvHoursNo.setTextColor(getActivity().getResources().getColor(R.color.nh_white));
						mTvHoursText.setTextColor(getActivity().getResources().getColor(R.color.nh_white));
						mTvHoldText.setText(getString(R.string.hold_text) + calculateHour());
						mIvCheckmark.setVisibility(View.GONE);
					}
					else
					{
						mIvDown.setImageResource(R.drawable.btn_flat_down_trans);
						mIvUp.setImageResource(R.drawable.btn_flat_up_trans);
						mTvHoursNo.setTextColor(getActivity().getResources().getColor(R.color.nh_gray));
						mTvHoursText.setTextColor(getActivity().getResources().getColor(R.color.nh_gray));
						mTvHoldText.setText(getString(R.string.hold_text_permanent));
						mIvCheckmark.setVisibility(View.VISIBLE);
					}
					// Flipped last, so the branches above read the old state.
					mPermanentHold = !mPermanentHold;
				}
			});
			
			FrameLayout flHoldCancel = (FrameLayout) getView().findViewById(R.id.hold_cancel);
			flHoldCancel.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					getActivity().onBackPressed();
				}
			});
			
			FrameLayout flHoldOk = (FrameLayout) getView().findViewById(R.id.hold_ok);
			flHoldOk.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// The end time is computed even for a permanent hold, so holdPoint then still
					// holds the clock plus the last chosen hours.
					Calendar c = NHHelper.getThermostatCalendar(mThermostat);
					c.add(Calendar.HOUR_OF_DAY, mHours);
					
					// 3 = permanent hold, 2 = hold until the given time
					Thermostat.holdMode = mPermanentHold ? 3 : 2;
					Thermostat.holdPoint = NHHelper.getDateStringForHold(c.getTime());
					
					getActivity().onBackPressed();
				}
			});
			
			if (Config.isTablet)
			{
				LinearLayout llOkCancel = (LinearLayout) getView().findViewById(R.id.hold_ok_cancel_layout);
				RelativeLayout rlHoldCenter = (RelativeLayout) getView().findViewById(R.id.hold_center_layout);
				flPermanentHold.getLayoutParams().width = Config.bottomWidth;
				llOkCancel.getLayoutParams().width = Config.bottomWidth;
				rlHoldCenter.getLayoutParams().width = Config.bottomWidth;
			}
		}
	}
	
	@Override
	public void Update(String serial){ }
	
	private void updateHold(boolean up)
	{
		if (up)
		{
			if (!mPermanentHold)
			{
				// Wraps at the top: 23 stepped up becomes 1.
				if (mHours == mMaxHours)
					mHours = 1;
				else
					mHours++;
				
				mTvHoursNo.setText(mHours + "");
				mTvHoldText.setText(getString(R.string.hold_text) + calculateHour());
			}
		}
		else
		{
			if (!mPermanentHold)
			{
				// Stops at the bottom: stepping down from 1 stays at 1, with no wrap to 23.
				if (mHours == 1)
					mHours = 1;
				else
					mHours--;
				
				mTvHoursNo.setText(mHours + "");
				mTvHoldText.setText(getString(R.string.hold_text) + calculateHour());
			}
		}
	}
	
	private String calculateHour()
	{
		Calendar c = NHHelper.getThermostatCalendar(mThermostat);
		c.add(Calendar.HOUR_OF_DAY, mHours);
		// A thermostat clock at 22:30 plus 3 hours shows "1:30" in 24-hour mode or "1:30 AM"
		// otherwise.
		return new SimpleDateFormat(Config.is24HourFormat ? "H:mm" : "h:mm a").format(c.getTime());
	}
}
