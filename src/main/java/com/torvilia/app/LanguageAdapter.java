/*
 * Supplies language names to a list, reusing the list_entry row layout. Each row shows only the
 * title, plus a checkmark when its code matches Config.LANGUAGE; the online, temperature and arrow
 * parts are hidden.
 */
package com.torvilia.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {
	private Activity activity;
    private ArrayList<String> data;
    /**
     * The inflater is static, so each new adapter replaces it for every instance.
     */
    private static LayoutInflater inflater=null;

    public LanguageAdapter(Activity a, ArrayList<String> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }
    public void clearData() { data.clear(); }
    public Object getItem(int position) { return data.get(position); }
    public long getItemId(int position) { return position; }

    public View getView(int position, View view, ViewGroup parent) {
        View vi=view;
        // A recycled row is reused as is, and a new one is inflated only when none is passed in.
        if(view==null) vi=inflater.inflate(R.layout.list_entry, null);
        String language=data.get(position);
        // Setting all values in listview
        TextView rtvTitle=(TextView) vi.findViewById(R.id.list_entry_title);rtvTitle.setText(language);
        vi.findViewById(R.id.list_entry_online).setVisibility(View.GONE);
        vi.findViewById(R.id.list_entry_temperature).setVisibility(View.GONE);
        ImageView ivCheckmark=(ImageView) vi.findViewById(R.id.list_entry_checkmark);
        // position indexes Config.langCodes, so data must follow the order of Config.languages; a
        // position past the end of langCodes throws.
        if(Config.LANGUAGE.equals(Config.langCodes[position])) ivCheckmark.setVisibility(View.VISIBLE);
        else ivCheckmark.setVisibility(View.GONE);
        vi.findViewById(R.id.list_entry_arrow).setVisibility(View.GONE);
        return vi;
    }
}
