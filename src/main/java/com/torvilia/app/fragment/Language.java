/*
 * Lists the names in Config.languages, and a tap saves the code at the same position in
 * Config.langCodes, so the two arrays must line up by index. The tap stores the code in shared
 * preferences, sets Config.LANGUAGE, switches the default locale and the base context's resources,
 * then relabels the top bar and redraws the list.
 */
package com.torvilia.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilia.app.Config;
import com.torvilia.app.LanguageAdapter;
import com.torvilia.app.NHFragment;
import com.torvilia.app.R;
import com.torvilia.app.activity.Splash;

import java.util.ArrayList;
import java.util.Locale;

public class Language extends NHFragment
{
	private ListView mList;
	private LanguageAdapter mAdapter;
	
	@Override
	protected int getLayout()
	{
		return R.layout.fragment_language;
	}
	
	@Override
	public void Initiate()
	{
		if (Splash.thermostatParser != null)
		{
			setupTopbar(R.string.language, true);
			
			mList = (ListView) getView().findViewById(R.id.languages_list);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					SharedPreferences prefs = getActivity().getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString(Config.PREFERENCES_LANGUAGE, Config.langCodes[position]);
					// commit writes the preference at once, before the locale is switched.
					edit.commit();
					Config.LANGUAGE = Config.langCodes[position];
					Locale locale = new Locale(Config.LANGUAGE); 
					// Both the default locale and the resource configuration change, so the
					// getString calls just after return text in the new language.
					Locale.setDefault(locale);
					Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
					config.locale = locale;
					getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
					((TextView) getActivity().findViewById(R.id.topbar_title)).setText(getString(R.string.language));
					((TextView) getActivity().findViewById(R.id.topbar_back_text)).setText(getString(R.string.btn_back));
					// Redraws the rows so they show the new choice.
					mAdapter.notifyDataSetChanged();
				}
			});
			
			// Copies the names into a list for the adapter; list positions match the langCodes
			// indexes.
			ArrayList<String> languages = new ArrayList<String>();
			for (String s : Config.languages)
				languages.add(s);

			mAdapter = new LanguageAdapter(getActivity(), languages);
			mList.setAdapter(mAdapter);
		}
	}

	@Override
	public void Update(String serial){ }
}
