/*
 * Keeps a local catalogue of design templates in step with the server and shows it as a
 * three-column grid. Each onResume posts a fixed request for the remote list, then on an IO thread
 * compares each entry with the local row keyed yun_<id>, downloading only new entries or those
 * with a higher version. downloadTemplate unpacks the zip under the external files dir, writes the
 * row and asks for a list reload. updateListData reads every row on an IO thread, seeds a text
 * template when the table is empty, and hands the refresh to the UI thread. These steps share the
 * templates field, which the adapter reads by position.
 */
package com.dorvevex.missyou.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.Template;
import com.dorvevex.missyou.model.TemplateDao;
import com.dorvevex.missyou.model.TemplateSource;

import app.common.core.DividerDecoration;
import app.camera.capture.DesignRefreshRunnable;
import app.camera.capture.TemplateClickListener;

import app.net.ApiClient;
import net.gardanex.ErrorHandler;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.greenrobot.greendao.query.QueryBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DesignFragment extends Fragment {
    public Unbinder unbinder;
    public CompositeDisposable disposables;
    public TemplateDao templateDao;

    public RecyclerView templateListView;
    public TemplateAdapter templateAdapter;
    public TemplateDataObserver dataObserver;

    public FragmentActivity activity;
    /**
     * updateListData replaces this list on an IO thread rather than refilling it; the adapter
     * reads whatever list the field holds at bind time.
     */
    public List<Template> templates = new ArrayList<>();

    /**
     * Downloads the zip at source.path and unpacks it into template/template_<id> under the
     * external files dir. It then stores a type 2 Template keyed yun_<id>. A negative templateId
     * inserts a new row; any other value updates the row with that id. Throws IOException when the
     * response is not a success.
     */
    public final void downloadTemplate(TemplateSource source, Long templateId) throws IOException {
        // For source id 5 this is template/template_5, relative to the external files dir.
        String path = "template" + File.separator + "template_" + source.id;
        //okhttp
        OkHttpClient okHttpClient = new OkHttpClient();
        //Request.Builder（）建造者模式
        Request.Builder request = new Request.Builder();
        request.url(source.path);
        // execute() blocks until the response arrives, so this method must run off the main
        // thread, as it does in onResume's loop.
        Call call = okHttpClient.newCall(request.build());
        //不能去放在主线程中

        Response response = call.execute();
        //如果没请求成功，抛出异常
        if (!response.isSuccessful()) {
            Log.e("dev DesignFragment", "downloadTemplate: " + response.message());
            response.close();
            throw new IOException("Unexpected code" + response);
        }

        // Closing zin at the end also closes this body stream.
        InputStream in = response.body().byteStream();
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        File templateFolder = new File(activity.getExternalFilesDir(null).getPath(), path);
        if (!templateFolder.exists()) {
            // mkdirs also creates the parent template folder on the first download.
            templateFolder.mkdirs();
        }
        ZipEntry entry;
        // One 8 KiB buffer is reused for every entry.
        byte[] buf = new byte[1024 * 8];
        while ((entry = zin.getNextEntry()) != null) {
            //去掉 暂时无用 “__MACOSX” 文件夹
            if (entry.getName().contains("__MACOSX") || entry.getName().contains("__macosx")) {
                continue;
            }
            //跳过路径落在目标目录之外的条目
            File target = new File(templateFolder, entry.getName());
            // Because the separator is appended, an entry that resolves to the folder itself, such
            // as "./", is skipped too, while "img/a.png" resolves inside the folder and is kept.
            if (!target.getCanonicalPath().startsWith(templateFolder.getCanonicalPath() + File.separator)) {
                continue;
            }
            //判断是否是文件夹
            if (entry.isDirectory()) {
                //创建文件夹 path/targetPath/名称
                new File(templateFolder, entry.getName()).mkdirs();
            } else {
                File file = new File(templateFolder, entry.getName());
                if (file.exists()) {
                    // Existing files are replaced entry by entry. Nothing else already in the
                    // folder is removed, and such leftovers also count in the listing below.
                    file.delete();
                }
                // Zips may list a file before, or without, an entry for its folder.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);

                int len;
                // read returns -1 at the end of the current entry, so this loop copies one entry
                // and the outer loop moves to the next.
                while ((len = zin.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                out.flush();
                out.close();
            }
        }
        //关闭流
        zin.close();

        //获取files目录下面下载模板目录下面的文件列表
        String[] files = templateFolder.list();

        String directoryName = path;
        // A zip that unpacks to a single top folder, say "pack", gives directoryName
        // template/template_5/pack, so the thumbnail is looked up inside that folder.
        if (files.length == 1) {
            directoryName += File.separator + files[0];
        }

        try {
            // The sixth argument is the type 2 that the adapter reads as a template under the
            // external files dir. The seventh is frames over duration, so 120 frames over 4 gives
            // 30.
            Template template = new Template("yun_" + source.id, source.name, source.name_en,
                    "thumbnail.jpg", directoryName, 2, source.frames / source.duration,
                    source.version, source.gateway, source.duration, source.description, 0);

            // onResume passes -1 for a template with no local row, and the existing row id when
            // the local version is older.
            if (templateId < 0) {
                templateDao.insert(template);
            } else {
                template.setId(templateId);
                templateDao.update(template);
            }
        } catch (Exception e) {
            // A template that cannot be stored fails the download like a bad response.
            throw new IOException(e);
        }
        // The reload is posted to the UI thread; updateListData then does its own database read on
        // an IO thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateListData();
            }
        });
    }


    /**
     * Logs the template count after full changes, range changes and insertions. Removals and moves
     * are not overridden and log nothing.
     */
    public class TemplateDataObserver extends RecyclerView.AdapterDataObserver {

        public final void logItemCount() {
            Log.d("dev DesignFragment", "check: " + templates.size());
        }

        @Override
        public void onChanged() {
            logItemCount();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            logItemCount();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            logItemCount();
        }
    }

    public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {
        /**
         * Exposes the enclosing fragment through the adapter, which is what TemplateClickListener
         * receives.
         */
        public DesignFragment fragment = DesignFragment.this;
        @NonNull
        @Override
        public TemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template, parent, false);
            return new TemplateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TemplateViewHolder holder, int position) {
            Template template = templates.get(position);
            // Uses the Chinese name under a Chinese locale and the English one otherwise.
            String name = App.instance.isChineseLocale() ? template.getName() : template.getName_en();
            holder.nameText.setText(name);
            //布局设置， 高 160px， 宽 160px
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(160, 160);
            holder.previewImage.setLayoutParams(layoutParams);
            //模板的不同类型
            if (template.getType() == 0) {
                holder.previewImage.setImageDrawable(activity.getDrawable(R.drawable.ic_drawtext));
            } else if (template.getType() == 1) {
                b.u.AppUtils.glide(activity)
                        .load("file:///android_asset/" + template.getDirectory() + File.separator + template.getThumbnail())
                        .into(holder.previewImage);
            } else if (template.getType() == 2) {
                b.u.AppUtils.glide(activity).load(activity.getExternalFilesDir(null).getPath() + File.separator + template.getDirectory() + File.separator + template.getThumbnail()).into(holder.previewImage);
            }
            // A new listener is made on each bind, given this adapter and the template at this
            // position.
            holder.itemView.setOnClickListener(new TemplateClickListener(this, template));
        }

        @Override
        public int getItemCount() {
            return templates.size();
        }

        public class TemplateViewHolder extends RecyclerView.ViewHolder {
            public ImageView previewImage;
            public TextView nameText;

            public TemplateViewHolder(@NonNull View itemView) {
                super(itemView);
                previewImage = itemView.findViewById(R.id.image_preview);
                nameText = itemView.findViewById(R.id.text_name);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the setup done by onCreateView(): the observer registered there, the
        // bindings and the disposables. A second unbind throws, so this must run only once per
        // created view.
        templateAdapter.unregisterAdapterDataObserver(dataObserver);
        unbinder.unbind();
        disposables.dispose();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any FragmentActivity can host the grid.
        activity = getActivity();
        templateDao = App.instance.getDaoSession().getTemplateDao();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_design, container, false);
        unbinder = ButterKnife.bind(this, view);
        // A fresh container is made for each view, because onDestroyView disposes the previous one
        // and a disposed CompositeDisposable disposes anything added to it at once.
        disposables = new CompositeDisposable();

        templateAdapter = new TemplateAdapter();
        dataObserver = new TemplateDataObserver();
        // Registered here and unregistered in onDestroyView().
        templateAdapter.registerAdapterDataObserver(dataObserver);
        templateListView.setAdapter(templateAdapter);
        // Three columns with vertical scrolling, so seven templates fill rows of 3, 3 and 1.
        templateListView.setLayoutManager(new GridLayoutManager(activity, 3, OrientationHelper.VERTICAL, false));

        Drawable divider = getResources().getDrawable(R.drawable.image_divider_black);
        templateListView.addItemDecoration(new DividerDecoration(divider));

        // Fills the grid from the database on first display, before onResume checks the server.
        updateListData();
        return view;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onResume() {
        super.onResume();
        // getTemplates is always sent the fixed body {"platform":"android"}.
        String json = "{\"platform\":\"android\"}";
        MediaType contentType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(contentType, json);
        disposables.add(ApiClient.getApiService().getTemplates(requestBody)
                .compose(b.u.AppUtils::unwrapResponse)
                .observeOn(Schedulers.io())
                .subscribe(templateSources -> {
                    // Templates are handled one after another. An exception thrown in this
                    // consumer, such as a failed download, goes to ErrorHandler and stops the
                    // remaining entries of this pass. The observeOn above puts this loop, its
                    // queries and its blocking downloads on an IO thread.
                    for (TemplateSource template : templateSources) {
                        Long id = -1L;
                        //获取本地的模板
                        QueryBuilder<Template> builder = templateDao.queryBuilder();
                        //比较 TemplateDao 的 TemplateId 字段与参数 "yun_" + template.id 的结果
                        builder.where(TemplateDao.Properties.TemplateId.eq("yun_" + template.id));
                        //获取结果集
                        List<Template> localList = builder.list();
                        if (localList.size() == 0) {
                            id = -1l;
                        } else {
                            Template local = localList.get(0);
                            // An equal or higher local version is kept: local 3 against remote 3
                            // is skipped, while remote 4 updates the row with the local id.
                            if (local.getVersion() >= template.version) {
                                continue;
                            } else {
                                id = local.getId();
                            }
                        }
                        downloadTemplate(template, id);
                    }
                }, new ErrorHandler()));
    }

    public final void updateListData() {
        disposables.add(Observable.fromCallable(() -> {
                    // Runs on an IO thread and replaces the list the adapter reads.
                    templates = templateDao.loadAll();
                    // An empty table is seeded with one type 0 "local_0" text template, so the
                    // grid always has at least one entry.
                    if (templates.size() == 0) {
                        //创建一个 文字 新增模板，
                        Template text = new Template("local_0", "自定义文字", "Custom text", "ic_drawtext",
                                "", 0, 0, 1,
                                "PaintsActivity", 0, "", 0);
                        //插入文字模板
                        templateDao.insert(text);
                        //更新本地模板列表
                        templates = templateDao.loadAll();
                    }
                    for (Template template : templates) {
                        Log.d("dev DesignFragment", "updateListData: id:" + template.getId() + " template:" + template.getTemplateId());
                    }
                    //更新ui
                    activity.runOnUiThread(new DesignRefreshRunnable(this));
                    // A placeholder value is returned because fromCallable may not return null.
                    return new Object();
                })
                .subscribeOn(Schedulers.io())
                .subscribe());
    }
}
