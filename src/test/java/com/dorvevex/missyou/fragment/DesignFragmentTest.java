/*
 * Builds template zip and .properties pairs in a temporary folder, serves that folder through
 * ContentServer on a free loopback port and points the app at it through the "missyou.server"
 * system property. It then attaches DesignFragment to a bare FragmentActivity and polls until the
 * grid lists the templates. One test checks grid order, the fields parsed from file names and
 * properties, the unpacked files and the tap that starts MaterialEditActivity. The other checks
 * that a zip without a folder entry is still unpacked. Each test stops the server and clears the
 * property in finally, so no later test sees either.
 */
package com.dorvevex.missyou.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorvevex.missyou.R;
import com.dorvevex.missyou.activity.MaterialEditActivity;
import com.dorvevex.missyou.model.Template;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.ContentServer;

/** Design tab: built-in and synced templates in the grid; a tap opens the editor (T1). */
@RunWith(RobolectricTestRunner.class)
public class DesignFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls for up to 20 s, idling the main looper on each pass so posted callbacks run and
     * sleeping 20 ms so the fragment's background work can progress; the closing assert fails the
     * test if the condition never held.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A zip as zip tools write it (folder entry first) and its .properties. */
    void template(String name, String top, String properties) throws Exception {
        template(name, top, properties, true);
    }

    /** folderEntry false: only the files, as some zip tools write it. */
    void template(String name, String top, String properties, boolean folderEntry) throws Exception {
        // Both files go under "templates/" in the folder root, and that root is what each test
        // passes to ContentServer.start.
        File zip = new File(folder.getRoot(), "templates/" + name + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // When folderEntry is true, the bare "top/" directory entry is written before the two
            // files, so unpacking must cope with both layouts.
            if (folderEntry) out.putNextEntry(new ZipEntry(top + "/"));
            out.putNextEntry(new ZipEntry(top + "/index.html"));
            out.write("<html></html>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(top + "/thumbnail.jpg"));
            out.write(new byte[]{1, 2, 3});
        }
        Files.write(new File(folder.getRoot(), "templates/" + name + ".properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void gridShowsCustomTextAndSyncedTemplatesAndOpensTheEditor() throws Exception {
        // Asserts below tie the file name's parts to the template: for "2-3-sky" the leading 2
        // gives type 2, id "yun_2" and "template/template_2/sky", and the 3 gives version 3.
        template("1-1-stars", "stars", "name_en=Stars\ngateway=index.html\nduration=5\nframes=100\n");
        template("2-3-sky", "sky", "name=\\u661f\\u7a7a\nname_en=Night sky\ngateway=index.html\nduration=2\nframes=40\n");
        // Port 0 lets the OS pick a free port, which is read back from the server for the
        // property; the key path is relative to the working directory.
        HttpServer server = ContentServer.start(folder.getRoot(), 0, new File("stubs/server/private_key.der"));
        System.setProperty("missyou.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            DesignFragment fragment = new DesignFragment();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            // Three entries means the built-in "Custom text" item plus the two synced templates,
            // and the grid must have laid out a child for each.
            waitUntil(() -> fragment.templates.size() == 3 && fragment.templateListView.getChildCount() == 3);
            String[] names = new String[3];
            for (int i = 0; i < 3; i++) {
                names[i] = ((TextView) fragment.templateListView.getChildAt(i).findViewById(R.id.text_name)).getText().toString();
            }
            // The grid shows name_en ("Night sky"), while the parcelled template below carries the
            // decoded "name" value.
            assertEquals("Custom text|Stars|Night sky", String.join("|", names));

            Template sky = fragment.templates.get(2);
            assertEquals("yun_2", sky.getTemplateId());
            assertEquals(2, sky.getType());
            assertEquals(3, sky.getVersion());
            // Speed 20 matches frames divided by duration for sky: 40 / 2 = 20.
            assertEquals(20, sky.getSpeed());
            assertEquals("template/template_2/sky", sky.getDirectory());
            // The gateway file must exist under the external files dir, which shows the zip was
            // fetched and unpacked into the template's directory.
            assertTrue(new File(activity.getExternalFilesDir(null), sky.getDirectory() + "/" + sky.getUrl()).exists());

            fragment.templateListView.getChildAt(2).performClick();
            // Robolectric records the started intent instead of launching it, so the target class
            // and its Template extra can be read back.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MaterialEditActivity.class.getName(), started.getComponent().getClassName());
            Template extra = started.getParcelableExtra("com.dorvevex.missyou.extra.TEMPLATE");
            assertEquals("\u661f\u7a7a", extra.getName());
        } finally {
            server.stop(0);
            System.clearProperty("missyou.server");
        }
    }

    @Test
    public void templateZippedWithoutAFolderEntryIsUnpackedAndListed() throws Exception {
        // folderEntry false writes only "rain/index.html" and "rain/thumbnail.jpg", with no
        // "rain/" entry.
        template("4-1-rain", "rain", "name_en=Rain\ngateway=index.html\nduration=5\nframes=100\n", false);
        HttpServer server = ContentServer.start(folder.getRoot(), 0, new File("stubs/server/private_key.der"));
        System.setProperty("missyou.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            DesignFragment fragment = new DesignFragment();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            // Two entries: the built-in item plus the one synced template.
            waitUntil(() -> fragment.templates.size() == 2);
            Template rain = fragment.templates.get(1);
            assertEquals("template/template_4/rain", rain.getDirectory());
            // The thumbnail must land in the template directory even though the zip never declared
            // that folder.
            assertTrue(new File(activity.getExternalFilesDir(null), rain.getDirectory() + "/thumbnail.jpg").exists());
        } finally {
            server.stop(0);
            System.clearProperty("missyou.server");
        }
    }
}
