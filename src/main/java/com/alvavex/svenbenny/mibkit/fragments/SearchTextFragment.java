/*
 * Shows a full-screen dialog that searches the plain-text files under an issue's verticalsText
 * folder and lists each match with a short highlighted snippet. Submitting a query of at least
 * three characters cancels any running search, clears the list and starts FetchResultsTask. That
 * task calls showResults once per vertical on a background thread, and each call appends to the
 * shared mSearchList. onPostExecute then binds that list to the ListView, releases the orientation
 * locked in onPreExecute and hides the loading panel. Tapping a result posts a SearchJumpEvent
 * with the result id and dismisses the dialog, and results are kept across recreation through the
 * saved instance state.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.SearchTextAdapter;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.SearchText;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class SearchTextFragment extends DialogFragment {

    private static final String LOG_TAG = "SearchTextFragment";
    private static final String READ_MIB_BACKWARDS = "read_mib_backwards";
    private static final String MIB_PATH = "mib_path";
    private static final String VERTICAL_LIST = "vertical_list";
    private static final String SEARCHED_LIST = "searched_list";
    private boolean mReadMibBackwards;
    /**
     * Set in onAttach and cleared in onDetach, so every use checks it for null before changing
     * orientation or building an adapter.
     */
    private Activity mActivity = null;
    private ListView mListView;
    private SearchView mSearchView;
    private String mMibPath;
    /**
     * One element per vertical of the issue; the search runs showResults once for each, and its
     * size is also the denominator of result labels when the issue has more than one vertical.
     */
    private ArrayList<VerticalListElement> mVerticalList;
    /**
     * Replaced by a fresh list at the start of every search run, filled by showResults and saved
     * under SEARCHED_LIST so results can be restored after recreation.
     */
    private ArrayList<SearchText> mSearchList;
    private SearchTextAdapter mSearchTextAdapter;
    private RelativeLayout mLoadingSearchedResultsLayout;
    /**
     * The most recently started search; cancelTask uses it to stop a run before a new one starts
     * or when the view goes away.
     */
    private FetchResultsTask mFetchResults = null;

    /**
     * Puts the issue path, its vertical list and the backwards-reading flag into the arguments,
     * which onCreateView reads back, so the values survive the fragment being recreated.
     */
    public static SearchTextFragment newInstance(MIBIssue mibIssue, boolean
            readMibBackwards) {
        SearchTextFragment fragment = new SearchTextFragment();

        Bundle args = new Bundle();
        args.putString(MIB_PATH, mibIssue.getMIBPath());
        args.putParcelableArrayList(VERTICAL_LIST, mibIssue.getVerticalList());
        args.putBoolean(READ_MIB_BACKWARDS, readMibBackwards);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity is kept, because orientation changes and adapter creation need one.
        if (context instanceof Activity)
        {
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here and in onDestroyView means a cancelled AsyncTask runs onCancelled
        // instead of onPostExecute, so it no longer touches the list or loading views of a
        // torn-down dialog.
        this.cancelTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.cancelTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the full-screen device default theme instead of a floating dialog window.
        this.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, which is why it is done here
        // on the freshly created dialog rather than after the view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The three arguments written by newInstance are loaded before any view setup, because
        // showResults and the analytics event depend on mMibPath and mVerticalList.
        final Bundle bundle = this.getArguments();
        // Get the path
        mMibPath = bundle.getString(MIB_PATH);
        // Get the list of verticals
        mVerticalList = bundle.getParcelableArrayList(VERTICAL_LIST);
        // Is it read backwards
        mReadMibBackwards = bundle.getBoolean(READ_MIB_BACKWARDS);

        // Inflate the layout
        final View dialogLayout = inflater.inflate(R.layout.search_text_dialog, container);

        // Populate the views
        this.mListView = (ListView) dialogLayout.findViewById(R.id.searched_list);
        this.mSearchView = (SearchView) dialogLayout.findViewById(R.id.search_text);
        this.mLoadingSearchedResultsLayout = (RelativeLayout) dialogLayout.findViewById
                (R.id.loading_searched_results_layout);

        this.mSearchView.setQueryHint(getResources().getString(R.string.mib_search_placeholder));

        // Expand
        this.mSearchView.setActivated(true);
        // Expanding and de-iconifying shows the text field at once, and clearFocus keeps the
        // keyboard from opening until the user taps the field.
        this.mSearchView.onActionViewExpanded();
        this.mSearchView.setIconified(false);
        this.mSearchView.clearFocus();

        // Framework-internal ids are looked up by name; if a platform lacks the view, findViewById
        // returns null, hence the null checks before recolouring the text and hint.
        final int searchPlateId = mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        final View searchPlate = this.mSearchView.findViewById(searchPlateId);

        if (searchPlate != null) {
            final int searchTextId = searchPlate.getContext().getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            final TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
            if (searchText != null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setHintTextColor(Color.WHITE);
            }
        }

        // Reset the state
        final int searchCloseButtonId = mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        final ImageView search_close_btn = (ImageView) this.mSearchView.findViewById
                (searchCloseButtonId);

        // The close button resets everything: it empties the results, blanks the query without
        // submitting it, stops any running search and hides the loading panel.
        search_close_btn.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                SearchTextFragment.this.clearResults();
                SearchTextFragment.this.mSearchView.setQuery("", false);
                SearchTextFragment.this.cancelTask();

                // Hide the loading
                SearchTextFragment.this.mLoadingSearchedResultsLayout.setVisibility(View.GONE);
            }
        });

        this.mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Shorter queries never start a task; they only clear old results and show the no-data
            // toast. For longer ones the old task is cancelled before clearing, so it cannot later
            // bind a stale list.
            public final boolean onQueryTextSubmit(String search) {

                // Only accept if it has at least 3 characters
                if (search.length() >= 3) {
                    SearchTextFragment.this.cancelTask();
                    SearchTextFragment.this.clearResults();
                    SearchTextFragment.this.startTask(search);
                } else {
                    SearchTextFragment.this.clearResults();
                    Toast.makeText(SearchTextFragment.this.getActivity(),
                            getResources().getString(R.string.mib_search_message_no_data), Toast
                                    .LENGTH_SHORT).show();
                }

                // Returning false leaves the SearchView to run its default submit handling after
                // this listener.
                return false;
            }

            public final boolean onQueryTextChange(String newText) {
                // Search runs only on submit; typing alone starts nothing.
                return false;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Acts only while the dialog is still showing, then posts the id built in
                // showResults as the jump path and dismisses.
                if(SearchTextFragment.this.getDialog() != null &&
                   SearchTextFragment.this.getDialog().isShowing())
                {
                    final SearchText searchText = (SearchText) adapterView.getItemAtPosition(i);
                    final String selectedTowerId = searchText.getId();

                    final SearchJumpEvent jumpEvent = new SearchJumpEvent();
                    jumpEvent.mPath = selectedTowerId;
                    EventBus.getDefault().post(jumpEvent);

                    SearchTextFragment.this.getDialog().dismiss();
                }
            }
        });

        // On recreation the saved results are shown again, but an adapter is built only when an
        // activity is attached and the list has at least one entry.
        if (savedInstanceState != null && savedInstanceState.containsKey(SEARCHED_LIST)) {
            this.mSearchList = savedInstanceState.getParcelableArrayList(SEARCHED_LIST);
            if (this.mActivity != null && this.mSearchList != null && this.mSearchList.size() > 0) {
                this.mSearchTextAdapter = new SearchTextAdapter(mActivity, R.layout
                        .searched_list_results, this.mSearchList);
                this.mListView.setAdapter(mSearchTextAdapter);
            }
        }

        return dialogLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Store the search event
        final IssueEvents searchEvent = new IssueEvents();
        // Records one "Issue search" analytics event per activity creation, using the issue id
        // derived from mMibPath.
        searchEvent.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("Issue " +
                "search"));
        searchEvent.setProduct_id(IssueIdFromPath.getIssueID(this.mMibPath));
        searchEvent.setAnalytics_type("issue");
        PushEventInDB.getInstance().insertInDB(getActivity(), searchEvent);
    }

    /**
     * Called for one vertical per run. It scans mMibPath/verticalsText for .txt files whose name's
     * first segment equals the vertical's link, and adds one SearchText to mSearchList for each
     * occurrence of the query in such a file.
     */
    private void showResults(VerticalListElement verticalListElement, String query) {

        final File searcheableFiles = new File(mMibPath + File.separator + "verticalsText");

        if (searcheableFiles.exists() == true) {
            final File[] listFile = searcheableFiles.listFiles();

            for (int i = 0; i < listFile.length; i++) {
                final int index = i;

                if (listFile[i].isFile() && listFile[i].getName().endsWith(".txt")) {
                    // Keeps only the part after the last slash, i.e. the bare file name.
                    final String modifiedFileName = listFile[i].toString().substring
                            (listFile[i].toString().lastIndexOf("/")+1);
                    // The name without extension is split on the literal "m@g+". For example
                    // "introm@g+12m@g+slide-3.txt" gives segments "intro", "12" and "slide-3": the
                    // link, an id part and a slide part.
                    final String[] formatedName = FilenameUtils.removeExtension
                            (modifiedFileName).split("m\\@g\\+");

                    // If the link is the one we are looking for let's manage the results
                    if (verticalListElement.getLink().equals(formatedName[0])) {

                        // Lines are appended without separators, so a match may span a line break
                        // and snippets show the text run together.
                        final StringBuilder text = new StringBuilder();
                        String line;
                        BufferedReader br = null;

                        try {
                            br = new BufferedReader(new FileReader(listFile[index]));
                            while ((line = br.readLine()) != null) {
                                text.append(line);
                            }
                            br.close();
                        } catch (IOException e) {
                            //You'll need to add proper error handling here
                        }

                        // Both sides are lowercased for a case-insensitive search, while snippet
                        // text is cut from the original at the same indices.
                        final String textContent = text.toString().toLowerCase();
                        final String inputQuery = query.toLowerCase();
                        int lastIndex = 0;

                        while (lastIndex != -1) {

                            lastIndex = textContent.indexOf(inputQuery, lastIndex);
                            String QueryResult = null;

                            if (lastIndex != -1) {
                                // The matched text is wrapped in yellow bold HTML.
                                QueryResult = "<font color='#FFFF00'><b>" + text.toString()
                                        .substring(lastIndex, lastIndex + query.length()) +
                                        "</b></font>";
                                String PreResult = text.toString().substring(0,lastIndex);
                                String PostResult = text.toString().substring(lastIndex + query
                                        .length(),
                                        lastIndex + query.length());
                                // A prefix is shown only when at least 20 characters precede the
                                // match. With a match at index 50, the prefix is "..." plus
                                // characters 30 to 49; with a match at index 12, it is empty.
                                if (PreResult.length() >= 20)
                                    PreResult = "..." + PreResult.substring(PreResult.length() -
                                            20);
                                else
                                    PreResult = "";

                                // The 20 characters after the match plus "..." are used when the
                                // text is long enough. For a 4-character query at index 50, this
                                // needs a length of at least 74 and takes characters 54 to 73.
                                if ((lastIndex + query.length() + 20) <= text.toString().length()) {
                                    PostResult = text.toString().substring(lastIndex + query
                                            .length(), lastIndex + query.length() + 20) + "...";
                                } else
                                    PostResult = text.toString().substring(lastIndex + query.length
                                            (), lastIndex + query.length()) + "...";

                                // Advancing by one instead of by the query length also finds
                                // overlapping matches, so "aa" in "aaa" yields two results.
                                lastIndex += 1;

                                QueryResult = PreResult + QueryResult + PostResult;

                                // With a single vertical the label counts over the files in the
                                // folder. For part "slide-3" and 8 files, the label is "3/8" and
                                // the id is verticalId/slide-3/12.
                                if (this.mVerticalList.size() == 1) {
                                    if (formatedName[2].contains("slide")) {
                                        final String[] slideNumber = formatedName[2].split("-");
                                        this.mSearchList.add(new SearchText(verticalListElement
                                                .getId() + "/" + formatedName[2] + "/" +
                                                formatedName[1], verticalListElement.getName(),
                                                QueryResult, slideNumber[1] + "/" + listFile
                                                .length));
                                    } else
                                        this.mSearchList.add(new SearchText(verticalListElement
                                                .getId() + "/" + formatedName[2] + "/" +
                                                formatedName[1], verticalListElement.getName(),
                                                QueryResult, formatedName[2] + "/" + listFile
                                                .length));
                                } else {
                                    // With several verticals the label is the file's third name
                                    // segment over the vertical count, such as "slide-3/5".
                                    this.mSearchList.add(new SearchText(verticalListElement
                                            .getId() + "/" + formatedName[2] + "/" + formatedName[1],
                                            verticalListElement.getName(), QueryResult,
                                            formatedName[2] + "/" + this.mVerticalList.size()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void clearResults() {
        if (this.mSearchList != null && this.mSearchList.size() > 0)
            this.mSearchList.clear();

        // Removing the adapter empties the visible list even when mSearchList is already empty or
        // null.
        this.mListView.setAdapter(null);
    }

    private void startTask(String query){
        // An AsyncTask instance can execute only once, so each search creates a new one.
        this.mFetchResults = new FetchResultsTask();
        this.mFetchResults.execute(new String[]{query});
    }

    /**
     * cancel returns false when the task already finished or was cancelled, and then onPostExecute
     * has already restored the orientation. Only a real cancellation needs it restored here.
     */
    private void cancelTask(){
        if(this.mFetchResults != null && this.mFetchResults.cancel(true)
                && this.mActivity != null)
            this.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(SEARCHED_LIST, this.mSearchList);
    }

    /**
     * Raw AsyncTask whose single parameter is the query and whose result is the filled
     * mSearchList.
     */
    private final class FetchResultsTask extends AsyncTask {

        private FetchResultsTask(){
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            final String[] params = (String[]) objArr;

            // A new list is started for each run, and showResults appends to it for every vertical
            // in order.
            SearchTextFragment.this.mSearchList = new ArrayList<>();
            for (int i = 0; i < SearchTextFragment.this.mVerticalList.size(); i++) {
                SearchTextFragment.this.showResults(SearchTextFragment.this.mVerticalList.get(i),
                        params[0]);
            }

            return SearchTextFragment.this.mSearchList;
        }

        protected final void onPostExecute(Object obj) {
            ArrayList list = (ArrayList) obj;
            super.onPostExecute(list);

            // An empty result shows the no-data toast and leaves the list as it is.
            if (list != null && list.size() == 0)
                Toast.makeText(SearchTextFragment.this.getActivity(), SearchTextFragment.this
                        .getResources()
                        .getString(R.string.mib_search_message_no_data), Toast.LENGTH_SHORT).show();

            // The adapter is built only with an attached activity, since it needs a context.
            if (SearchTextFragment.this.mActivity != null && list != null && list.size() > 0) {
                SearchTextFragment.this.mSearchTextAdapter = new SearchTextAdapter
                        (SearchTextFragment.this.mActivity,
                                R.layout.searched_list_results, list);
                SearchTextFragment.this.mListView.setAdapter(SearchTextFragment.this
                        .mSearchTextAdapter);
            }

            /**
             * Allow the mib docker to deal again with the orientation
             * we were locked
             */
            // TODO verify if we want to always allow or lock the orientation here
            if(SearchTextFragment.this.mActivity != null){
                // Releases the orientation lock set in onPreExecute, letting the activity rotate
                // freely again.
                SearchTextFragment.this.mActivity.setRequestedOrientation(ActivityInfo
                        .SCREEN_ORIENTATION_FULL_SENSOR);
            }

            // Hide the loading
            SearchTextFragment.this.mLoadingSearchedResultsLayout.setVisibility(View.GONE);
        }

        /**
         * Lock the orientation before the execution
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            if(SearchTextFragment.this.mActivity != null){

                // Locks the current orientation, allowing only its two sensor variants, so the
                // screen cannot rotate between portrait and landscape while the search runs.
                final int mibOrientation = SearchTextFragment.this.getResources()
                        .getConfiguration().orientation;
                if (mibOrientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    SearchTextFragment.this.mActivity.setRequestedOrientation(ActivityInfo
                            .SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    SearchTextFragment.this.mActivity.setRequestedOrientation(ActivityInfo
                            .SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            // Show the loading
            SearchTextFragment.this.mLoadingSearchedResultsLayout.setVisibility(View.VISIBLE);
        }
    }
}
