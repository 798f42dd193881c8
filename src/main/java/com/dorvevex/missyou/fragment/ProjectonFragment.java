package com.dorvevex.missyou.fragment;

import androidx.fragment.app.Fragment;

import com.dorvevex.missyou.R;

/**
 * The projection tab: an empty page.
 */
public class ProjectonFragment extends Fragment {

    public ProjectonFragment() {
        super(R.layout.fragment_projection);
    }
}
