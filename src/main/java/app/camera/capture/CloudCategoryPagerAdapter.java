/*
 * Feeds a pager with one MediaCloudListFragment per CloudCategory. Each page is titled with the
 * category's Chinese or English name, chosen by the app locale, and each page fragment receives
 * its category id in its arguments bundle.
 */
package app.camera.capture;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.fragment.MediaCloudFragment;
import com.dorvevex.missyou.fragment.MediaCloudListFragment;
import com.dorvevex.missyou.model.CloudCategory;

import java.util.List;

public class CloudCategoryPagerAdapter extends FragmentPagerAdapter {
    /**
     * The caller's list is held by reference, so getCount reads its current size and later changes
     * to that list change the page count.
     */
    public final List<CloudCategory> categories;

    public CloudCategoryPagerAdapter(MediaCloudFragment owner, FragmentManager fm, List<CloudCategory> list) {
        super(fm);
        categories = list;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (App.instance.isChineseLocale()) {
            return categories.get(position).name;
        }
        return categories.get(position).name_en;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment and bundle are built on every call; the category id is the only argument
        // passed.
        int categoryId = categories.get(position).id;
        MediaCloudListFragment fragment = new MediaCloudListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("category_id", categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }
}
