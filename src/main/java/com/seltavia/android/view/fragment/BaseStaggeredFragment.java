/*
 * Shows web API results in a two-column staggered grid with pull-to-refresh and load-on-scroll,
 * and can hide a floating action button while the user scrolls. Subclasses set adapter,
 * modelClass, baseUrl, params and showFab before onCreateView, and set the latitude and longitude
 * fields before loading. Each loadPage call sends the coordinates together with the shared
 * queryParams. Its callback appends the returned items and stores the paging URLs, message, prompt
 * and success flag, then hands the result to onDataReceived. A refresh rebuilds the grid and
 * empties items, so the new page replaces the old one; the endless scroll listener follows nextUrl
 * and appends.
 */
package com.seltavia.android.view.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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

public abstract class BaseStaggeredFragment<T extends Parcelable> extends Fragment
        implements View.OnClickListener {

    private final String tag = "BaseStaggeredFragment";

    protected ArrayList<T> items = new ArrayList<>();
    protected ItemListAdapter<T> adapter;
    protected Class modelClass;
    Context context;
    protected String baseUrl;
    String previousUrl, prompt, message, nextUrl;
    protected boolean refreshing = false;
    /**
     * Set from result.isSuccess() on each non-null response.
     */
    boolean hasMore;
    private StaggeredGridLayoutManager layoutManager;
    private EndlessScrollListener scrollListener;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    protected Map<String, String> params;
    Map<String, String> queryParams = new HashMap<>();
    protected boolean showFab = false;
    /**
     * Sent with every request; while a field is unset, String.valueOf turns it into the text
     * "null".
     */
    Double latitude, longitude;

    TextView emptyText;
    View rootView;
    SharedPreferences prefs;

    public BaseStaggeredFragment() {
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

        // The RecyclerView is found only once, here. setupRecyclerView reuses it, so the FAB
        // listener added below survives later rebuilds, which swap only the endless listener.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // showFab is read only here, so it must be set before this method runs.
        if (showFab) {

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // The FAB returns once scrolling stops. It is looked up in the host activity,
                    // so the activity's layout must contain fab_add_campaign.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Show the FAB
                        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_add_campaign);
                        fab.show();
                    }
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Hide the FAB when scrolling down, or when scrolling up while it is shown
                    if (dy > 0 || dy < 0 && ((FloatingActionButton) getActivity().findViewById(R.id.fab_add_campaign)).isShown()) {
                        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab_add_campaign);
                        fab.hide();
                    }
                }
            });
        }

        emptyText = (TextView) rootView
                .findViewById(R.id.tvFeedFragment);

        swipeRefresh = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipeRefreshLayout);
        this.rootView = rootView;
        setupRecyclerView(rootView);
        updateEmptyView();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Without a connection the spinner stops and the grid is left as it is.
                if (AppUtils.isNetworkConnected(context)) {
                    refreshing = true;
                    loadPage(baseUrl);
                } else {
                    swipeRefresh.setRefreshing(false);
                }

            }
        });

        // Lets the subclass set up its view before any data arrives, so it must accept a null
        // result.
        onDataReceived(null);
        return rootView;
    }

    public abstract void onDataReceived(PagedResult<T> result);

    public abstract void onDataLoaded();

    private void runTask(Class modClass, String baseurl, String query,
                           ResponseCallback callBack) {
        new ApiRequestTask<T>(modClass, baseurl, query, callBack).execute();
    }

    protected void loadPage(String url) {
        // put replaces the earlier coordinates, so each page request carries the current latitude
        // and longitude values.
        queryParams.put("lat", String.valueOf(latitude));
        queryParams.put("long", String.valueOf(longitude));

        // A refresh sends "refresh=true" and drops "page" so that the first page comes back; a
        // paging load removes the leftover flag.
        if (refreshing) {
            queryParams.put("refresh", "true");
            queryParams.remove("page");
        } else
            queryParams.remove("refresh");
        if (params != null)
            queryParams.putAll(params);
        runTask(modelClass, null,
                new UrlBuilder().buildUrl(url, queryParams),
                new ResponseCallback<T>() {

                    @Override
                    public void onResponse(PagedResult<T> result) {
                        if (result != null) {
                            onDataLoaded();
                            if (swipeRefresh != null) {
                                if (swipeRefresh.isRefreshing())
                                    swipeRefresh.setRefreshing(false);
                            }
                            // Rebuilding empties items, so on a refresh the returned page replaces
                            // the old list instead of being appended.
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
                            nextUrl = result.getNextUrl();
                            message = result.getMessage();
                            // hasMore mirrors the response's success flag, not whether a next page
                            // exists; nextUrl alone drives paging.
                            hasMore = result.isSuccess();
                            prompt = result.getPrompt();

                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();

                        }
                        // Called for every response, including a null one, in place of
                        // updateEmptyView; the subclass decides what to show.
                        onDataReceived(result);
                    }
                });
    }

    public abstract void updateEmptyView();

    private void setupRecyclerView(View rootView) {
        if (items != null)
            items.clear();
        recyclerView.setHasFixedSize(true);

        // Two columns laid out vertically.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Keeps a single endless listener after a refresh rebuild; other scroll listeners, such as
        // the FAB one, stay attached.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener = new EndlessScrollListener(
                layoutManager) {
            @Override
            public void onLoadMore(int current_page) {

                if (nextUrl != null) {
                    // Paging loads clear refreshing so that the callback appends instead of
                    // rebuilding.
                    refreshing = false;
                    loadPage(nextUrl);
                }
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("state_campaigns", items);
    }

    @Override
    public void onClick(View v) {

    }
}
