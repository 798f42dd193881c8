/*
 * Robolectric tests that drive the template editor end to end, starting from a custom-text
 * template that makes the editor request PaintsActivity as soon as it opens. drawText sets up the
 * text paint through the pickers, draws one stroke, saves it and hands the result back to the
 * editor. chooseStored feeds a stored resource through the cloud route of the material picker, and
 * save types a name into the save dialog. Because composing runs off the main thread, the tests
 * poll the database with waitUntil and then check the stored type, frame count and the files in
 * the output folder. The video tests launch an external ffmpeg process, so ffmpeg must be on the
 * path.
 */
package com.dorvevex.missyou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvevex.missyou.App;
import com.dorvevex.missyou.R;
import com.dorvevex.missyou.model.LocalResource;
import com.dorvevex.missyou.model.Template;
import com.dorvevex.missyou.view.PaintView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.drag.LayoutDialog;
import app.view.ColorPickerDialog;
import app.view.NumberPickerDialog;

/** Template editor: draw text (T3), compose it over a picture, a video range and a frame sequence (T2), names. */
@RunWith(RobolectricTestRunner.class)
public class MaterialEditActivityTest {
    /**
     * The editor built in setup, which every helper and test drives.
     */
    private MaterialEditActivity editor;
    /**
     * The request the editor started for PaintsActivity. drawText builds PaintsActivity from it
     * and returns the result against it.
     */
    private Intent paintsRequest;

    /**
     * Checks the condition every 20 ms and runs the queued main-looper tasks on each pass, so
     * callbacks posted by background threads get delivered. After 60 s the final assert fails the
     * test.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs only the tasks already queued on the main looper. It is called after clicks so that
     * dialogs and results exist before the next step looks for them.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void openCustomTextTemplate() {
        // The permissions are granted before the activity is built, because setup() runs its whole
        // creation at once.
        shadowOf(App.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Template text = new Template("local_0", "\u81ea\u5b9a\u4e49\u6587\u5b57", "Custom text", "ic_drawtext", "", 0, 0, 1, "PaintsActivity", 0, "", 0);
        Intent intent = new Intent(App.instance, MaterialEditActivity.class).putExtra("com.dorvevex.missyou.extra.TEMPLATE", text);
        editor = Robolectric.buildActivity(MaterialEditActivity.class, intent).setup().get();
        idle();
        // Taking the request removes it from the started queue, so chooseStored later sees only
        // its own CloudActivity request.
        paintsRequest = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PaintsActivity.class.getName(), paintsRequest.getComponent().getClassName());
    }

    /** Picks item value of the number picker opened by the view id, as OK does after a scroll. */
    static void pick(Activity activity, int id, int value) {
        activity.findViewById(id).performClick();
        NumberPickerDialog dialog = (NumberPickerDialog) ShadowDialog.getLatestDialog();
        // Calls the change listener directly, with the dialog's initial value as the old value, as
        // a scroll would. Pressing OK then applies the value.
        dialog.onValueChange(dialog.picker, dialog.initialValue, value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** T3: red, size 100, monospace, italic, stroke; drawn along a finger path and saved as frame 1. */
    void drawText() throws Exception {
        PaintsActivity paints = Robolectric.buildActivity(PaintsActivity.class, paintsRequest).setup().get();
        idle();
        ((EditText) paints.findViewById(R.id.edit_text)).setText("Hello");
        paints.findViewById(R.id.click_color).performClick();
        ((ColorPickerDialog) ShadowDialog.getLatestDialog()).pickListener.onColorPicked(Color.RED);
        // Index 19 of the size picker shows as size 100, as the check on sizeView below confirms.
        pick(paints, R.id.click_size, 19);
        // Font index 2 maps to Typeface.MONOSPACE in typefaces, as checked below.
        pick(paints, R.id.click_font, 2);
        pick(paints, R.id.click_style, 3);
        // The pattern dialog's stroke choice is what sets Paint.Style.STROKE on the text paint.
        paints.findViewById(R.id.click_pattern).performClick();
        Dialog style = ShadowDialog.getLatestDialog();
        style.findViewById(R.id.click_stroke).performClick();
        idle();
        PaintView paintView = paints.paintView;
        long t = SystemClock.uptimeMillis();
        // Down, move and up events trace one path from (10,100) to (300,140). The stroke appended
        // last holds the paint and text that are current at that moment.
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 120, 0));
        paintView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 140, 0));
        Paint paint = paintView.strokes.getLast().paint;
        assertEquals(Color.RED, paint.getColor());
        assertEquals(Paint.Style.STROKE, paint.getStyle());
        assertTrue(paints.sizeView.getText().toString().endsWith("(100)"));
        assertEquals(Typeface.MONOSPACE, paints.typefaces[paints.fontIndex]);
        assertEquals(3, paints.styleValues[paints.styleIndex]);
        assertEquals("Hello", paintView.strokes.getLast().text);
        // The title action writes the drawing as frame 1 to tempimage/1.bin in the media folder.
        paints.findViewById(R.id.title_action).performClick();
        File frame = new File(App.instance.getMediaFolder(), "tempimage/1.bin");
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(frame)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
        // The result intent of PaintsActivity is handed back against the original request, which
        // is how the editor learns it now has one frame.
        shadowOf(editor).receiveResult(paintsRequest, Activity.RESULT_OK, shadowOf(paints).getResultIntent());
        idle();
        assertEquals(1, editor.frameCount);
    }

    /** The stored-resource route of the material picker. */
    void chooseStored(LocalResource resource) {
        // Clicking click_cloud makes the editor start CloudActivity for a result. The test never
        // runs that activity and instead answers with the resource as the MEDIA_FILE extra.
        editor.findViewById(R.id.material_selector).performClick();
        idle();
        LayoutDialog dialog = (LayoutDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.click_cloud).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CloudActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("com.dorvevex.3ddisplay.extra.MEDIA_FILE", resource));
        idle();
    }

    /**
     * The title action opens an input dialog, and the name is taken when the positive button is
     * pressed. Empty or overlong names are refused with a toast, as emptyOrLongNameIsRefused
     * shows.
     */
    void save(String name) {
        editor.findViewById(R.id.title_action).performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /**
     * Writes a 320x240 image of one colour as JPEG at quality 90, whatever extension the file has.
     */
    static void picture(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * All stored resources. The tests index the result in save order, so get(1) is the second
     * save.
     */
    static List<LocalResource> saved() {
        return App.instance.getDaoSession().getLocalResourceDao().loadAll();
    }

    @Test
    public void textIsComposedOverPictureVideoRangeAndFrameSequence() throws Exception {
        drawText();
        File work = new File(App.instance.getFilesDir(), "input");
        work.mkdirs();

        picture(new File(work, "picture.jpg"), Color.BLUE);
        chooseStored(new LocalResource("yun_1", "pic", new File(work, "picture.jpg").getPath(), 0, 0, "", 0, 1, 0));
        save("on picture");
        // The save completes in the background, so the test waits for the row to appear.
        waitUntil(() -> saved().size() == 1);
        LocalResource one = saved().get(0);
        assertEquals(0, one.getType());
        assertEquals(1, new File(one.getLocation_url()).list().length);

        File video = new File(work, "video.mp4");
        // Generates 3 s of a 320x240 test pattern at 25 fps, encoded as mpeg4.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-t", "3", "-pix_fmt", "yuv420p", "-c:v", "mpeg4", video.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        chooseStored(new LocalResource("yun_2", "vid", "", 1, 3, video.getPath(), 0, 0, 0));
        editor.mDurationEditor.setRangePinsByValue(1, 3);
        save("on video");
        // The pins at 1..3 yield 40 frames. The wait also requires 40.bin to exist and the
        // progress dialog to be gone, so it ends only after the last frame is written.
        waitUntil(() -> saved().size() == 2 && new File(saved().get(1).getLocation_url(), "40.bin").exists()
                && editor.progressDialog == null);
        assertEquals(40, saved().get(1).getFrames());
        assertEquals(40, new File(saved().get(1).getLocation_url()).list().length);

        File frames = new File(work, "frames");
        frames.mkdirs();
        // Forty frames with red values 6, 12, ... 240, each a different colour and all within
        // 0..255.
        for (int i = 1; i <= 40; i++) {
            picture(new File(frames, i + ".bin"), Color.rgb(i * 6, 0, 0));
        }
        chooseStored(new LocalResource("local_9", "seq", new File(frames, "1.bin").getPath(), 2, 2, frames.getPath(), 20, 40, 0));
        // With the pins at 1..2 the stored sequence holds 20 frames, as asserted below.
        editor.mDurationEditor.setRangePinsByValue(1, 2);
        save("on frames");
        waitUntil(() -> saved().size() == 3);
        LocalResource three = saved().get(2);
        assertEquals(2, three.getType());
        assertEquals(20, three.getFrames());
        assertEquals(20, new File(three.getLocation_url()).list().length);
    }

    @Test
    public void secondFrameSequenceEndsTheFirstLoop() throws Exception {
        // Two folders, each holding a single green frame 1.bin.
        File fast = new File(App.instance.getFilesDir(), "fast"), slow = new File(App.instance.getFilesDir(), "slow");
        for (File folder : new File[]{fast, slow}) {
            folder.mkdirs();
            picture(new File(folder, "1.bin"), Color.GREEN);
        }
        chooseStored(new LocalResource("local_1", "fast", "", 2, 2, fast.getPath(), 20, 40, 0));
        // The pause lets the playback loop of the first sequence start before the second is
        // chosen.
        Thread.sleep(200);
        // one frame a second: the next second shows at most frame 2, unless the 50 ms loop goes on
        chooseStored(new LocalResource("local_2", "slow", "", 2, 40, slow.getPath(), 1, 40, 0));
        // After 700 ms with the second sequence playing, currentFrame above 2 can come only from a
        // loop still running for the first.
        Thread.sleep(700);
        assertTrue("frame " + editor.currentFrame, editor.currentFrame <= 2);
    }

    @Test
    public void closedEditorLeavesTheEventBus() {
        // A second editor, built from the same intent, is destroyed to check that it unregisters
        // from EventBus.
        ActivityController<MaterialEditActivity> closed = Robolectric.buildActivity(MaterialEditActivity.class, editor.getIntent()).setup();
        closed.destroy();
        assertFalse(EventBus.getDefault().isRegistered(closed.get()));
    }

    @Test
    public void videoRangeWithNoPictureEndsTheSave() throws Exception {
        drawText();
        File work = new File(App.instance.getFilesDir(), "input");
        work.mkdirs();
        // The picture ends after 1 s, the sound after 3 s, so the range 2..3 has no frames.
        File video = new File(work, "short.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=1",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-pix_fmt", "yuv420p", "-c:v", "mpeg4", "-c:a", "aac",
                video.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        chooseStored(new LocalResource("yun_3", "vid", "", 1, 3, video.getPath(), 0, 0, 0));
        editor.mDurationEditor.setRangePinsByValue(2, 3);
        save("no picture");
        // The save has to finish even though the range holds no frames: one row is stored and the
        // progress dialog is closed.
        waitUntil(() -> saved().size() == 1 && editor.progressDialog == null);
    }

    @Test
    public void emptyOrLongNameIsRefused() throws Exception {
        drawText();
        // An empty name is refused with the name-null toast.
        save("");
        assertEquals(App.instance.getString(R.string.device_playlist_toast_name_null), ShadowToast.getTextOfLatestToast());
        save("\u4e03\u4e2a\u5b57\u7684\u540d\u5b57\u5462");
        assertEquals(App.instance.getString(R.string.device_playlist_toast_name_too_long), ShadowToast.getTextOfLatestToast());
        // Neither refused name stored anything.
        assertEquals(0, saved().size());
    }
}
