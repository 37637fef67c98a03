/*
 * Shows picked images as a row of tap-to-delete thumbnails beside the add button, decodes local
 * files downsampled to fit, and supplies the avatar directory. showThumbnails gets a horizontal
 * row from findThumbnailRow, removes its earlier thumbnails by tag, and inserts one view per list
 * entry before the button. Local paths are decoded through sampleSizeFor and loadLocalImage;
 * server names load through one shared Volley ImageLoader. A tap opens confirmDelete, which calls
 * the activity's delete and redraws from the same list, so the caller's list must be the one that
 * delete changes.
 */
package com.melrotro.microclassroom.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.melrotro.microclassroom.activity.DeleteImage;
import com.melrotro.microclassroom.activity.MyImageCache;
import com.melrotro.microclassroom.activity.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 图片显示：发表界面的缩略图、本地图片、头像缓存目录。
 * 
 * 缩略图放在添加按钮(R.id.iv_add_image)之前：按钮的父布局是横向 LinearLayout 时直接插在按钮前面，
 * 否则在按钮原来的位置放一个横向 LinearLayout，把按钮移进去，缩略图排在它左边。
 * 点击缩略图确认后调用 Activity 的 DeleteImage.delete(位置)，再按同一个列表重新显示。
 */
public class ImageUtil {
	/** 标记本类加入的缩略图，重新显示时先移除它们 */
	private static final Object THUMB_TAG = new Object();
	/** 标记本类为添加按钮套上的横向布局 */
	private static final Object ROW_TAG = new Object();
	/** 本地大图的最长边上限（像素） */
	private static final int MAX_LOCAL_SIDE = 800;

	/**
	 * Created lazily once and shared across activities; it is built on the application context, so
	 * it outlives any single activity.
	 */
	private static ImageLoader imageLoader;

	/**
	 * 头像缓存目录（外部存储的 files/head，外部存储不可用时用内部 files/head），不存在时创建。
	 */
	public static File picturesPath(Context context) {
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, "head");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 显示已选图片的缩略图。每项的"filePath"为本地路径（"isLocal"为true）或服务器文件名（false）。
	 */
	public static void loadImage(Activity activity,
			List<HashMap<String, Object>> filePaths) {
		showThumbnails(activity, filePaths);
	}

	/**
	 * 同 loadImage；列表里既可有服务器上的图片，也可有刚上传的本地图片。
	 */
	public static void loadNetImage(Activity activity,
			List<HashMap<String, Object>> filePaths) {
		showThumbnails(activity, filePaths);
	}

	/**
	 * 按控件大小（未测量时按 800 像素）缩小后显示本地图片；文件无法解码时不改变控件。
	 */
	public static void loadLocalImage(String path, ImageView imageView) {
		// The larger side of the view is the target. Before layout both sides are 0, so the
		// 800-pixel cap applies instead.
		int target = Math.max(imageView.getWidth(), imageView.getHeight());
		if (target <= 0) {
			target = MAX_LOCAL_SIDE;
		}
		loadLocalImage(path, imageView, sampleSizeFor(path, target));
	}

	/**
	 * 以指定采样率显示本地图片，如 8 表示宽高各取 1/8。
	 */
	public static void loadLocalImage(String path, ImageView imageView,
			int inSampleSize) {
		if (path == null || imageView == null) {
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Values below 1 are raised to 1, which decodes at full resolution.
		options.inSampleSize = inSampleSize < 1 ? 1 : inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	private static int sampleSizeFor(String path, int targetSide) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// A bounds-only decode reads the image size without allocating pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int side = Math.max(bounds.outWidth, bounds.outHeight);
		int sample = 1;
		// Doubles the sample while halving once more still stays at or above the target. For
		// example, a 3000-pixel side with target 800 becomes 2 and stops, because 3000/4 is 750;
		// an unreadable file reports -1 sides and stays at 1.
		while (side / (sample * 2) >= targetSide) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Synchronized so that two threads cannot each build a separate request queue.
	 */
	private static synchronized ImageLoader getImageLoader(Context context) {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(Volley.newRequestQueue(context
					.getApplicationContext()), MyImageCache.getInstance());
		}
		return imageLoader;
	}

	/**
	 * 找到放缩略图的横向布局：添加按钮的父布局，或为按钮套上的横向布局。
	 */
	private static LinearLayout findThumbnailRow(Activity activity) {
		View addView = activity.findViewById(R.id.iv_add_image);
		if (addView == null || !(addView.getParent() instanceof ViewGroup)) {
			return null;
		}
		ViewGroup parent = (ViewGroup) addView.getParent();
		// A parent tagged ROW_TAG is a row this method built earlier, so later calls reuse it
		// instead of nesting another one.
		if (parent.getTag() == ROW_TAG
				|| (parent instanceof LinearLayout && ((LinearLayout) parent)
						.getOrientation() == LinearLayout.HORIZONTAL)) {
			return (LinearLayout) parent;
		}
		// 父布局不是横向 LinearLayout：在按钮的位置放一个横向布局，沿用按钮的布局参数
		int index = parent.indexOfChild(addView);
		// Only width and height are carried over into new LinearLayout params for the button. The
		// original params object, reset to wrap content, goes to the row, so the row keeps the old
		// parent's rules and margins.
		ViewGroup.LayoutParams rowParams = addView.getLayoutParams();
		LinearLayout.LayoutParams buttonParams;
		if (rowParams != null) {
			buttonParams = new LinearLayout.LayoutParams(rowParams.width,
					rowParams.height);
		} else {
			buttonParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		parent.removeView(addView);
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setTag(ROW_TAG);
		// generateViewId gives the new row a unique id; the call needs API level 17 or higher.
		row.setId(View.generateViewId());
		if (rowParams != null) {
			rowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			rowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			parent.addView(row, index, rowParams);
		} else {
			parent.addView(row, index);
		}
		// The button becomes the row's only child, so thumbnails later inserted at its index sit
		// to its left.
		row.addView(addView, buttonParams);
		return row;
	}

	private static void showThumbnails(final Activity activity,
			final List<HashMap<String, Object>> filePaths) {
		if (activity == null || filePaths == null) {
			return;
		}
		LinearLayout row = findThumbnailRow(activity);
		if (row == null) {
			return;
		}
		View addView = activity.findViewById(R.id.iv_add_image);
		// 先移除上次加入的缩略图
		for (int i = row.getChildCount() - 1; i >= 0; i--) {
			if (row.getChildAt(i).getTag() == THUMB_TAG) {
				row.removeViewAt(i);
			}
		}
		int width = activity.getResources().getDimensionPixelSize(
				R.dimen.image_width);
		int height = activity.getResources().getDimensionPixelSize(
				R.dimen.image_height);
		int margin = activity.getResources().getDimensionPixelSize(
				R.dimen.add_image_margin_xh);
		// Inserting at the button's index and then incrementing keeps thumbnails in list order,
		// all to the left of the button; a -1 index appends them at the end instead.
		int insertAt = row.indexOfChild(addView);
		for (int i = 0; i < filePaths.size(); i++) {
			HashMap<String, Object> item = filePaths.get(i);
			Object pathObj = item.get("filePath");
			if (pathObj == null) {
				continue;
			}
			String path = pathObj.toString();
			// Anything other than an explicit Boolean.FALSE, including a missing key, is treated
			// as a local path.
			boolean isLocal = !Boolean.FALSE.equals(item.get("isLocal"));
			ImageView thumb;
			if (isLocal) {
				thumb = new ImageView(activity);
				// Local images are sampled against the larger thumbnail dimension, so a large
				// photo is not decoded at full size.
				int sample = sampleSizeFor(path, Math.max(width, height));
				loadLocalImage(path, thumb, sample);
			} else {
				NetworkImageView netThumb = new NetworkImageView(activity);
				netThumb.setDefaultImageResId(R.drawable.default_icon);
				netThumb.setErrorImageResId(R.drawable.error_icon);
				// Server entries hold a file name that is appended to ConstantUtil.IMAGE_BASE_URL.
				netThumb.setImageUrl(ConstantUtil.IMAGE_BASE_URL + path,
						getImageLoader(activity));
				thumb = netThumb;
			}
			thumb.setTag(THUMB_TAG);
			thumb.setScaleType(ScaleType.CENTER_CROP);
			// Entries with no path are skipped but keep their index, so position is the list index
			// rather than the view index.
			final int position = i;
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDelete(activity, filePaths, position);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, height);
			params.rightMargin = margin;
			if (insertAt < 0) {
				row.addView(thumb, params);
			} else {
				row.addView(thumb, insertAt++, params);
			}
		}
	}

	private static void confirmDelete(final Activity activity,
			final List<HashMap<String, Object>> filePaths, final int position) {
		// If the activity does not implement DeleteImage, the tap does nothing.
		if (!(activity instanceof DeleteImage)) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.is_delete))
				.setPositiveButton(activity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The bounds check covers a list that shrank while the dialog was
								// open; the row is redrawn in either case.
								if (position < filePaths.size()) {
									((DeleteImage) activity).delete(position);
								}
								showThumbnails(activity, filePaths);
							}
						})
				.setNegativeButton(activity.getString(R.string.cancel), null)
				.create().show();
	}
}
