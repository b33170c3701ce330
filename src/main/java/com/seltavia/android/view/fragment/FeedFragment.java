/*
 * Shows a staggered feed of ChatInfo cards for the user's area, building the card adapter and
 * request setup in onCreateView before calling the base class's onCreateView. fetchLocation finds
 * coordinates from the fields, then AppState, then a prefs cache younger than an hour; failing
 * that it asks for permission or a fix, and the LocationTracker callback re-enters fetchLocation.
 * With coordinates, loadCampaigns pages from baseUrl when online, or reads repository rows by a
 * 6-character geohash when offline. onDataReceived then sets the empty text and snackbars, and
 * onDataLoaded stores the geohash in prefs; refresh rebuilds the fragment by detaching and
 * reattaching it.
 */
package com.seltavia.android.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.seltavia.android.R;
import com.seltavia.android.adapter.ItemListAdapter;
import com.seltavia.android.app.AppState;
import com.seltavia.android.background.LocationTracker;
import com.seltavia.android.config.ApiUrls;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.data.CampaignRepository;
import com.seltavia.android.model.ChatInfo;
import com.seltavia.android.model.PagedResult;
import com.seltavia.android.util.AppUtils;
import com.seltavia.android.util.LocationPermissionHelper;
import com.seltavia.android.util.VolleyManager;
import com.seltavia.android.view.activity.AddPostActivity;
import com.seltavia.android.view.activity.DetailsActivity;
import com.seltavia.android.view.activity.EnlistEnclosureActivity;
import com.seltavia.android.view.activity.MapsActivity;

import java.util.HashMap;

public class FeedFragment extends BaseStaggeredFragment<ChatInfo> {

    private final String logTag = "FeedFragment";

    /**
     * Created only when fetchLocation finds the location permission missing.
     */
    LocationPermissionHelper permissionHelper;
    CampaignRepository repository;
    /**
     * Replaced on every onCreateView; its callback uses only the first Location it receives.
     */
    LocationTracker locationProvider;

    /**
     * Holds the last detach/attach transaction built by refresh.
     */
    FragmentTransaction transaction;

    public FeedFragment() {
    }


    /**
     * Replaces the inherited adapter; onCreateView calls it before super.onCreateView so the base
     * class gets this adapter and not an older one.
     */
    private void initAdapter() {
        adapter = new ItemListAdapter<ChatInfo>(getActivity(), new ItemListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(view.getContext(), DetailsActivity.class);
                Bundle bundle = new Bundle();
                // position indexes this fragment's items list, so it must hold the same entries,
                // in the same order, as the adapter shows.
                bundle.putSerializable("Campaign", items.get(position));
                intent.putExtras(bundle);
                // Started on the activity, so the result first reaches the activity's
                // onActivityResult rather than coming straight to this fragment's.
                getActivity().startActivityForResult(intent, 1234);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }) {

            @Override
            protected View createItemView(Context context, ViewGroup parent, int viewType) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return layoutInflater.inflate(R.layout.card_layout, parent, false);
            }

            // Both image branches set backgrounds, image URL and text colour, and every badge's
            // visibility is set, so a card's look depends only on the current item.
            @Override
            protected void bindItem(ChatInfo item, ItemViewHolder holder) {
                if (item != null) {
                    TextView header = (TextView) holder.findView(R.id.txtHeader);
                    TextView dateTime = (TextView) holder.findView(R.id.tv_dateTime);
                    FrameLayout ratingColourRecent = (FrameLayout) holder.findView(R.id.rating_color_recent);
                    FrameLayout ratingColorTopRated = (FrameLayout) holder.findView(R.id.rating_color_top_rated);
                    FrameLayout ratingColorBottomRated = (FrameLayout) holder.findView(R.id.rating_color_bottom_rated);
                    FrameLayout ratingColorOther = (FrameLayout) holder.findView(R.id.rating_color_other);
                    ImageView imgViewNode = (ImageView) holder.findView(R.id.img_view_node);
                    ImageView imgViewIsAdminPost = (ImageView) holder.findView(R.id.img_view_is_admin_post);

                    header.setText(item.getJid());
                    dateTime.setText(AppUtils.formatTimeAgo(item.getUpdatedTime()));

                    NetworkImageView img = (NetworkImageView) holder.findView(R.id.network_img_view);

                    // A non-null description marks an image card: gradients behind the header and
                    // date, white text, and the image loaded from the note if present, else from
                    // the description.
                    if (item.getDescription() != null) {
                        // setBackground exists only from API 16 (Jelly Bean); older devices need
                        // the deprecated setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            header.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_gradient_upward));
                        } else {
                            header.setBackground(getResources().getDrawable(R.drawable.image_gradient_upward));
                        }

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            dateTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_gradient_downward));
                        } else {
                            dateTime.setBackground(getResources().getDrawable(R.drawable.image_gradient_downward));
                        }

                        if (item.getNote() != null) {
                            img.setImageUrl(item.getNote(), VolleyManager.getInstance().getImageLoader());
                        } else {
                            img.setImageUrl(item.getDescription(), VolleyManager.getInstance().getImageLoader());
                        }
                        header.setTextColor(Color.WHITE);
                        dateTime.setTextColor(Color.WHITE);
                    } else {
                        // A null image URL clears any image the view was showing, and background
                        // resource 0 removes the gradients.
                        header.setBackgroundResource(0);
                        dateTime.setBackgroundResource(0);
                        img.setImageUrl(null, VolleyManager.getInstance().getImageLoader());
                        // A fresh TextView supplies the theme's default text colours; the date
                        // line then copies the header's.
                        header.setTextColor(new TextView(context).getTextColors());
                        dateTime.setTextColor(header.getTextColors());
                    }

                    // All four badges are hidden first, then exactly one is shown, in priority
                    // order: unread count above 3, then updated within the last 3600 seconds, then
                    // a negative count. E.g. count 5 updated 10 minutes ago shows top-rated; count
                    // -1 updated 30 minutes ago shows recent; count -1 updated 2 hours ago shows
                    // bottom-rated.
                    ratingColourRecent.setVisibility(View.INVISIBLE);
                    ratingColorTopRated.setVisibility(View.INVISIBLE);
                    ratingColorBottomRated.setVisibility(View.INVISIBLE);
                    ratingColorOther.setVisibility(View.INVISIBLE);
                    if (item.getUnreadCount() > 3) {
                        ratingColorTopRated.setVisibility(View.VISIBLE);
                    } else if (AppUtils.nowInSeconds() - item.getUpdatedTime() <= 3600) {
                        ratingColourRecent.setVisibility(View.VISIBLE);
                    } else if (item.getUnreadCount() < 0) {
                        ratingColorBottomRated.setVisibility(View.VISIBLE);
                    } else {
                        ratingColorOther.setVisibility(View.VISIBLE);
                    }

                    // The null check must come first, since equalsIgnoreCase is called on the
                    // thumbnail value; "private" in any case shows the icon.
                    if (item.getThumbnail() != null && item.getThumbnail().equalsIgnoreCase("PRIVATE")) {
                        imgViewNode.setVisibility(View.VISIBLE);
                    } else {
                        imgViewNode.setVisibility(View.GONE);
                    }

                    if (item.isMuted()) {
                        imgViewIsAdminPost.setVisibility(View.VISIBLE);
                    } else {
                        imgViewIsAdminPost.setVisibility(View.GONE);
                    }

                }
            }
        };
    }

    /**
     * The new-posts counter is cleared even when the fragment is not attached; only an added
     * fragment is rebuilt.
     */
    private void refresh() {
        AppUtils.clearNewPostsCounter();
        if (isAdded()) {
            // Rebuild this fragment by running it through a new transaction
            transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Set to true before the commit and never cleared in this class.
            refreshing = true;
            // Detach then attach in one transaction destroys this fragment's view and runs
            // onCreateView again.
            transaction.detach(this);
            transaction.attach(this);
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        modelClass = ChatInfo.class;
        showFab = true;
        // Private prefs holding the cached location read by fetchLocation and the geohash keys
        // written by onDataLoaded.
        prefs = context.getSharedPreferences("Creds", Context.MODE_PRIVATE);
        params = new HashMap<>();

        // An existing repository is kept when the view is recreated.
        if (repository == null) repository = CampaignRepository.getInstance(getActivity());
        // Errors are ignored; only a Location result stops updates and re-runs fetchLocation,
        // which now finds the fields set.
        locationProvider = new LocationTracker(context, new UserCallback() {
            @Override
            public void onResult(String error, Object result) {
                Location loc;
                if (result != null && result instanceof Location) {
                    loc = (Location) result;
                    if (loc != null) {
                        locationProvider.stopUpdates();
                        latitude = loc.getLatitude();
                        longitude = loc.getLongitude();
                        fetchLocation();
                    }
                }
            }
        });

        // Runs only when the host activity's intent carries both the refresh and deleted flags.
        if ((getActivity().getIntent().getBooleanExtra("refresh", false))) {
            if (getActivity().getIntent().getBooleanExtra("deleted", false)) {
                ChatInfo dummy = new ChatInfo();
                dummy.setChatId(getActivity().getIntent().getStringExtra("slug"));
                // remove finds its target through ChatInfo.equals, using a probe that carries only
                // the chat id from the "slug" extra.
                items.remove(dummy);
            }
        }


        initAdapter();
        // The node filter is sent only when AppState has one.
        if (AppState.getNode() != null) {
            params.put("node", AppState.getNode());
        }

        baseUrl = ApiUrls.allCampaignsUrl;

        View root = super.onCreateView(inflater, container, savedInstanceState);

        // On restore, items saved under "state_campaigns" go straight to the adapter and no
        // location or network fetch is started.
        if (savedInstanceState != null) {
            emptyText.setText("");
            items = savedInstanceState.getParcelableArrayList("state_campaigns");
            adapter.setItems(items);
        } else {
            fetchLocation();
        }
        return root;
    }

    /**
     * Zero in either coordinate counts as no location. Example: AppState gives nulls and the prefs
     * timestamp is 1800 seconds old, so the cached values are used; a missing timestamp defaults
     * to 0, making the age huge and skipping the cache.
     */
    private void fetchLocation() {
        if (latitude == null || longitude == null) {
            latitude = AppState.getLatitude();
            longitude = AppState.getLongitude();
        }

        if (latitude == null || longitude == null || latitude == 0 || longitude == 0) {
            if (AppUtils.nowInSeconds() - prefs.getLong("location_timstamp_long", 0) <= 3600) {
                // The prefs keep each coordinate as the raw bits of a double stored in a long, so
                // longBitsToDouble turns them back into the same value.
                latitude = Double.longBitsToDouble(prefs.getLong("latitude_long", 0));
                longitude = Double.longBitsToDouble(prefs.getLong("longitude_long", 0));
            }
        }

        if ((latitude != null && longitude != null && latitude != 0 && longitude != 0)) {
            loadCampaigns();
        } else {
            // The helper's callback requests a fix whatever its result says; 1232 is the
            // permission request code.
            if (!LocationPermissionHelper.hasLocationPermission(context)) {
                permissionHelper = new LocationPermissionHelper(getActivity(), new UserCallback() {
                    @Override
                    public void onResult(String error, Object result) {
                        locationProvider.requestLocation();
                    }
                });
                permissionHelper.requestPermission(1232);
            } else {
                locationProvider.requestLocation();
            }
        }
    }

    /**
     * loadPage and baseUrl come from the base class.
     */
    private void loadCampaigns() {
        if (AppUtils.isNetworkConnected(context)) {
            loadPage(baseUrl);
        } else {
            if (latitude != null && longitude != null) {
                // Offline, the area is taken as the 6-character geohash cell around the
                // coordinates; with null coordinates items stays as it was.
                items = repository.getCampaignsByGeohash(ch.hsr.geohash.GeoHash.withCharacterPrecision(latitude != null ? latitude : 0, longitude != null ? longitude : 0, 6).toBase32());
            }
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            // A null result makes onDataReceived take its offline branch, which sets the empty
            // text and shows the connection snackbar.
            onDataReceived(null);
        }
    }

    /**
     * The branches test resultCode, not requestCode; codes 1234 and 1231 both rebuild the
     * fragment, and code 2 only makes sure a repository exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 2) {
            if (repository == null) repository = CampaignRepository.getInstance(getActivity());
        } else if (resultCode == 1234) {
            refresh();
        } else if (resultCode == 1231) {
            refresh();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_feed, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Left empty; the empty-state text is set in onDataReceived instead.
     */
    @Override
    public void updateEmptyView() {
    }

    /**
     * Online with no prompt, the empty text reflects whether items exist and whether location is
     * available. A prompt is shown as a snackbar, and its message becomes the empty text only when
     * there are no items. Offline, the empty text depends only on items, and a connection snackbar
     * is always shown.
     */
    @Override
    public void onDataReceived(PagedResult result) {

        // Snackbars are anchored to the activity's content view, not to this fragment's view.
        View view = getActivity().findViewById(android.R.id.content);
        if (AppUtils.isNetworkConnected(context)) {
            if (result == null || result.getPrompt() == null) {
                if ((items != null) && (items.size() != 0)) {
                    emptyText.setText("");
                } else if (!locationProvider.isLocationAvailable()) {
                    emptyText.setText("Please check whether your location services are enabled.");
                } else {
                    emptyText.setText("You could be the first to post in your area. Share and be discovered.");
                }
            } else {
                Snackbar.make(view, result.getPrompt(), Snackbar.LENGTH_LONG).show();
                if (result.getMessage() != null && (items == null || items.size() == 0)) {
                    emptyText.setText(result.getMessage());
                }
            }
        } else {
            if ((items == null) || (items.size() == 0)) {
                emptyText.setText("Could not reach our servers.");
            } else {
                emptyText.setText("");
            }
            Snackbar.make(view, "Please check your internet connection.", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.plot_enclosure) {
            Intent intent = new Intent(getActivity(), MapsActivity.class);
            startActivity(intent);
        } else if (id == R.id.enlist_enclosure) {
            Intent intent = new Intent(getActivity(), EnlistEnclosureActivity.class);
            startActivity(intent);
        }

        // Both items are also handed to super, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the 6-character geohash of the current coordinates and the query time in seconds;
     * commit writes the prefs synchronously.
     */
    @Override
    public void onDataLoaded() {
        if (latitude != null && longitude != null) {
            long now = AppUtils.nowInSeconds();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("current_geohash", ch.hsr.geohash.GeoHash.withCharacterPrecision(latitude, longitude, 6).toBase32());
            editor.putLong("geohash_recent_query_timestamp", now);
            editor.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView when the fragment is restored.
        outState.putParcelableArrayList("state_campaigns", items);
    }

    public void openAddPost() {
        Intent intent = new Intent(context, AddPostActivity.class);
        // Started from the fragment with code 1231, which onActivityResult handles as a
        // resultCode.
        startActivityForResult(intent, 1231);
    }

    /**
     * Public entry that rebuilds the feed through refresh.
     */
    public void reloadCampaigns() {
        refresh();
    }
}
