/*
 * Loads the list of cloud media categories from the server when the view is created and shows one
 * tab per category in a ViewPager backed by CloudCategoryPagerAdapter. The token in the response
 * is stored in App.appTag. mIndication shows the loading, network-error or no-data text, and its
 * binding makes a tap on it call loadCategories again as a retry. Requests are collected in
 * disposables, which lives only from onCreateView to onDestroyView.
 */
package com.dorvevex.missyou.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import app.net.ApiClient;
import net.gardanex.ErrorHandler;
import app.camera.capture.CloudCategoryListType;
import app.camera.capture.CloudCategoryPagerAdapter;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.List;

import org.json.JSONObject;

public class MediaCloudFragment extends Fragment {

  public TextView mIndication;
  public TabLayout mCategoriesLayout;
  public ViewPager mViewPager;
  public CompositeDisposable disposables;
  public Unbinder unbinder;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_media_cloud, container, false);
    unbinder = ButterKnife.bind(this, view);
    // Created before loadCategories because that call adds its subscription to it.
    disposables = new CompositeDisposable();
    loadCategories();
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Disposing before unbinding stops a late response from reaching the views after they are set
    // to null.
    disposables.dispose();
    unbinder.unbind();
  }

  public void loadCategories() {
    mIndication.setText(R.string.all_loading);
    // The JSON key is sent spelled exactly as written, and the id is concatenated into the string
    // without escaping.
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
        "{\"deivceid\":\"" + App.instance.getAndroidId() + "\"}");
    // The request runs on the IO scheduler while both callbacks run on the main thread, where the
    // views may be touched.
    disposables.add(ApiClient.getApiService().fetchCategories(body)
        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
        .doOnError(throwable -> {
          mIndication.setVisibility(View.VISIBLE);
          mIndication.setText(R.string.all_indication_network_error_click_for_retry);
        })
        .subscribe(response -> {
          // "data" is read with optString and parsed again, so either a nested object or a string
          // holding JSON works; any JSONException thrown here goes to ErrorHandler without running
          // the doOnError step, so the text stays on "loading".
          JSONObject root = new JSONObject(response);
          JSONObject data = new JSONObject(root.optString("data"));
          App.appTag = data.optString("token");
          List categories = new Gson().fromJson(data.optString("types"), new CloudCategoryListType(this).getType());
          // With no categories, the no-data text stays visible and the pager keeps whatever
          // adapter it had.
          if (categories.size() == 0) {
            mIndication.setVisibility(View.VISIBLE);
            mIndication.setText(R.string.media_cloud_indication_retrieve_no_data);
          } else {
            mIndication.setVisibility(View.GONE);
            mViewPager.setAdapter(new CloudCategoryPagerAdapter(this, getChildFragmentManager(), categories));
            mCategoriesLayout.setupWithViewPager(mViewPager);
          }
        }, new ErrorHandler()));
  }
}
