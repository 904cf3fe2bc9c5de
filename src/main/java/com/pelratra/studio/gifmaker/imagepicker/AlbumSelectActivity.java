/*
 * Shows the device's images grouped by media bucket so the user can pick up to a set limit, then
 * returns the picks as a parcelable list under "images". onStart creates a main-thread Handler and
 * a MediaStore observer, then posts message 2003, which starts an AlbumLoader on its own thread.
 * The loader queries images newest first, drops missing files, filters by GIF mode, groups images
 * into albums and finds the previous selection again. It then posts 2002, and publish refills the
 * shared albums and selectedImages lists on the main thread. Grid taps toggle selection, album
 * taps swap the grid adapter, and onStop halts loading and drops the handler.
 */
package com.pelratra.studio.gifmaker.imagepicker;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.imagepicker.adapter.AlbumSelectAdapter;
import com.pelratra.studio.gifmaker.imagepicker.adapter.ImageGridAdapter;
import com.pelratra.studio.gifmaker.imagepicker.adapter.SelectedImageAdapter;
import com.pelratra.studio.gifmaker.imagepicker.model.ImageAlbum;
import com.pelratra.studio.gifmaker.imagepicker.model.ImageItem;
import com.pelratra.studio.gifmaker.view.CustomTextView;
import com.pelratra.studio.gifmaker.view.list.AlbumSelectList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlbumSelectActivity extends AppCompatActivity {

	/**
	 * The loader reads columns as projection[0] to projection[3], so this order fixes which value
	 * is the id, bucket name, display name and file path.
	 */
	private final String[] projection = new String[] {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.DATA };

	/**
	 * Filled only by publish on the main thread; the grid and album adapters hold references to
	 * this list and its albums, and onDestroy sets it to null.
	 */
	private ArrayList<ImageAlbum> albums;
	/**
	 * The same list object is given to SelectedImageAdapter in initViews, so later loads refill it
	 * in place rather than replacing it.
	 */
	private ArrayList<ImageItem> selectedImages;

	private TextView errorView;
	private TextView notFoundView;
	private ProgressBar progressBar;
	private View contentView;
	private GridView gridView;
	private AlbumSelectList albumList;
	private AlbumSelectList selectList;
	private HorizontalScrollView scrollLayout;
	private CustomTextView doneButton;

	/**
	 * Index into albums of the album shown in the grid; each finished load resets it to 0.
	 */
	private int selectedAlbumIndex;
	private ImageGridAdapter imageAdapter;
	private SelectedImageAdapter selectedAdapter;
	private AlbumSelectAdapter albumAdapter;

	private ContentObserver contentObserver;
	/**
	 * startLoading stops the previous thread before starting a new one, so at most one loader is
	 * running at a time.
	 */
	private Thread loaderThread;
	private Handler handler;

	public void initViews() {
		// Created before SelectedImageAdapter below, so the adapter and publish share this one
		// list.
		selectedImages = new ArrayList<ImageItem>();

		errorView = (TextView) findViewById(R.id.text_view_error);
		errorView.setVisibility(View.INVISIBLE);

		notFoundView = (TextView) findViewById(R.id.text_view_not_found);
		notFoundView.setVisibility(View.INVISIBLE);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar_album_select);
		contentView = findViewById(R.id.album_select_content);

		gridView = (GridView) findViewById(R.id.grid_view_album_select);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				toggleImageSelection(position);
				updateDoneButton(selectedImages.size());
			}
		});
		// Grid cells moved to the scrap heap are handed to AppUtils.releaseView.
		gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				AppUtils.releaseView(view);
			}
		});

		albumList = (AlbumSelectList) findViewById(R.id.list_album);
		scrollLayout = (HorizontalScrollView) findViewById(R.id.scroll_select_layout);
		selectList = (AlbumSelectList) findViewById(R.id.list_select);
		selectedAdapter = new SelectedImageAdapter(this, selectedImages);
		selectList.setAdapter(selectedAdapter);

		doneButton = (CustomTextView) findViewById(R.id.btn_done_select_activity);
	}

	/**
	 * position indexes the current album's image list, the same list the grid adapter was built
	 * on. Only new selections are limited: with limit 10 and 10 chosen, tapping an unselected
	 * image shows the toast, while tapping a selected one still removes it.
	 */
	private void toggleImageSelection(int position) {

		ImageItem item = albums.get(selectedAlbumIndex).getImages().get(position);

		if (!item.selected && (selectedImages.size() >= PickerConfig.limit)) {
			Toast.makeText(
					getApplicationContext(),
					String.format(getString(R.string.limit_exceeded),
							PickerConfig.limit), Toast.LENGTH_SHORT).show();
		} else {
			item.selected = !item.selected;
			if (item.selected) {
				// The contains checks keep the list free of duplicates if the flag and list ever
				// disagree.
				if (!selectedImages.contains(item)) {
					selectedImages.add(item);
					// Posted, so the scroll runs after refreshViews below has redrawn the strip
					// with the new item.
					scrollSelectToEnd();
				}
			} else if (selectedImages.contains(item)) {
				selectedImages.remove(item);
			}

			selectList.refreshViews();
			imageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * With count 3 and limit 10 the button reads the next label followed by "(3/10)"; at zero it
	 * is hidden.
	 */
	private void updateDoneButton(int count) {
		if (count != 0) {
			doneButton.setVisibility(View.VISIBLE);
			String title = getResources().getString(R.string.next) + "("
					+ count + "/" + PickerConfig.limit + ")";
			doneButton.setText(title);
		} else {
			doneButton.setVisibility(View.INVISIBLE);
		}
	}

	private void scrollSelectToEnd() {
		scrollLayout.post(new Runnable() {
			@Override
			public void run() {
				scrollLayout.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	private void returnSelectedImages() {
		Intent intent = new Intent();
		// The caller reads the result list under the key "images".
		intent.putParcelableArrayListExtra("images", selectedImages);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request code 2000 that carries data is passed straight through as this
		// activity's result, and the activity closes.
		if (requestCode == 2000 && resultCode == RESULT_OK
				&& data != null) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * One click handler serves several views, dispatched by view id; album rows carry their
	 * Integer index in albums as a tag, and remove buttons carry their ImageItem.
	 */
	public void onClickAlbumActivity(View view) {
		switch (view.getId()) {
			case R.id.btn_back_select_activity:
				finish();
				break;
			case R.id.album_item_view:
				albumList.clearSelection();
				view.setSelected(true);
				selectedAlbumIndex = (Integer) view.getTag();
				imageAdapter = new ImageGridAdapter(this, albums.get(
						selectedAlbumIndex).getImages());
				gridView.setAdapter(imageAdapter);

				updateGridColumns();
				break;
			case R.id.btn_done_select_activity:
				returnSelectedImages();
				break;
			case R.id.btn_remove_select_item:
				if (view.getTag() != null) {
					ImageItem item = (ImageItem) view.getTag();
					// Clearing the flag makes the grid draw the item unselected again once
					// notifyDataSetChanged runs below.
					item.selected = false;
					selectedImages.remove(item);
					updateDoneButton(selectedImages.size());
					selectList.refreshViews();
					imageAdapter.notifyDataSetChanged();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_album_select);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		// Stored in static PickerConfig fields, defaulting to 10 and false, before the loader
		// started in onStart reads gifOnly.
		PickerConfig.limit = intent.getIntExtra("limit", 10);
		PickerConfig.gifOnly = intent.getBooleanExtra("gif", false);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Glide's disk cache clear must run off the main thread, while clearMemory below must run
		// on it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Glide.get(AlbumSelectActivity.this).clearDiskCache();
			}
		}).start();

		Glide.get(this).clearMemory();

		albums = null;
		if (imageAdapter != null) {
			imageAdapter.clear();
		}
		if (selectedAdapter != null) {
			selectedAdapter.release();
		}
		if (albumAdapter != null) {
			albumAdapter.release();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		// The grid is passed to AppUtils.releaseView before the activity pauses.
		AppUtils.releaseView(gridView);
		super.onPause();
	}

	private void updateGridColumns() {
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int albumListWidth = getResources().getDimensionPixelSize(
				R.dimen.list_album_width);
		// The album list's width is taken from the screen width before sizing the grid.
		// Each column gets about 95dp. For example, width 1080px, list 270px and density 3 give
		// 810 / 3 / 95 = 2.84, so 2 columns. Each item is then 810 / 2 = 405px wide.
		int columnCount = Math.max(1, (int) ((dm.widthPixels - albumListWidth) / dm.density / 95f));

		// Item width uses pixels, not dp; with no albums there is no adapter and only the column
		// count changes. Integer division can leave spare pixels, as 811 / 2 = 405 leaves 1.
		if (imageAdapter != null) {
			int newItemWidth = (dm.widthPixels - albumListWidth) / columnCount;
			imageAdapter.setItemSize(newItemWidth);
		}

		gridView.setNumColumns(columnCount);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new handler is made on the main thread on each start. Codes: 2001 loading began, 2002
		// loading done with the loader in obj and a count in arg1, 2003 start loading, 2005 the
		// query returned no cursor.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// loading started
					case 2001:
						progressBar.setVisibility(View.VISIBLE);
						contentView.setVisibility(View.INVISIBLE);
						notFoundView.setVisibility(View.INVISIBLE);
						break;

					// loading finished, arg1 holds the number of still selected images
					case 2002:
						((AlbumLoader) msg.obj).publish();
						// publish has already run above, so albums holds this load's results.
						progressBar.setVisibility(View.INVISIBLE);
						if (albums.size() > 0) {
							contentView.setVisibility(View.VISIBLE);

							// Select the first album
							albums.get(0).selected = true;

							imageAdapter = new ImageGridAdapter(
									AlbumSelectActivity.this, albums.get(0)
											.getImages());
							gridView.setAdapter(imageAdapter);
						} else {
							contentView.setVisibility(View.INVISIBLE);
							notFoundView.setVisibility(View.VISIBLE);
						}

						// Reset even when no album was found.
						selectedAlbumIndex = 0;
						updateGridColumns();

						// The first load creates the album adapter; later loads only refresh it,
						// which works because publish refilled the same albums list.
						if (albumAdapter == null) {
							albumAdapter = new AlbumSelectAdapter(
									AlbumSelectActivity.this, albums);
							albumList.setAdapter(albumAdapter);
						} else
                        {
                            albumList.refreshViews();
                            // arg1 counts the rows whose id was in the previous selection.
                            updateDoneButton(msg.arg1);
                        }
						selectList.refreshViews();

						break;

					// (re)start loading
					case 2003:
						startLoading();
						break;

					// media query failed
					case 2005:
						progressBar.setVisibility(View.INVISIBLE);
						errorView.setVisibility(View.VISIBLE);
						break;

					default:
						super.handleMessage(msg);
                }
			}
		};

		// Built with the handler, so onChange runs on the main thread. Reloads are throttled to
		// one per 10 seconds: changes at 0s and 12s reload, while one at 4s is ignored.
		contentObserver = new ContentObserver(handler) {

			long lastChangeTime = 0;

			@Override
			public void onChange(boolean selfChange, Uri uri) {
				if (System.currentTimeMillis() - lastChangeTime > 10000) {
					lastChangeTime = System.currentTimeMillis();
					startLoading();
				}
			}
		};
		getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
				contentObserver);

		// The first load goes through the handler as 2003, like later restarts.
		Message msg = handler.obtainMessage();
		msg.what = 2003;
		msg.sendToTarget();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The loader posts through handler, so it is stopped before the handler is dropped.
		stopLoading();
		getContentResolver().unregisterContentObserver(contentObserver);
		contentObserver = null;
		if (handler != null) {
			// Removing queued messages keeps a pending 2002 from publishing after stop.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	/**
	 * Each run gets a new AlbumLoader, so result lists never carry over between loads.
	 */
	private void startLoading() {
		stopLoading();

		AlbumLoader loader = new AlbumLoader();
		loaderThread = new Thread(loader);
		loaderThread.start();
	}

	/**
	 * Interrupts and then joins, blocking the caller until the loader returns. The loader checks
	 * the flag only before the query and between rows, so a query already running is waited out.
	 */
	private void stopLoading() {
		if (loaderThread == null) {
			return;
		}
		if (loaderThread.isAlive()) {
			loaderThread.interrupt();
			try {
				loaderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds results in its own lists on a background thread; only publish, called from the
	 * handler, touches the activity's lists.
	 */
	private class AlbumLoader implements Runnable {
		private final ArrayList<ImageAlbum> resultAlbums = new ArrayList<ImageAlbum>();
		private final ArrayList<ImageItem> resultSelectedImages = new ArrayList<ImageItem>();

		/**
		 * Runs on the main thread, where the adapters read the lists. Results are built in the
		 * loader's own lists and copied in only after a full pass, so an interrupted load leaves
		 * the previous lists unchanged. Refilling in place keeps the adapters' list references
		 * valid.
		 */
		void publish() {
			if (albums == null) {
				albums = new ArrayList<ImageAlbum>();
			}

			if (selectedImages == null) {
				selectedImages = new ArrayList<ImageItem>();
			}

			albums.clear();
			albums.addAll(resultAlbums);

			selectedImages.clear();
			selectedImages.addAll(resultSelectedImages);
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(
					android.os.Process.THREAD_PRIORITY_BACKGROUND);

			// Tells the main thread to show the progress bar before the query starts.
			Message msg = handler.obtainMessage();
			msg.what = 2001;
			msg.sendToTarget();

			if (Thread.interrupted()) {
				return;
			}

			Cursor cursor = getApplicationContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
					null, MediaStore.Images.ImageColumns.DATE_ADDED);
			// A null cursor is reported as 2005, which shows the error view.
			if (cursor == null) {
				Message m = handler.obtainMessage();
				m.what = 2005;
				m.sendToTarget();
				return;
			}

			ArrayList<String> buckets = new ArrayList<String>();
			final ArrayList<Long> selectedIds = new ArrayList<Long>();

			// Keeps the ids of previous picks that are still flagged selected and whose files
			// still exist, in the order they were chosen.
			if (selectedImages != null) {
				for (int i = 0, s = selectedImages.size(); i < s; i++) {
					ImageItem item = selectedImages.get(i);
					if (new File(item.path).exists() && item.selected) {
						selectedIds.add(item.id);
					}
				}
			}

			int count = 0;
			// Rows are sorted by DATE_ADDED ascending and read from last to first, so images run
			// newest first, and albums appear in order of their newest image.
			if (cursor.moveToLast()) {
				do {
					if (Thread.interrupted()) {
						cursor.close();
						return;
					}

					long id = cursor.getLong(cursor
							.getColumnIndex(projection[0]));
					String name = cursor.getString(cursor
							.getColumnIndex(projection[1]));
					String displayName = cursor.getString(cursor
							.getColumnIndex(projection[2]));
					String filePath = cursor.getString(cursor
							.getColumnIndex(projection[3]));
					boolean selected = selectedIds.contains(id);
					if (selected) {
						count++;
					}
					// Rows with no path or a deleted file are skipped after the selection count
					// has been taken.
					if (filePath == null || !new File(filePath).exists()) {
						continue;
					}

					// In GIF mode only GIF files pass; otherwise only non-GIF files pass, so an
					// image file is never listed in both modes.
					if (!(PickerConfig.gifOnly && AppUtils.isGifFile(filePath)
							|| !PickerConfig.gifOnly && !AppUtils.isGifFile(filePath))) {
						continue;
					}

					ImageAlbum album = null;
					// buckets runs parallel to resultAlbums, so a name's index in buckets is its
					// album's index. A new album is created with the path of the first, and so
					// newest, image found in it.
					if (!buckets.contains(name)) {
						album = new ImageAlbum(name, filePath);
						resultAlbums.add(album);

						buckets.add(name);
					} else {
						album = resultAlbums.get(buckets.indexOf(name));
					}

					ImageItem item = new ImageItem(id, displayName,
								filePath, selected);

					if (selected) {
						resultSelectedImages.add(item);
					}

					album.addImage(item);
				} while (cursor.moveToPrevious());
			}
            cursor.close();

			// The selection found again keeps the order in which the images were chosen.
			Collections.sort(resultSelectedImages, new Comparator<ImageItem>() {
				@Override
				public int compare(ImageItem a, ImageItem b) {
					// Orders by position in the earlier selection: if ids 42 and then 7 were
					// chosen, 42 has index 0 and 7 has index 1, so 42 comes first.
					return selectedIds.indexOf(a.id) - selectedIds.indexOf(b.id);
				}
			});

			// Passing the loader itself lets the main thread call publish on this run's results.
			Message m = handler.obtainMessage();
			m.what = 2002;
			m.arg1 = count;
			m.obj = this;
			m.sendToTarget();

			// Clears any interrupt that arrived after the last row check, before the thread ends.
			Thread.interrupted();
		}
	}
}
