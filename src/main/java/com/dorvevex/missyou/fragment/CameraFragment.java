/*
 * Fragment subclass with no members of its own.
 */
package com.dorvevex.missyou.fragment;

import androidx.fragment.app.Fragment;

public class CameraFragment extends Fragment {
}
