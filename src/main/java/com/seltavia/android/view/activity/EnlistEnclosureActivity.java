package com.seltavia.android.view.activity;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.seltavia.android.R;
import com.seltavia.android.adapter.ItemListAdapter;
import com.seltavia.android.app.AppState;
import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.model.AreaNode;
import com.seltavia.android.network.api.area.AreaApi;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The enclosures near by, each with a switch to subscribe to it or unsubscribe from it
 */
public class EnlistEnclosureActivity extends AppCompatActivity {

    // the groups of area/enlist/all, as AreaApi.parseAreas reads them
    private static final String SUBSCRIBED = "subscribed";
    private static final String UNSUBSCRIBED = "unsubscribed";

    AreaApi areaApi;
    ArrayList<AreaNode> enclosures = new ArrayList<>();
    ItemListAdapter<AreaNode> adapter;
    TextView emptyText;
    View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enlist_enclosure);

        areaApi = new AreaApi(this);
        rootView = findViewById(R.id.enlist_enclosure_layout);
        emptyText = (TextView) findViewById(R.id.tv_enclosures_empty);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_enclosures);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new ItemListAdapter<AreaNode>(this) {
            @Override
            protected View createItemView(Context context, ViewGroup parent, int viewType) {
                return LayoutInflater.from(context).inflate(R.layout.enclosure_list_row, parent, false);
            }

            @Override
            protected void bindItem(final AreaNode item, ItemViewHolder holder) {
                TextView areaName = (TextView) holder.findView(R.id.tv_area_name);
                final Switch subscribed = (Switch) holder.findView(R.id.switch_subscribe);

                areaName.setText(item.getAreaName());
                subscribed.setOnCheckedChangeListener(null);
                subscribed.setChecked(SUBSCRIBED.equals(item.getGroup()));
                subscribed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        toggleSubscription(item, checked);
                    }
                });
            }
        };
        adapter.setItems(enclosures);
        recyclerView.setAdapter(adapter);

        loadEnclosures();
    }

    private void loadEnclosures() {
        areaApi.fetchEnlistAll(AppState.getLastLocation(), new UserCallback() {
            @Override
            public void onResult(String key, Object result) {
                enclosures.clear();
                if (result != null) {
                    enclosures.addAll(areaApi.parseAreas((JSONObject) result, SUBSCRIBED));
                    enclosures.addAll(areaApi.parseAreas((JSONObject) result, UNSUBSCRIBED));
                }
                adapter.notifyDataSetChanged();
                emptyText.setText(enclosures.size() == 0 ? "There are no enclosures near you." : "");
            }
        });
    }

    private void toggleSubscription(final AreaNode enclosure, final boolean subscribe) {
        UserCallback callback = new UserCallback() {
            @Override
            public void onResult(String key, Object result) {
                if (result != null && ((JSONObject) result).optBoolean("success")) {
                    enclosure.setGroup(subscribe ? SUBSCRIBED : UNSUBSCRIBED);
                } else {
                    Snackbar.make(rootView, "Could not update the subscription. Please try again.", Snackbar.LENGTH_LONG).show();
                }
                // show the switch as the subscription stands
                adapter.notifyDataSetChanged();
            }
        };
        if (subscribe) {
            areaApi.subscribe(enclosure.getNodeName(), callback);
        } else {
            areaApi.unsubscribe(enclosure.getNodeName(), callback);
        }
    }
}
