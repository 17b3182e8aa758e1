/*
 * Base class for app screens. The static currentFragment tracks the visible screen: it is set on
 * start and resume, and cleared on pause, stop and destroy only if it still points to this
 * instance. Subclasses supply getLayout for inflation, Initiate once the activity exists, and
 * Update, which runs on every start and resume. UpdateCurrentFragment can also trigger Update from
 * any thread. The static helpers for back handling, alerts and fragment replacement work through
 * currentFragment; with none set they return false or do nothing.
 */
package com.torvilia.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import velrolor.helpers.Helpers;

public abstract class NHFragment extends Fragment {
	static NHFragment currentFragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayout(), container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    this.Initiate();
	}

	@Override
	public void onResume() {
		currentFragment = this;
		super.onResume();
		// Update(null) runs on both start and resume, so it runs twice when a screen first
		// appears.
		this.Update(null);
	}

	@Override
	public void onStart() {
		currentFragment = this;
		super.onStart();
		this.Update(null);
	}
	
	@Override
	public void onStop() {
		// Clears the field only if it still refers to this fragment. This way a late callback from
		// an old screen does not unregister a newer one that has already started.
		if(currentFragment==this) currentFragment=null;
		super.onStop();
	}
	
	@Override
	public void onPause() {
		if(currentFragment==this) currentFragment=null;
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if(currentFragment==this) currentFragment=null;
		super.onDestroy();
	}

	/**
	 * Returns true only if the visible fragment handled the back press itself.
	 */
	public static boolean doOnBackPressed() {
		return currentFragment==null?false:currentFragment.onBackPressed();
	}
	public boolean onBackPressed() {
		return false;
	}
	
	abstract public void Update(String serialNumber);
    abstract public void Initiate();
    abstract protected int getLayout();
	
    public static void UpdateCurrentFragment(final String serialNumber) {
		if(currentFragment!=null&&currentFragment.getActivity()!=null) {
			// A thread named "main" updates directly; otherwise the call is posted to the UI
			// thread. The check is repeated inside because currentFragment may have changed or
			// been cleared by the time the posted call runs.
			if(Thread.currentThread().getName().equals("main")) currentFragment.Update(serialNumber);
			else currentFragment.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(currentFragment!=null&&currentFragment.getActivity()!=null) currentFragment.Update(serialNumber);
				}
			});
		}
	}
	
	/**
	 * stringRessource must be a String or an Integer resource id, since any other type fails the
	 * int cast. The back button is only ever shown here, never hidden.
	 */
	protected void setupTopbar(Object stringRessource, boolean showBackButton) {
		final TextView tvTitle=(TextView) getActivity().findViewById(R.id.topbar_title);
		if(stringRessource instanceof String) tvTitle.setText((String) stringRessource);
		else tvTitle.setText((int) stringRessource);
		
		if(showBackButton) {
			LinearLayout llTopbarBack=((LinearLayout)getActivity().findViewById(R.id.topbar_back));
			llTopbarBack.setVisibility(View.VISIBLE);
			llTopbarBack.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { NHFragment.this.getActivity().onBackPressed(); } });
		}
	}
	
	protected static void popUp(int resTitle, int resText) {
		if(currentFragment!=null&&currentFragment.getActivity()!=null) Helpers.showAlertDialog(resTitle, resText, R.string.btn_ok, currentFragment.getActivity());
    }
	
	protected static void switchToFragment(Fragment fragment) {
		switchToFragment(fragment, true);
	}
	/**
	 * Replaces the content of R.id.main using the bounce animations. With addToBackStack the back
	 * button returns to the previous screen.
	 */
	protected static void switchToFragment(Fragment fragment, boolean addToBackStack) {
		if(currentFragment!=null) {
			if(addToBackStack) currentFragment.getFragmentManager().beginTransaction().setCustomAnimations(R.anim.bounce_out_rev,R.anim.bounce_in_rev,R.anim.bounce_out,R.anim.bounce_in).replace(R.id.main, fragment).addToBackStack(null).commit();
			else currentFragment.getFragmentManager().beginTransaction().setCustomAnimations(R.anim.bounce_out_rev,R.anim.bounce_in_rev,R.anim.bounce_out,R.anim.bounce_in).replace(R.id.main, fragment).commit();
    	}
	}
}
