/*
 * Shows a swipeable gallery of images bundled as assets, with each page's title and caption taken
 * from string arrays at the same index as the page. The pager adapter builds one viewer fragment
 * per page and keeps weak references to the live ones, so that a caption toggle can reach pages
 * already created; the activity listens to page changes and applies the current caption state
 * while the user swipes. Setting a wallpaper first checks the storage permission, then copies the
 * asset into the public Pictures folder, finds or inserts its MediaStore row, and offers an
 * ACTION_ATTACH_DATA chooser, falling back to writing through WallpaperManager directly. A
 * wallpaper-changed receiver, registered in onCreate and unregistered in onDestroy, shows a
 * success toast only after one of those direct writes. Caption visibility survives recreation
 * under the "CaptionState" bundle key.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery108474 extends AndromoActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Created in onCreate; every page lookup, count and fragment reference in this activity goes
	 * through it.
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	int pendingPosition = -1;
	private boolean scrollToIndex = false;
	/**
	 * Read once when the activity is constructed; it decides whether the wallpaper menu and
	 * context items appear and whether setAsWallpaper does anything.
	 */
	private boolean wallpaperSupported = ! DeviceCompat.isWallpaperDisabled();
	/**
	 * While false, the share menu and context items are not added and createShareIntent returns
	 * null.
	 */
	private boolean shareSupported = false;
	/**
	 * Starting caption visibility and the fallback when the saved bundle has no caption entry;
	 * when false, the captions menu item is removed as well.
	 */
	private boolean defaultCaptionState = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before a direct WallpaperManager write, so the receiver only reports wallpaper
	 * changes this activity made; cleared by the receiver after its toast, or on a write failure.
	 */
	private boolean wallpaperPending = false;
	private boolean captionsShown = defaultCaptionState;
	/**
	 * Holds 2, the code used by both the rationale dialog's request and the direct request, which
	 * onRequestPermissionsResult matches in its case 2.
	 */
	private int permissionRequestCode;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private AdManager adManager = null;
	/**
	 * Supplies one PhotoViewerFragment per entry of the photo_files array and records the fragment
	 * it returns for each position.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Maps a page position to the fragment last instantiated there; the references are weak so
		 * the map does not keep destroyed pages alive, and destroyItem clears a reference without
		 * removing its key, so get() can return null.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Resources resources = getResources();
			if(resources != null) {
				// The files, titles and captions arrays are read by the same position, and
				// getCount uses only the files array, so the other two need at least as many
				// entries.
				String[] photoFiles = resources.getStringArray(R.array.Gallery108474_photo_files);
				String[] photoTitles = resources.getStringArray(R.array.Gallery108474_photo_titles);
				String[] photoCaptions = resources.getStringArray(R.array.Gallery108474_photo_captions);
				if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
					// The folder prefix matches the one in getPhotoAssetPath, so pages and saved
					// or shared copies name the same asset.
					return PhotoViewerFragment.newInstance("Gallery108474/gallery_685652_633959_108474/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsShown, adManager);
				}
			}
			return null;
		}

		@Override
		public int getCount() {
			return getResources().getStringArray(R.array.Gallery108474_photo_files).length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment already added for this position or creates one
			// through getItem, which is why applyFragmentState can call this to reach a live page.
			Object item = super.instantiateItem(container, position);
			if (item != null) {
				// Cache the fragment object
				PhotoViewerFragment fragment = (PhotoViewerFragment) item;
				WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
				if (fragmentRef != null) {
					// Any older reference for the position is cleared before the new fragment
					// replaces it in the map.
					fragmentRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return item;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}
	}

	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Other apps also trigger this broadcast; only a change this activity started produces
			// the toast.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Copies the asset at index into the public Pictures/Canto Juriti Gemedeira directory under an
	 * unused name, then asks the media scanner to index it.
	 *
	 * @return the destination, or null when the copy failed
	 */
	private Uri saveImage(int index, boolean isWallpaper) {
		String wallPath = getPhotoAssetPath(index);
		if (wallPath != "") {
			Uri wallUri = Uri.parse(wallPath);
			if (wallUri != null) {
				String filename = wallUri.getLastPathSegment();
				// The type keeps the leading dot, so an entry "sunset.jpg" gives ".jpg".
				String filetype = filename.substring(filename.lastIndexOf("."));
				if (isWallpaper) {
					if ((filename != null) && ! "".equals(filename)) {
						filetype = filename.substring(filename.lastIndexOf("."));
					}
					else {
						filetype = ".jpg";
					}
					// Wallpaper copies are always named "wallpaper" plus the original extension,
					// for example wallpaper.jpg, and makeUniqueFileUri numbers later ones.
					filename = "wallpaper";
				} else {
					if ((filename == null) || "".equals(filename)) {
						filetype = ".jpg";
						filename = "image";
					}
				}
				File destDir;
				// FROYO is API 8; older releases build the same Pictures path by hand from the
				// storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Canto Juriti Gemedeira");
				} else {
					destDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Canto Juriti Gemedeira");
				}
				if (! destDir.exists()) {
					destDir.mkdirs();
				}
				String directoryPath = destDir.getAbsolutePath();
				String uniqueUriString = null;
				if (directoryPath != null) {
					uniqueUriString = makeUniqueFileUri(directoryPath, filename, filetype);
				}
				Uri destUri = null;
				File dest = null;
				if (uniqueUriString != null) {
					destUri = Uri.parse(uniqueUriString);
					if (destUri != null) {
						dest = new File(destUri.getPath());
					}
				}
				if (dest != null) {
					try {
						// openFd only works for assets stored uncompressed in the APK; any
						// IOException here makes the method return null, which callers report as a
						// failure.
						copyAsset(getResources().getAssets().openFd(wallPath), dest);
						// Asks the media scanner to index the new file so it appears in the
						// device's image collections.
						Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
						sendBroadcast(scanFileIntent);
					}
					catch (IOException e) {
						e.printStackTrace();
						destUri = null;
					}
				}
				return destUri;
			}
		}
		return null;
	}

	private static String makeUniqueFileUri(String directoryPath, String filename, String filetype) {
		int suffix = 0;

		String completeFilename = filename + filetype;
		File file = new File(directoryPath, completeFilename);
		while (file.exists()) {
			suffix++;
			completeFilename = filename + suffix + filetype;
			file = new File(directoryPath, completeFilename);
		}

		return "file://" + directoryPath + File.separator + completeFilename;
	}

	private void ensureStoragePermission() {
		final int REQUEST_CODE = permissionRequestCode = 2;

		// With the permission already granted, the wallpaper is set right away for the page
		// currently shown.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only if the user presses OK in the
			// dialog; Cancel leaves the wallpaper unchanged.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String text = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery108474.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};

				android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).
						setMessage(text).
						setPositiveButton(android.R.string.ok, clickListener).
						setNegativeButton(android.R.string.cancel, clickListener).
						create();
				alertDialog.show();
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_CODE);
			return;
		}
		// The page index is read when this runs; after an asynchronous grant, the page shown at
		// that later moment is used.
		setAsWallpaper(viewPager.getCurrentItem());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Check which request we're responding to
		switch (requestCode) {
			// Only one permission is requested, so only the first result is checked; an empty
			// array means the request was cancelled.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setAsWallpaper(viewPager.getCurrentItem());
				}
				break;
			}
			default: {
				// Any other request code is passed to the base activity.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * The bounds check lets callers pass neighbours such as position + 1 on the last page without
	 * effect; a fragment not yet present is created through instantiateItem.
	 */
	private void applyFragmentState(int position, boolean visible, boolean smooth) {
		if ((position >= 0) && (position < pagerAdapter.getCount())) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
			if (fragment != null) {
				fragment.setCaptionVisible(visible, smooth);
			}
		}
	}

	private static void copyAsset(AssetFileDescriptor sourceAfd, File dest) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			// Copies in 8 KB chunks until read returns -1, writing only the bytes actually read
			// each time.
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(sourceAfd.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(dest));
			for (;;) {
				int read = inputStream.read(buffer);
				if (read == -1) {
					break;
				}
				outputStream.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown after logging so saveImage can turn the failure into a null result.
			throw e;
		} finally {
			try {
				if (inputStream != null) { inputStream.close(); }
				if (outputStream != null) { outputStream.close(); }
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Returns a chooser wrapping an image send intent, or null when sharing is off or the index
	 * has no asset path.
	 */
	private Intent createShareIntent(int index) {
		Intent shareIntent = null;
		if (shareSupported) {
			if (shareSupported) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				// The MIME type is always image/jpeg, whatever the asset's extension.
				shareIntent.setType("image/jpeg");
				final String photoPath = getPhotoAssetPath(index);
				if (photoPath != "") {
					Uri photoUri = Uri.parse("content://com.drarorix.jeff.Canto.Juriti.Gemedeira.provider.FileAssetProvider" + "/" + photoPath);
					shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
				} else {
					shareIntent = null;
				}
			}
		}
		if (shareIntent != null) {
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		return null;
	}

	/**
	 * Returns the asset-relative path of the image at the index, or "" for an index out of range
	 * or an empty entry, which callers test before going on.
	 */
	private String getPhotoAssetPath(int index) {
		Resources resources = getResources();
		String[] photoFiles = resources.getStringArray(R.array.Gallery108474_photo_files);
		if ((index >= 0) && (index < photoFiles.length)) {
			final String photoFile = photoFiles[index];
			if (photoFile != "") {
				return "Gallery108474/gallery_685652_633959_108474/" + photoFile;
			}
		}
		return "";
	}

	private void setAsWallpaper(int index) {
		if (wallpaperSupported) {
			// On GINGERBREAD and later, or when WallpaperCompat prefers the chooser, the image is
			// saved and offered to other apps; otherwise it is written straight through
			// WallpaperManager.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperCompat.isChooserPreferred())) {
				if (wallpaperSupported) {
					String wallPath = getPhotoAssetPath(index);
					if (wallPath != "") {
						// wallpaperSupported is true on this path, so the copy is saved under the
						// "wallpaper" name.
						Uri wallUri = saveImage(index, wallpaperSupported);
						if (wallUri == null) {
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							return;
						}
						File imageFile = new File(wallUri.getPath());
						String imageFileAbsolutePath = imageFile.getAbsolutePath();
						// Looks for a MediaStore row whose DATA column matches the copy's path, so
						// that an existing entry is reused instead of inserted twice.
						Cursor c = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media._ID },
								MediaStore.Images.Media.DATA + "=? ",
								new String[] { imageFileAbsolutePath }, null);
						Uri imageUri = null;
						if (c != null && c.moveToFirst()) {
							// Image already exists in media content database. Use it directly.
							int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
							imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									String.valueOf(id));
						} else if (imageFile.exists()) {
							// Add the image to the media store. Retrieve its new URI to use it.
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, imageFileAbsolutePath);
							imageUri = getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						// The cursor is closed whichever branch produced the URI.
						if (c != null) {
							c.close();
						}
						if (imageUri != null) {
							Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							setAsIntent.setDataAndType(imageUri, "image/*");
							setAsIntent.putExtra("mimeType", "image/*");
							// The grant flags let the app picked in the chooser open the
							// MediaStore URI.
							setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							final String chooserTitle = getString(R.string.set_as_chooser_title);
							Intent wrapperIntent = Intent.createChooser(setAsIntent, chooserTitle);
							wrapperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								// When no activity can handle the chooser, WallpaperCompat handles
								// it where it can; otherwise the asset is written directly.
								startActivity(wrapperIntent);
							} catch (ActivityNotFoundException ex) {
								if (WallpaperCompat.canHandleMissingChooser()) {
									WallpaperCompat.handleMissingChooser(this);
								} else {
									// Fallback to default method of wallpaper setting
									try {
										if (wallPath != "") {
											// Set before setStream so the broadcast that follows
											// finds it true and the receiver shows the success
											// toast.
											wallpaperPending = true;
											InputStream stream = getResources().getAssets().open(wallPath);
											WallpaperManager wpm = WallpaperManager.getInstance(this);
											wpm.setStream(stream);
											stream.close();
											getActivityTitleForAnalytics();
										}
									} catch (IOException e1) {
										// Reset so a later unrelated wallpaper change does not
										// show the success toast.
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									} catch (NullPointerException e1) {
										// Ignored
									}
								}
							}
						}
					}
				}
			} else {
				// The direct path reads the asset itself, with no copy to storage and no
				// MediaStore entry.
				String wallPath = getPhotoAssetPath(index);
				try {
					if (wallPath != "") {
						wallpaperPending = true;
						InputStream stream = getResources().getAssets().open(wallPath);
						WallpaperManager wpm = WallpaperManager.getInstance(this);
						wpm.setStream(stream);
						stream.close();
						getActivityTitleForAnalytics();
					}
				}
				catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	@Override
	protected int getDetailOverridesResId() {
		int id = super.getDetailOverridesResId();
		// Unpinned detail styles are swapped for their pinned counterparts; any other style id is
		// returned unchanged.
		if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			id = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
			id = R.style.DetailOverrides_PinnedNoImage;
		}
		return id;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery108474_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		// The checker is static, so all instances of this activity share it.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Each delayed ad load also fills the content ad slot in this layout.
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected void onStart() {
		super.onStart();
	}

	@Override protected void onStop() {
		super.onStop();
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; removing either side breaks the other.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery108474_activity_title);

		if (savedInstanceState != null) {
			// Restores the caption toggle before the pager exists, so the first fragments are
			// built with it.
			captionsShown = savedInstanceState.getBoolean("CaptionState", defaultCaptionState);
		} else {
			captionsShown = defaultCaptionState;
		}

		adManager = AdManager.from(this);

		// Registered for the whole life of the activity, so the fallback wallpaper writes can be
		// confirmed.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);

		this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
		this.viewPager = findViewById(R.id.pager);

		// Set the page margin
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, this.getResources().getDisplayMetrics());
		this.viewPager.setPageMargin(pageMargin);

		this.viewPager.setAdapter(pagerAdapter);
		// Added after the adapter is set, so page callbacks can rely on pagerAdapter.
		this.viewPager.setOnPageChangeListener(this);

		// When enabled, opens on the page given by the "index_position" extra without animation;
		// -1 or a missing extra keeps the first page.
		if (scrollToIndex) {
			Bundle extras = getIntent().getExtras();
			int position = -1;
			if (extras != null) {
				position = extras.getInt("index_position", -1);
			}
			if (position != -1) {
				this.viewPager.showPage(position, false);
			}
		}

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// If Captions or Wallpaper not supported, disable them
			if (! defaultCaptionState) {
				menu.removeItem(R.id.captions);
			}
			if (! wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareSupported) {
			// The share item is added in code rather than from the menu resource and always shown
			// as an action.
			MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.captions:
				// Flips the state, animates the change on the current page, then updates every
				// other live fragment at once without animation.
				captionsShown = ! captionsShown;
				int i = viewPager.getCurrentItem();
				applyFragmentState(i, captionsShown, true);
				for (int j = 0; j < pagerAdapter.getCount(); j++) {
					// The only tricky bit is not animating an existing (not current) fragment
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(j);
					PhotoViewerFragment fragment;
					if (fragmentRef != null) {
						fragment = (PhotoViewerFragment) fragmentRef.get();
					} else {
						fragment = null;
					}
					if ((j != i) && (fragment != null)) {
						fragment.setCaptionVisible(captionsShown, false);
					}
				}
				return true;
			case R.id.share:
				i = viewPager.getCurrentItem();
				startActivity(createShareIntent(i));
				return true;
			case R.id.set_as_wallpaper:
				// Wallpaper setting always passes through the storage permission check first.
				ensureStoragePermission();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperSupported) {
			// Context items are told apart by group id, 1 for wallpaper and 3 for share, each with
			// item id 0, which onContextItemSelected switches on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareSupported) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int i = viewPager.getCurrentItem();
		if (i != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperSupported) {
						ensureStoragePermission();
					}
					break;
				// Group 2 is consumed without any action.
				case 2:
					break;
				case 3:
					if (shareSupported) {
						Intent shareIntent = createShareIntent(i);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a swipe both visible pages, the left one and the one coming in from the right,
		// get the current caption state without animation.
		applyFragmentState(position, captionsShown, false);
		applyFragmentState(position + 1, captionsShown, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// Clears the pager's pending selection once the page has actually been selected.
		viewPager.pendingSelection = null;
		applyFragmentState(position, captionsShown, false);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Same key that onCreate and onRestoreInstanceState read back.
			savedInstanceState.putBoolean("CaptionState", captionsShown);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore UI state from the savedInstanceState.
		if (savedInstanceState != null) {
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
}
