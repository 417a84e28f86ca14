/*
 * Binds a list of SearchText results to rows from a layout chosen by the caller, filling in a
 * name, an excerpt rendered from HTML and a page field. getView reads each entry straight from the
 * list passed to the constructor.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.SearchText;

import java.util.ArrayList;

public class SearchTextAdapter extends ArrayAdapter<SearchText> {

    private Context mContext;
    private int mResource;
    private SearchText mSearchText;
    private ArrayList<SearchText> mSearchList;
    private TextView mName;
    private TextView mSearchedText;
    private TextView mSearchedPage;

    public SearchTextAdapter(Context context, int resource, ArrayList<SearchText> objects) {
        super(context, resource, objects);

        this.mContext = context;
        this.mResource = resource;
        this.mSearchList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new row is inflated on every call without a parent, and the TextView fields are
        // overwritten to point at this row's views.
        View row = inflater.inflate(mResource, null,false);
        mName = (TextView)row.findViewById(R.id.name);
        mSearchedText = (TextView)row.findViewById(R.id.searched_text);
        mSearchedPage = (TextView)row.findViewById(R.id.searched_page);
        mSearchText = mSearchList.get(position);
        mName.setText(mSearchText.getName());
        // The excerpt is parsed as HTML, so any markup in it appears as styled text rather than as
        // tags.
        mSearchedText.setText(Html.fromHtml(mSearchText.getSearchedText()));
        mSearchedPage.setText(mSearchText.getSearchedPage());

        return row;
    }
}
