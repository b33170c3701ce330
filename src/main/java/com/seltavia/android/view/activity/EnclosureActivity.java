package com.seltavia.android.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.seltavia.android.R;
import com.seltavia.android.model.AreaNode;

/**
 * The posts of one enclosure (the "enclosure" extra), shown by NodeFeedStaggeredFragment
 */
public class EnclosureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enclosure);

        AreaNode enclosure = (AreaNode) getIntent().getSerializableExtra("enclosure");
        getSupportActionBar().setTitle(enclosure.getNodeName());
    }
}
