/*
 * Robolectric tests drive the Gallery108474 activity from a launcher intent and check several
 * behaviours: its pager pages and swiping, caption toggling across pages and recreation, and
 * setting a wallpaper from the options menu and the long-press context menu, including the
 * WallpaperManager route. They also check a refused storage permission and the detail theme
 * overrides. Helpers start the activity, advance the main looper by a second of its clock, and
 * reach page views through the pager adapter's fragment references. The public Pictures folder
 * used for saved copies is emptied before each test, so copy names always start again at
 * wallpaper.png. The LegacyMediaStore provider is registered only where a test needs a content URI
 * for a saved copy.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Gallery108474Test {
    /**
     * Folder the activity's wallpaper copies are expected in; tests check the names and byte
     * lengths of files here.
     */
    private final File saveDir = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "Canto Juriti Gemedeira");

    /**
     * Stands in for the device's MediaStore as an app built for API 28 sees it: nothing indexed
     * yet, and a row is added for a file path.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Paths in insert order; the row id handed back is the list size after adding, so ids run
         * 1, 2, 3 and the first insert yields .../media/1.
         */
        final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Only the DATA column is kept, which is the path the saved copy was written to.
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            return ContentUris.withAppendedId(uri, paths.size());
        }
    }

    private ActivityController<Gallery108474> controller;

    @Before
    public void emptySaveDir() {
        // The folder is created first because listFiles gives null for a folder that does not
        // exist; clearing it makes the next copy name wallpaper.png again.
        saveDir.mkdirs();
        for (File file : saveDir.listFiles()) {
            file.delete();
        }
    }

    private Gallery108474 start() {
        // setup() takes the activity through create, start, postCreate, resume and visible; the
        // idle afterwards runs work posted during those steps.
        controller = Robolectric.buildActivity(Gallery108474.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Advances the main looper's clock by one second and runs every task that falls due in
        // that span, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View page(Gallery108474 gallery, int position) {
        // Reads the view of the fragment the adapter keeps for that position, so the pager must
        // already have created that page.
        return gallery.pagerAdapter.fragmentRefs.get(position).get().getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static boolean captionShown(Gallery108474 gallery, int position) {
        return page(gallery, position).findViewById(R.id.caption_panel).getVisibility() == View.VISIBLE;
    }

    /** Drags past a whole page (width and margin): the pager stops there with no scroll left to run. */
    private static void swipeToNext(Gallery108474 gallery) {
        PhotoViewPager pager = gallery.viewPager;
        // Each of the ten drags moves an eighth of a page plus margin, so they cover 10/8 of a
        // page: for a 480-pixel page with no margin the step is 60 and the drag totals 600.
        float step = (pager.getWidth() + pager.getPageMargin()) / 8f;
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-step);
            // Ten milliseconds of looper time between moves lets the pager process each drag step
            // on its own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Ending the drag and idling lets the pager settle on the page it was dragged to before
        // the caller checks it.
        pager.endFakeDrag();
        idle();
    }

    private static void clickMenu(Gallery108474 gallery, int id) {
        shadowOf(gallery).clickMenuItem(id);
        idle();
    }

    private static Intent attachDataOffered(Gallery108474 gallery) {
        // getNextStartedActivity removes the intent from the queue, so a second call returns the
        // next started activity, not the same one.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, offered.getAction());
        return offered;
    }

    @Test
    public void opensOnFirstPhotoAndSwipesToNext() throws Exception {
        Gallery108474 gallery = start();
        assertEquals(0, gallery.viewPager.getCurrentItem());
        View first = page(gallery, 0);
        assertEquals("Red circle", text(first, R.id.photo_title));
        assertEquals("A red circle on cream", text(first, R.id.photo_caption));
        ImageView photo = (ImageView) first.findViewById(R.id.photo);
        // The drawable appears only after real time passes, so the loop sleeps 50 ms and idles
        // until it is set or 30 seconds run out; if it never arrives, the next line fails on a
        // null drawable.
        long deadline = System.currentTimeMillis() + 30000;
        while (photo.getDrawable() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(320, photo.getDrawable().getIntrinsicWidth());

        swipeToNext(gallery);
        assertEquals(1, gallery.viewPager.getCurrentItem());
        View second = page(gallery, 1);
        assertEquals("Green square", text(second, R.id.photo_title));
        assertEquals("A green square on mint", text(second, R.id.photo_caption));
        // The last page: scrolling there looks past it, which must be ignored.
        swipeToNext(gallery);
        assertEquals("Blue triangle", text(page(gallery, 2), R.id.photo_title));
    }

    @Test
    public void captionsHideAndShowOnEveryPageAndSurviveRotation() {
        Gallery108474 gallery = start();
        // Page 1 exists next to page 0 after start, so the toggle is also checked on a page that
        // is not shown.
        assertTrue(captionShown(gallery, 0) && captionShown(gallery, 1));
        clickMenu(gallery, R.id.captions);
        assertFalse(captionShown(gallery, 0));
        assertFalse(captionShown(gallery, 1));
        clickMenu(gallery, R.id.captions);
        assertTrue(captionShown(gallery, 0) && captionShown(gallery, 1));
        // A third click leaves captions hidden before recreation, so the hidden state is what must
        // be restored.
        clickMenu(gallery, R.id.captions);

        // recreate builds a new activity instance, so the reference is fetched again; page 2 is
        // created only after two swipes and must also start hidden.
        controller.recreate();
        idle();
        gallery = controller.get();
        assertFalse(captionShown(gallery, 0));
        assertFalse(captionShown(gallery, 1));
        swipeToNext(gallery);
        swipeToNext(gallery);
        assertFalse(captionShown(gallery, 2));
    }

    @Test
    public void setsWallpaperFromOptionsAndContextMenus() {
        // Registered under the media authority so the activity's insert of the saved copy reaches
        // this provider; the permission is granted first so no request interrupts the save.
        LegacyMediaStore mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery108474 gallery = start();
        clickMenu(gallery, R.id.set_as_wallpaper);
        File copy = new File(saveDir, "wallpaper.png");
        // The copy must be written in full with the expected byte length, and its absolute path
        // must be the one inserted into the media store.
        assertEquals(952, copy.length());
        assertEquals(copy.getAbsolutePath(), mediaStore.paths.get(0));
        Intent offered = attachDataOffered(gallery);
        assertEquals("content://media/external/images/media/1", offered.getData().toString());
        assertEquals("image/*", offered.getType());

        // The context menu of the photo, opened by a long press, under a new name.
        page(gallery, 0).findViewById(R.id.photo).performLongClick();
        idle();
        // The context menu appears as the latest dialog, with its MenuItems as list entries;
        // clicking entry 0 picks Set as wallpaper.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Set as wallpaper", ((MenuItem) items.getAdapter().getItem(0)).getTitle().toString());
        items.performItemClick(items.getChildAt(0), 0, 0);
        idle();
        // wallpaper.png already exists, so the second save must take the suffixed name.
        assertEquals(952, new File(saveDir, "wallpaper1.png").length());
        attachDataOffered(gallery);

        // No chooser: the photo is set through WallpaperManager, and its change is toasted.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickMenu(gallery, R.id.set_as_wallpaper);
        assertTrue(new File(saveDir, "wallpaper2.png").exists());
        // The system wallpaper bitmap must have the same 320-pixel width as the first photo's
        // drawable.
        assertEquals(320, shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        // The test sends the change broadcast itself; the activity must answer it with the toast.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writesNothingWhenPermissionIsRefused() {
        Gallery108474 gallery = start();
        clickMenu(gallery, R.id.set_as_wallpaper);
        // Without a grant, the menu click must ask for exactly the write-storage permission.
        String[] asked = shadowOf(gallery).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // The refusal is fed back directly with request code 2 as the activity's result handler
        // receives it.
        gallery.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_DENIED});

        // Asked again after a refusal, the reason is shown first; cancel it.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        clickMenu(gallery, R.id.set_as_wallpaper);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the explanation dialog must end the attempt with no further request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After both refusals the folder must still be empty, and draining every started activity
        // must find no chooser.
        assertEquals(0, saveDir.list().length);
        for (Intent started; (started = shadowOf(gallery).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_CHOOSER.equals(started.getAction()));
        }
    }

    @Test
    public void detailScreenGetsThePinnedOverrides() {
        Gallery108474 gallery = start();
        // The activity must choose the PinnedNoImage overrides, and its theme must not overlay the
        // action bar; the default of true makes a missing attribute fail the check.
        assertEquals(R.style.DetailOverrides_PinnedNoImage, gallery.getDetailOverridesResId());
        TypedArray overlay = gallery.getTheme().obtainStyledAttributes(new int[] {R.attr.windowActionBarOverlay});
        assertFalse(overlay.getBoolean(0, true));
        overlay.recycle();
    }
}
