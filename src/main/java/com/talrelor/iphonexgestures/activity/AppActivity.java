/*
 * Shows every launchable app except this one in a searchable list, so the user can pick the app a
 * gesture should open. The pick is saved under the preference keys chosen by the "from" extra, and
 * then the activity closes. Each resume runs GetListBG, which builds a sorted app list off the UI
 * thread and copies it into two lists: listSearch, the full set used for searching, and list,
 * which backs the adapter and holds what is shown. Text typed into the toolbar SearchView runs
 * DataFilter over listSearch and refills list in place. A banner ad is requested at creation and
 * shown once it loads.
 */
package com.talrelor.iphonexgestures.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrelor.iphonexgestures.R;
import com.talrelor.iphonexgestures.adapter.SelectAppAdapter;
import com.talrelor.iphonexgestures.model.AppItem;
import com.talrelor.iphonexgestures.util.ConvertString;
import com.talrelor.iphonexgestures.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Filterable, View.OnClickListener{

    private ListView listView;
    private TextView searchText;
    /**
     * Items currently shown. The adapter is built on this same instance, so clearing and refilling
     * it changes what is displayed after notifyDataSetChanged, and onItemClick indexes it by
     * display position.
     */
    private ArrayList list;
    private ProgressBar progressBar;
    private SelectAppAdapter adapter;
    /**
     * Full unfiltered app list from the last load. It is the only source DataFilter searches, so a
     * narrowed search never loses items.
     */
    private ArrayList<AppItem> listSearch = new ArrayList<>();
    private ConvertString mConvertString;
    /**
     * Created on first getFilter call and reused for every later query.
     */
    private DataFilter dataFilter;
    private AdView mAdView;
    /**
     * Gesture code that selects which preference keys onItemClick writes. It stays 0 when the
     * extra is absent.
     */
    private int from = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        list = new ArrayList();
        progressBar = findViewById(R.id.progressBar);
        mConvertString = new ConvertString();
        listView = findViewById(R.id.addListNumber);
        listView.setOnItemClickListener(this);
        // getIntExtra already returns the default 0 when no "from" extra was passed.
        try {
            from = getIntent().getIntExtra("from", 0);
        }catch (Exception e)
        {

        }

        // Admob
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");


        mAdView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // The ad view is made visible only from onAdLoaded, so it is not shown unless an ad
        // actually arrives.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                showAd(true);
            }
        });
    }


    /**
     * Null-guarded, so it does nothing if the ad view was not found in the layout.
     */
    private void showAd(boolean status) {
        if(mAdView != null) {
            if(status) {
                mAdView.setVisibility(View.VISIBLE);
            } else {
                mAdView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so apps installed while away appear on return. Because
        // onPostExecute refills list with everything and sets a fresh adapter, any search text
        // left in the box is not reapplied to the reloaded list.
        new GetListBG().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

    }

    private class GetListBG extends AsyncTask<Void, String, ArrayList<AppItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is hidden again in onPostExecute whether or not loading succeeded.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected ArrayList<AppItem> doInBackground(Void... params) {
            // Runs getListApp on a worker thread because querying and labelling every launcher
            // activity can be slow.
            return getListApp();
        }

        @Override
        protected void onPostExecute(ArrayList<AppItem> arrayList) {
            super.onPostExecute(arrayList);
            // Both lists are cleared before refilling, so repeated resumes do not duplicate
            // entries.
            if(listSearch != null && !listSearch.isEmpty()) {
                listSearch.clear();
            }
            if(list != null && !list.isEmpty()) {
                list.clear();
            }
            // A null result means getListApp failed. Both lists stay empty and no new adapter is
            // set.
            if(arrayList != null) {
                for(AppItem appItem: arrayList) {
                    listSearch.add(appItem);
                    list.add(appItem);
                }
                // The adapter shares list rather than a copy, which is what lets DataFilter update
                // the display just by editing list.
                adapter = new SelectAppAdapter(AppActivity.this, list);
                listView.setAdapter(adapter);

            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Orders apps by label with a Collator for the default locale, so accents and case sort the
     * way that locale expects rather than by raw character codes.
     */
    private static class AlphaComparator implements Comparator<AppItem>
    {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppItem appOne, AppItem appTwo)
        {
            // An item that is null or has a null label is placed before the other item. For
            // example, comparing a null label with "Maps" gives -1, and the reverse gives 1.
            if(appOne == null || appOne.getAppLabel() == null) {
                return -1;
            }else if(appTwo == null || appTwo.getAppLabel() == null) {
                return 1;
            }else  {
                return sCollator.compare(appOne.getAppLabel(), appTwo.getAppLabel());
            }
        }
    }

    /**
     * Returns a list sorted by label, or null if anything throws.
     */
    private ArrayList getListApp() {
        try {
            ArrayList<AppItem> newApps = new ArrayList();
            PackageManager mPm = getPackageManager();
            // Matching MAIN plus LAUNCHER finds the activities that appear in the home screen
            // launcher. An app with several such activities shows up once per activity.
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = mPm
                    .queryIntentActivities(launcherIntent, PackageManager.GET_META_DATA);

            int i = 0;
            for (ResolveInfo info : apps) {
                String title = info.activityInfo.loadLabel(mPm).toString();
                String packName = info.activityInfo.packageName;

                // Skips this app's own package so it cannot be bound to its own gestures.
                if (!packName.equals(getPackageName())) {
                    AppItem appItem = new AppItem(i, title, packName);
                    newApps.add(appItem);
                    i = i + 1;
                }
            }

            AlphaComparator sDisplayNameComparator = new AlphaComparator();
            Collections.sort(newApps, sDisplayNameComparator);
            // Ids are renumbered after sorting so each id equals the item's position in the full
            // list. For example, apps loaded as B, A, C first get ids 0, 1, 2. After sorting they
            // are A, B, C, and they again get ids 0, 1, 2 in that order.
            for(int j = 0;j<newApps.size();j++) {
                newApps.get(j).setId(j);
            }
            return newApps;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i refers to list, which holds the filtered items on screen, so the clicked row
        // and the saved app match even during a search.
        AppItem appItem = (AppItem) list.get(i);
        // These from codes must match the SET_APP codes that OpenAppActivity reads: 0 swipe up, 1
        // left, 2 right, 3 up-down, 4 left-down, 5 fast swipe, 7 up hold, 8 left hold, 9 right
        // hold. Any other value saves nothing but still closes.
        if(from == 0 ) {
            // Each branch stores the chosen package under its *_APP key and writes 12 under the
            // gesture's int key.
            Utils.setData(AppActivity.this, "SWIPE_UP_APP", appItem.getPackageName());
            Utils.setInt(AppActivity.this, "SWIPE_UP", 12);
        }else if(from == 1 ) {
            Utils.setData(AppActivity.this, "SWIPE_LEFT_APP", appItem.getPackageName());
            Utils.setInt(AppActivity.this, "SWIPE_LEFT", 12);
        }else if(from == 2 ) {
            Utils.setData(AppActivity.this, "SWIPE_RIGHT_APP", appItem.getPackageName());
            Utils.setInt(AppActivity.this, "SWIPE_RIGHT", 12);
        }else if(from == 3 ) {
            Utils.setData(AppActivity.this, "UP_DOWN_APP", appItem.getPackageName());
            Utils.setInt(AppActivity.this, "UP_DOWN", 12);
        }else if(from == 4) {
            Utils.setData(AppActivity.this, "LEFT_DOWN_APP", appItem.getPackageName());
            Utils.setInt(AppActivity.this, "LEFT_DOWN", 12);
        }else if(from == 5) {
            Utils.setData(AppActivity.this, "FAST_SWIPE_APP", appItem.getPackageName());
            Utils.setInt(AppActivity.this, "RIGHT_DOWN", 12);
        }else if(from == 7) {
            Utils.setData(AppActivity.this, "UP_HOLD_APP", appItem.getPackageName());
            Utils.setInt(AppActivity.this, "UP_HOLD", 12);
        }else if(from == 8) {
            Utils.setData(AppActivity.this, "LEFT_HOLD_APP", appItem.getPackageName());
            Utils.setInt(AppActivity.this, "LEFT_HOLD", 12);
        }else if(from == 9) {
            Utils.setData(AppActivity.this, "RIGHT_HOLD_APP", appItem.getPackageName());
            Utils.setInt(AppActivity.this, "RIGHT_HOLD", 12);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The SearchView is given this activity's searchable configuration from the system
        // SearchManager.
        getMenuInflater().inflate(R.menu.add_app, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The SearchView's inner text field is found by its support library id. If it is not
        // found, typing does not filter the list.
        searchText = searchView.findViewById(R.id.search_src_text);
        if(searchText != null) {
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(getFilter() != null) {
                        // Filtering runs again on every keystroke, including deletions, so
                        // clearing the box restores the full list.
                        getFilter().filter(s.toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        // Returning true makes the menu, including the search item, appear.
        return true;
    }

    @Override
    public Filter getFilter() {
        // Lazy creation means every keystroke reuses one filter instance.
        if(dataFilter == null) {
            dataFilter = new DataFilter();
        }
        return dataFilter;
    }

    private class DataFilter extends android.widget.Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<AppItem> filters = new ArrayList<>();
            if (constraint != null && constraint.length() != 0) {
                // Both the label and the typed text go through ConvertStringImp, then match as a
                // substring.
                String query = mConvertString.ConvertStringImp(constraint.toString());
                for (AppItem row : listSearch) {
                    if (mConvertString.ConvertStringImp(row.getAppLabel()).contains(query)) {
                        filters.add(row);
                    }
                }
                results.values = filters;
                results.count = filters.size();
            } else {
                for (AppItem ai : listSearch) {
                    filters.add(ai);
                }
                results.values = filters;
                results.count = filters.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // No matches leaves list empty, so the screen shows no rows instead of keeping stale
            // results.
            if (results.count == 0) {
                if (list != null && !list.isEmpty()) {
                    list.clear();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (list != null && !list.isEmpty()) {
                    list.clear();
                }
                // FilterResults.values is typed as Object, so it is cast back to the list that
                // performFiltering built.
                ArrayList<AppItem> mRows = (ArrayList<AppItem>) results.values;
                for(AppItem item: mRows) {
                    list.add(item);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
