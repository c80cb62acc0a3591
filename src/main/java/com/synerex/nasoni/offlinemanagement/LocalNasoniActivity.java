package com.synerex.nasoni.offlinemanagement;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.synerex.nasoni.R;

/**
 * Hosts LocalNasoniFragment, which sets this activity's result to the selected row id.
 */
public class LocalNasoniActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_fountains);
    }
}
