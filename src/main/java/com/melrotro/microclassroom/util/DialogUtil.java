/*
 * Shows a bottom dialog with take-photo, pick-image and cancel choices, and launches the matching
 * activity for a result. Each choice dismisses the dialog first and then calls takePhoto, pickOne
 * or pickMore. All three end in startActivityForResult, mostly through start, which turns a launch
 * failure into a toast instead of an exception. The request code tells the caller's
 * onActivityResult which path ran.
 */
package com.melrotro.microclassroom.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melrotro.microclassroom.activity.R;

import java.io.File;

/**
 * 选择图片来源的对话框：拍照或从相册选择。
 * 
 * 结果回到调用方的 onActivityResult：
 * <ul>
 * <li>ConstantUtil.TAKE_PHOTO_WITH_DATA(2)：拍照，照片写入传入的 tempFile；</li>
 * <li>ConstantUtil.RESULT_LOAD_IMAGE(1)：single 为 true 时是系统相册，data.getData() 为所选图片；
 * single 为 false 时是多图选择界面，RESULT_OK 时附带 String[] 额外数据 "moreImagePath"（本地路径）。</li>
 * </ul>
 */
public class DialogUtil {
	/** 多图选择界面（activity.MultiImageActivity），按类名启动 */
	public static final String MULTI_IMAGE_ACTIVITY = "com.melrotro.microclassroom.activity.MultiImageActivity";
	/** 多图选择界面返回的本地路径数组 */
	public static final String EXTRA_MORE_IMAGE_PATH = "moreImagePath";
	private static final String NO_APP_TIP = "无法打开相机或相册";

	/**
	 * @param tempFile 拍照时照片的保存文件
	 * @param single true：从相册选一张（头像）；false：多图选择
	 */
	public static void createDialog(final Activity activity,
			LayoutInflater inflater, final File tempFile, final boolean single) {
		// The layout is inflated with a null root, so its top-level layout params are dropped; the
		// full width is applied on the window further down instead.
		final Dialog dialog = new Dialog(activity, R.style.Custom_Dialog);
		View view = inflater.inflate(R.layout.dialog_add_image, null);
		TextView takePhoto = (TextView) view.findViewById(R.id.tv_take_photo);
		TextView selectPhoto = (TextView) view
				.findViewById(R.id.tv_select_photo);
		TextView cancel = (TextView) view.findViewById(R.id.tv_cancle_add);

		takePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before the launch means the dialog is gone whether or not the launch
				// succeeds.
				dialog.dismiss();
				takePhoto(activity, tempFile);
			}
		});
		selectPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (single) {
					pickOne(activity);
				} else {
					pickMore(activity);
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		// getWindow can return null, and then the dialog still shows with its default placement.
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams lp = window.getAttributes();
			// Full width together with bottom gravity makes the dialog span the screen along the
			// bottom edge.
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			window.setAttributes(lp);
		}
		dialog.show();
	}

	/**
	 * 调用相机，照片写入 tempFile。优先通过 FileProvider（authority 为 包名.provider）交出地址，
	 * 该目录未登记时退回 file:// 地址。
	 */
	private static void takePhoto(Activity activity, File tempFile) {
		File dir = tempFile.getParentFile();
		// The camera app writes straight to the URI, so the parent directory has to exist before
		// the launch.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		Uri uri;
		try {
			// The authority is the package name plus .provider; the resulting content URI can be
			// written by the camera app only through the grant flags added below.
			uri = FileProvider.getUriForFile(activity,
					activity.getPackageName() + ".provider", tempFile);
		} catch (RuntimeException e) {
			// 清单未声明该 provider（NullPointerException）或其路径不含该文件（IllegalArgumentException）
			uri = Uri.fromFile(tempFile);
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(activity, intent, ConstantUtil.TAKE_PHOTO_WITH_DATA);
	}

	/**
	 * 系统相册选一张，结果为 data.getData()。
	 */
	private static void pickOne(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		try {
			// This is called directly rather than through start, so that ActivityNotFoundException
			// reaches the fallback instead of becoming a toast.
			activity.startActivityForResult(intent,
					ConstantUtil.RESULT_LOAD_IMAGE);
		} catch (ActivityNotFoundException e) {
			// 没有相册应用时用文件选择器
			Intent content = new Intent(Intent.ACTION_GET_CONTENT);
			content.setType("image/*");
			content.addCategory(Intent.CATEGORY_OPENABLE);
			// The fallback uses the same request code, so the caller reads data.getData() either
			// way.
			start(activity, content, ConstantUtil.RESULT_LOAD_IMAGE);
		}
	}

	/**
	 * 多图选择界面，返回 "moreImagePath"。
	 */
	private static void pickMore(Activity activity) {
		Intent intent = new Intent();
		// The class is resolved by name within this package; if it is not declared, the
		// ActivityNotFoundException surfaces inside start.
		intent.setClassName(activity, MULTI_IMAGE_ACTIVITY);
		start(activity, intent, ConstantUtil.RESULT_LOAD_IMAGE);
	}

	/**
	 * Every failure is logged and shown as the same tip. The caller then sees no exception, and
	 * onActivityResult is never called for that request.
	 */
	private static void start(Activity activity, Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			ToastUtil.show(activity, NO_APP_TIP);
		} catch (RuntimeException e) {
			// 如 file:// 地址不允许交给其他应用（FileUriExposedException）、缺少权限
			e.printStackTrace();
			ToastUtil.show(activity, NO_APP_TIP);
		}
	}
}
