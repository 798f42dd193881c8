package com.dorvevex.missyou.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvevex.missyou.R;

/**
 * Picks a stored resource: hosts CloudListFragment, which sets the result (the tapped
 * LocalResource) and finishes.
 */
public class CloudActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cloud_title);
        setContentView(R.layout.activity_cloud);
    }
}
