/*
 * Shows a vertically scrolling list of Parcelable items that are fetched page by page from a web
 * API, with pull-to-refresh and load-on-scroll. Subclasses set adapter, modelClass and baseUrl,
 * and optionally params and localOnly, before calling onCreateView, which builds the list and
 * wires up the refresh listener. loadPage merges the shared queryParams map with params into a URL
 * and runs an ApiRequestTask. Its callback appends the returned items, stores the next and
 * previous page URLs and redraws the adapter. A refresh sets refreshing, so the callback first
 * rebuilds the list and empties items; the endless scroll listener follows nextPageUrl with
 * refreshing cleared, so those pages are appended.
 */
package com.seltavia.android.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavia.android.R;
import com.seltavia.android.adapter.ItemListAdapter;
import com.seltavia.android.connection.network.ApiRequestTask;
import com.seltavia.android.connection.network.ResponseCallback;
import com.seltavia.android.model.PagedResult;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.EndlessScrollListener;
import com.seltavia.android.util.UrlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseLinearFragment<T extends Parcelable> extends Fragment implements View.OnClickListener {

    private final String tag = "BaseLinearFragment";

    protected ArrayList<T> items = new ArrayList<>();
    protected ItemListAdapter<T> adapter;
    protected Class modelClass;
    Context context;
    protected String baseUrl;
    protected boolean refreshing = false;
    protected LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Extra request parameters that are copied into queryParams on every loadPage call; they are
     * added after the refresh flag, so a key here overrides the value already in queryParams.
     */
    protected Map<String, String> params;
    /**
     * Kept across calls, so a key such as "refresh" stays until it is removed explicitly;
     * subclasses may seed it with keys of their own.
     */
    Map<String, String> queryParams = new HashMap<>();
    protected TextView emptyText;
    protected boolean loading = false, hasMore = false;
    /**
     * When true, pull-to-refresh only redraws the empty view and no endless scroll listener is
     * attached, so this class starts no network loads.
     */
    protected boolean localOnly = false;
    View rootView;
    SharedPreferences prefs;
    String nextPageUrl, previousUrl;
    EndlessScrollListener scrollListener;

    public BaseLinearFragment() {
    }

    // call this for every fragment using this abstract class
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();
        prefs = context.getSharedPreferences("Creds", Context.MODE_PRIVATE);

        View rootView = inflater.inflate(R.layout.fragment_base, container,
                false);

        setHasOptionsMenu(true);

        emptyText = (TextView) rootView
                .findViewById(R.id.tvFeedFragment);

        swipeRefresh = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipeRefreshLayout);
        this.rootView = rootView;

        // setupRecyclerView attaches adapter, so the subclass must create it before this call.
        setupRecyclerView(rootView);
        onLayoutReady();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A local-only list has nothing to fetch, so the spinner is stopped at once.
                if (localOnly) {
                    updateEmptyView();
                    swipeRefresh.setRefreshing(false);
                } else {
                    if (AppUtils.isNetworkConnected(context)) {
                        refreshing = true;
                        loadPage(baseUrl);
                    } else {
                        // Without a connection the spinner stops and the items are left unchanged.
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }
        });
        updateEmptyView();
        return rootView;
    }

    /**
     * Called once the list views have been set up
     */
    public abstract void onLayoutReady();

    public abstract void onDataLoaded();

    private void runTask(Class modClass, String baseurl, String query,
                           ResponseCallback callBack) {
        new ApiRequestTask<T>(modClass, baseurl, query, callBack).execute();
    }

    protected void loadPage(String url) {
        // A refresh asks for the first page again: it sends "refresh=true" and drops any "page"
        // key. A paging load removes the flag left over from an earlier refresh.
        if (refreshing) {
            queryParams.put("refresh", "true");
            queryParams.remove("page");
        } else
            queryParams.remove("refresh");
        if (params != null)
            queryParams.putAll(params);
        // The base URL argument is null; the whole request URL, built from url and queryParams, is
        // passed as the query.
        runTask(modelClass, null,
                new UrlBuilder().buildUrl(url, queryParams),
                new ResponseCallback<T>() {

                    @Override
                    public void onResponse(PagedResult<T> result) {
                        // A null result leaves the items and page URLs unchanged and only updates
                        // the empty view.
                        if (result != null) {
                            onDataLoaded();
                            if (swipeRefresh != null) {
                                if (swipeRefresh.isRefreshing())
                                    swipeRefresh.setRefreshing(false);
                            }
                            // Rebuilding empties items, so on a refresh the new page replaces the
                            // old data. For example, with 20 old items and 10 returned, a refresh
                            // ends with 10 items and a scroll load ends with 30.
                            if (refreshing) {
                                setupRecyclerView(rootView);
                                refreshing = false;
                            }
                            if (result.getItems() != null) {
                                if (items != null && items.size() > 0)
                                    items.addAll(result.getItems());
                                else
                                    items = result.getItems();
                            }
                            previousUrl = result.getPreviousUrl();
                            // Once the next URL is null, the endless listener stops requesting
                            // pages.
                            nextPageUrl = result.getNextUrl();
                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyView();
                    }
                });
    }

    public abstract void updateEmptyView();

    private void setupRecyclerView(View rootView) {
        if (items != null)
            items.clear();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (!localOnly) {
            // The previous listener is removed first, so only one endless listener stays attached
            // when this method runs again after a refresh.
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.addOnScrollListener(scrollListener = new EndlessScrollListener(
                    layoutManager) {
                @Override
                public void onLoadMore(int current_page) {
                    if (nextPageUrl != null) {
                        // Paging loads must append, so any pending refresh state is cleared before
                        // loading.
                        refreshing = false;
                        loadPage(nextPageUrl);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current items under "state_campaigns" in the outgoing state bundle.
        outState.putParcelableArrayList("state_campaigns", items);
    }

    @Override
    public void onClick(View v) {

    }
}
