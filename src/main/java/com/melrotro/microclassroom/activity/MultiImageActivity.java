/*
 * Lets the user pick up to a limited number of local photos and returns their file paths to the
 * caller. loadImages queries MediaStore, groups the paths by folder and flattens them into rows, a
 * folder header followed by its pictures, which ImageAdapter renders with two view types. Taps
 * toggle paths in the ordered selected list, which survives recreation through the saved state and
 * is pruned after each reload. Thumbnails are decoded off the main thread by ThumbTask and shared
 * through a byte-bounded LruCache. The list is loaded once at start and again after the read
 * permission is granted.
 */
package com.melrotro.microclassroom.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.bean.ImageItem;
import com.melrotro.microclassroom.util.ImageBucket;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多图选择：按文件夹列出本机的图片，最多勾选 3 - NewSpeakingActivity.imageCount 张。
 * <p>
 * 由 DialogUtil 按类名（DialogUtil.MULTI_IMAGE_ACTIVITY）以请求码 ConstantUtil.RESULT_LOAD_IMAGE 启动；
 * 点"确定"后以 RESULT_OK 返回 String[] 额外数据 "moreImagePath"，每项是图片的本地绝对路径
 * （调用方 Uri.parse 后交给 CompressImageUtil.scal）。返回键、左上角返回为 RESULT_CANCELED。
 */
public class MultiImageActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/** 每次最多上传的张数，与调用方的判断（imageCount < 3）一致 */
	private static final int MAX_IMAGES = 3;
	/**
	 * Request code for the read permission, checked again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_READ_IMAGES = 11;
	/**
	 * Bundle key under which the selected paths are kept across recreation.
	 */
	private static final String KEY_SELECTED = "selected";

	private ImageView ivBack;
	private Button butConfirm;
	private ListView listView;
	private TextView tvEmpty;

	/** 按文件夹分组的图片 */
	private final List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	/** 列表的行：ImageBucket 是文件夹标题，Picture 是一张图片 */
	private final List<Object> rows = new ArrayList<Object>();
	/** 已勾选的路径，按勾选顺序 */
	private final ArrayList<String> selected = new ArrayList<String>();
	/**
	 * How many pictures may still be picked in this session, set once in initData and never
	 * negative.
	 */
	private int maxCount;
	private ImageAdapter adapter;
	private LruCache<String, Bitmap> thumbCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_image);

		// The saved selection is restored before initData, so loadImages can drop paths that no
		// longer exist and refreshConfirm can show the restored count.
		if (savedInstanceState != null) {
			ArrayList<String> saved = savedInstanceState.getStringArrayList(KEY_SELECTED);
			if (saved != null) {
				selected.addAll(saved);
			}
		}
		initView();
		initData();
	}

	@Override
	public void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		butConfirm = (Button) findViewById(R.id.multi_image_confirm);
		listView = (ListView) findViewById(R.id.multi_image_list);
		tvEmpty = (TextView) findViewById(R.id.multi_image_empty);

		ivBack.setOnClickListener(this);
		butConfirm.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void initData() {
		// For example, with imageCount 1 this gives 2, and with imageCount 4 it gives -1, clamped
		// to 0, so every new tap only shows the limit toast.
		maxCount = MAX_IMAGES - NewSpeakingActivity.imageCount;
		if (maxCount < 0) {
			maxCount = 0;
		}
		// The budget is a sixteenth of the heap, capped at 8 MB and raised to at least 1 MB: a 64
		// MB heap gives 4 MB, a 256 MB heap gives the 8 MB cap, and an 8 MB heap gives the 1 MB
		// floor.
		int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 16, 8 * 1024 * 1024);
		thumbCache = new LruCache<String, Bitmap>(Math.max(cacheSize, 1024 * 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts bytes rather than entries, so the limit above is a byte budget.
				return value.getRowBytes() * value.getHeight();
			}
		};
		// The adapter must be attached and the cache created before loadImages, which notifies the
		// adapter and may start ThumbTasks that read thumbCache.
		adapter = new ImageAdapter();
		listView.setAdapter(adapter);
		refreshConfirm();

		// 先列出当前能看到的图片；没有读取权限时再申请，授权后重新查询
		loadImages();
		// Null on old platforms skips the check, because checkSelfPermission and
		// requestPermissions are API 23 calls.
		String permission = readPermission();
		if (permission != null
				&& checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { permission }, REQUEST_READ_IMAGES);
		}
	}

	/** 读取相册需要的运行时权限，6.0 以下不需要时返回 null */
	private static String readPermission() {
		if (Build.VERSION.SDK_INT >= 33) {
			return android.Manifest.permission.READ_MEDIA_IMAGES;
		}
		if (Build.VERSION.SDK_INT >= 23) {
			return android.Manifest.permission.READ_EXTERNAL_STORAGE;
		}
		return null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, and a denial leaves whatever the first query returned,
		// possibly the empty view.
		if (requestCode == REQUEST_READ_IMAGES && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadImages();
		}
	}

	/** 查询 MediaStore 中的图片，按文件夹（BUCKET_DISPLAY_NAME）分组，新的在前 */
	private void loadImages() {
		// Both lists are cleared so that a second run after the permission grant rebuilds them
		// rather than appending duplicates.
		buckets.clear();
		rows.clear();
		// A LinkedHashMap keeps folders in the order they were first met, and because the cursor
		// is sorted by DATE_MODIFIED descending, the folder holding the newest image comes first.
		Map<String, ImageBucket> byName = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
					null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (cursor != null) {
				int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int bucketIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				while (cursor.moveToNext()) {
					// A missing column gives index -1, and such rows, like rows with an empty
					// path, are skipped.
					String path = dataIndex < 0 ? null : cursor.getString(dataIndex);
					if (TextUtils.isEmpty(path)) {
						continue;
					}
					String bucketName = bucketIndex < 0 ? null : cursor.getString(bucketIndex);
					// Without a bucket name the parent directory name is used, and "/" is used
					// when the path has no parent.
					if (TextUtils.isEmpty(bucketName)) {
						File parent = new File(path).getParentFile();
						bucketName = parent == null ? "/" : parent.getName();
					}
					ImageBucket bucket = byName.get(bucketName);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = bucketName;
						bucket.imageList = new ArrayList<ImageItem>();
						byName.put(bucketName, bucket);
					}
					bucket.imageList.add(new Picture(path));
					// count is kept in step with imageList, because the header text reads count.
					bucket.count++;
				}
			}
		} catch (RuntimeException e) {
			// 没有权限或媒体库不可用
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Flattens the folders into rows, each header followed by its pictures: folders A with two
		// images and B with one give [A, a1, a2, B, b1], with headers at positions 0 and 3.
		buckets.addAll(byName.values());
		for (ImageBucket bucket : buckets) {
			rows.add(bucket);
			rows.addAll(bucket.imageList);
		}
		// 恢复的勾选中去掉已不在列表里的
		List<String> known = new ArrayList<String>();
		for (Object row : rows) {
			if (row instanceof Picture) {
				known.add(((Picture) row).path);
			}
		}
		// Restored paths that the query did not return, for example deleted files, are removed,
		// and the remaining ones keep their order.
		selected.retainAll(known);
		tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
		refreshConfirm();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Headers are already disabled through isEnabled, and this instanceof guard also ignores a
		// click that does reach a header row.
		Object row = rows.get(position);
		if (!(row instanceof Picture)) {
			return;
		}
		toggle(((Picture) row).path);
		// Redraws the rows so the checkboxes match selected, including the case where toggle
		// refused a new pick.
		adapter.notifyDataSetChanged();
	}

	/** 勾选或取消一张；已满时提示，不再勾选 */
	private void toggle(String path) {
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxCount) {
			ToastUtil.show(this, getString(R.string.no_than_three) + MAX_IMAGES
					+ getString(R.string.zhang));
		} else {
			selected.add(path);
		}
		refreshConfirm();
	}

	private void refreshConfirm() {
		if (selected.isEmpty()) {
			butConfirm.setText(R.string.scr_multi_image_confirm);
		} else {
			// Shows the count against the limit, for example 1 of 2 when one slot was already used
			// by the caller.
			butConfirm.setText(getString(R.string.scr_multi_image_confirm_count,
					selected.size(), maxCount));
		}
		// The button is disabled while nothing is picked, and confirm repeats the empty check.
		butConfirm.setEnabled(!selected.isEmpty());
	}

	private void confirm() {
		if (selected.isEmpty()) {
			ToastUtil.show(this, getString(R.string.scr_multi_image_none_selected));
			return;
		}
		Intent data = new Intent();
		// The array keeps the order in which the pictures were ticked.
		data.putExtra("moreImagePath", selected.toArray(new String[selected.size()]));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				// The arrow sets RESULT_CANCELED explicitly; the back key finishes without calling
				// setResult.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.multi_image_confirm:
				confirm();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The live list is written, so the ticks survive rotation and process recreation.
		outState.putStringArrayList(KEY_SELECTED, selected);
	}

	@Override
	protected void onDestroy() {
		if (thumbCache != null) {
			// Drops the cached thumbnails when the screen goes away.
			thumbCache.evictAll();
		}
		super.onDestroy();
	}

	/** 一张本机图片（ImageItem 加上路径和文件名） */
	static class Picture extends ImageItem {
		final String path;
		final String name;

		Picture(String path) {
			this.path = path;
			this.name = new File(path).getName();
		}
	}

	/**
	 * path records which picture the recycled row shows now, so a late ThumbTask can tell that its
	 * row was reused.
	 */
	private static class PictureHolder {
		ImageView thumb;
		TextView name;
		CheckBox check;
		String path;
	}

	/**
	 * Serves the flattened rows with separate view types, so the ListView never hands a header
	 * view to a picture row or the other way round.
	 */
	private class ImageAdapter extends BaseAdapter {

		private static final int TYPE_FOLDER = 0;
		private static final int TYPE_PICTURE = 1;

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover both type values, 0 and 1, returned by getItemViewType.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position) instanceof Picture ? TYPE_PICTURE : TYPE_FOLDER;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only picture rows are clickable, so header taps never reach onItemClick.
			return getItemViewType(position) == TYPE_PICTURE;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			LayoutInflater inflater = LayoutInflater.from(MultiImageActivity.this);
			// A header row casts the inflated root directly to TextView, so the
			// lv_group_multi_image root must be a TextView.
			if (row instanceof ImageBucket) {
				ImageBucket bucket = (ImageBucket) row;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.lv_group_multi_image, parent, false);
				}
				((TextView) convertView).setText(getString(R.string.scr_multi_image_folder,
						bucket.bucketName, bucket.count));
				return convertView;
			}

			Picture picture = (Picture) row;
			PictureHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lv_item_multi_image, parent, false);
				holder = new PictureHolder();
				holder.thumb = (ImageView) convertView.findViewById(R.id.multi_image_thumb);
				holder.name = (TextView) convertView.findViewById(R.id.multi_image_name);
				holder.check = (CheckBox) convertView.findViewById(R.id.multi_image_check);
				convertView.setTag(holder);
			} else {
				holder = (PictureHolder) convertView.getTag();
			}
			// path is updated before any new task starts, so an older task still running for this
			// recycled view sees a different path and leaves the image alone.
			holder.path = picture.path;
			holder.name.setText(picture.name);
			holder.check.setChecked(selected.contains(picture.path));

			Bitmap cached = thumbCache.get(picture.path);
			if (cached != null) {
				holder.thumb.setImageBitmap(cached);
			} else {
				holder.thumb.setImageResource(R.drawable.default_picture);
				// The thread pool runs several decodes at once instead of queueing them on the
				// serial default executor.
				new ThumbTask(holder, picture.path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			return convertView;
		}
	}

	/** 后台解码缩略图，完成时该行仍显示同一张图才设置 */
	private class ThumbTask extends AsyncTask<Void, Void, Bitmap> {
		private final PictureHolder holder;
		private final String path;

		ThumbTask(PictureHolder holder, String path) {
			this.holder = holder;
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Decodes the thumbnail at a target edge of 120 pixels.
			return decodeThumb(path, 120);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A result is stored in the cache even when its row has moved on, so scrolling back
			// shows it at once.
			if (bitmap == null || isFinishing()) {
				return;
			}
			thumbCache.put(path, bitmap);
			if (path.equals(holder.path)) {
				holder.thumb.setImageBitmap(bitmap);
			}
		}
	}

	/** 按边长 size 缩小解码，失败返回 null */
	private static Bitmap decodeThumb(String path, int size) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Missing or undecodable files report no bounds and give null, so the row keeps the
			// default picture.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			// The sample doubles while both halved sides stay at least size: a 1000x800 image at
			// size 120 stops at 4 (the next step would give a height of 100), which decodes to
			// about 250x200.
			int sample = 1;
			while (options.outWidth / (sample * 2) >= size
					&& options.outHeight / (sample * 2) >= size) {
				sample *= 2;
			}
			// A fresh Options object is used, because the one above still has inJustDecodeBounds
			// set and would decode no pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
