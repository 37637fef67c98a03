/*
 * Static image helpers. A fixed photo target file; upload compression that subsamples, scales,
 * rotates by EXIF and lowers JPEG quality step by step; a round cut of a bitmap; PNG saving; and
 * replacement of emoticon names in text with drawables found by reflection. localPath decides
 * whether a Uri is read as a file or through the ContentResolver, which also decides whether EXIF
 * rotation applies. Output files go to the cache directory with unique names from newCacheFile.
 */
package com.melrotro.microclassroom.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.melrotro.microclassroom.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片处理：拍照文件、上传前压缩、圆形头像、表情文字转图片。
 */
public class CompressImageUtil {
	/** 压缩后图片的最长边（像素） */
	private static final int MAX_SIDE = 1280;
	/** 压缩目标大小（KB），见 ConstantUtil.PIC_SIZE */
	private static final int TARGET_KB = ConstantUtil.PIC_SIZE;
	/** 最低压缩质量 */
	private static final int MIN_QUALITY = 40;
	/** 表情图片的边长（dp） */
	private static final int EXPRESSION_SIZE_DP = 20;

	/**
	 * Combined with the timestamp so two files made in the same millisecond still get different
	 * names. It is only changed inside the synchronized newCacheFile.
	 */
	private static int fileSeq = 0;

	/**
	 * 拍照的目标文件：外部存储 files/Pictures/temp_photo.jpg（外部存储不可用时在内部 files/Pictures 下）。
	 * 只准备目录，不创建文件；每次拍照都写同一个文件，scal 会另存压缩结果。
	 */
	public static File createPicture(Context context) {
		// Returns null when external storage is unavailable, hence the fallback to internal files.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Always the same name, so each new capture overwrites the previous one.
		return new File(dir, "temp_photo.jpg");
	}

	/**
	 * 压缩图片用于上传：最长边不超过1280像素，按拍照方向转正，JPEG质量从90往下调到约100KB（最低40）。
	 * 每次写一个新文件（缓存目录下），返回它；原图无法读取时返回原路径的文件。
	 * 
	 * @param fileUri 本地路径（Uri.parse(路径)）、file:// 或 content:// 地址
	 */
	public static File scal(Uri fileUri, Context context) {
		String path = localPath(fileUri);
		// For content Uris the file is built from the Uri text and is only the fallback return
		// value.
		File original = new File(path == null ? fileUri.toString() : path);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the dimensions without allocating pixels.
			options.inJustDecodeBounds = true;
			decode(fileUri, context, options);
			// An unreadable source or a non-image yields no size, so the original is returned
			// unchanged.
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return original;
			}
			int sample = 1;
			int side = Math.max(options.outWidth, options.outHeight);
			// Doubles the sample while the result stays at least MAX_SIDE. Example: a 4000px side
			// stops at sample 2 (2000px), because sample 4 would give 1000px, which is below 1280.
			while (side / (sample * 2) >= MAX_SIDE) {
				sample *= 2;
			}
			// New Options clear inJustDecodeBounds, so this decode produces pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = decode(fileUri, context, options);
			if (bitmap == null) {
				return original;
			}
			// 继续缩放到最长边 MAX_SIDE
			side = Math.max(bitmap.getWidth(), bitmap.getHeight());
			Matrix matrix = new Matrix();
			// Example: a 2000 x 1500 decode scales by 1280/2000 = 0.64 to 1280 x 960.
			if (side > MAX_SIDE) {
				float scale = (float) MAX_SIDE / side;
				matrix.postScale(scale, scale);
			}
			int degree = readDegree(fileUri);
			if (degree != 0) {
				// Rotation is added after scaling, so createBitmap applies both in one pass.
				matrix.postRotate(degree);
			}
			if (!matrix.isIdentity()) {
				Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// The source is recycled only when a new bitmap was really produced.
				if (scaled != bitmap) {
					bitmap.recycle();
					bitmap = scaled;
				}
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int quality = 90;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			// Tries 90, 80 and so on down to 40, at most six encodes. Size is compared in whole KB
			// by integer division. At 40 the output may still be larger than the target.
			while (baos.size() / 1024 > TARGET_KB && quality > MIN_QUALITY) {
				quality -= 10;
				baos.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			}
			// The encoded bytes are already in the buffer, so the bitmap is freed before the file
			// is written.
			bitmap.recycle();
			File out = newCacheFile(context, "scal_", ".jpg");
			FileOutputStream fos = new FileOutputStream(out);
			try {
				baos.writeTo(fos);
				fos.flush();
			} finally {
				fos.close();
			}
			return out;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return original;
	}

	/**
	 * 裁成圆形（取中间的正方形），圆外透明。
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		// Centre crop. Example: 400 x 300 gives side 300, left 50 and top 0.
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		// Clears to transparent and draws an opaque circle. SRC_IN then keeps the bitmap's pixels
		// only inside that circle.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Rect src = new Rect(left, top, left + side, top + side);
		Rect dst = new Rect(0, 0, side, side);
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * 头像存为PNG（保留圆外透明）放在缓存目录，返回该文件。
	 * bitmap为null或写入失败时文件可能不存在，上传时会提示文件不存在。
	 */
	public static File putHeadPicture(Bitmap bitmap, Context context) {
		// The name is reserved even when bitmap is null, so a path is always returned.
		File out = newCacheFile(context, "head_", ".png");
		if (bitmap == null) {
			return out;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			// PNG is lossless and keeps alpha. The quality value is ignored for PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return out;
	}

	/**
	 * 把文字中符合正则的表情名（如 emoji003）换成同名 drawable 的图片。
	 * 图片按名字用反射从 R.drawable 取得；没有同名图片的表情名保持原样。
	 * 
	 * @param regex 表情名的正则，如 ConstantUtil.EXPRESSION_REG
	 */
	public static SpannableString getExpressionString(Context context,
			String str, String regex) {
		if (str == null) {
			str = "";
		}
		SpannableString spannableString = new SpannableString(str);
		// Matching ignores case, and the match is lowercased below, because resource names are
		// lowercase.
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(spannableString);
		// Adding 0.5 rounds to the nearest pixel. Example: 20dp at density 1.5 gives 30.5, which
		// becomes 30.
		int size = (int) (EXPRESSION_SIZE_DP
				* context.getResources().getDisplayMetrics().density + 0.5f);
		while (matcher.find()) {
			String key = matcher.group().toLowerCase();
			int resId = drawableId(key);
			// Names with no drawable are skipped and stay as plain text.
			if (resId == 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			if (drawable == null) {
				continue;
			}
			drawable.setBounds(0, 0, size, size);
			ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			spannableString.setSpan(imageSpan, matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	/**
	 * R.drawable 中名为 name 的资源id，没有时为0。
	 */
	private static int drawableId(String name) {
		try {
			// R.drawable ids are static fields, so getInt reads them with a null instance.
			Field field = R.drawable.class.getDeclaredField(name);
			return field.getInt(null);
		} catch (NoSuchFieldException e) {
			return 0;
		} catch (IllegalAccessException e) {
			return 0;
		}
	}

	private static Bitmap decode(Uri uri, Context context,
			BitmapFactory.Options options) throws IOException {
		String path = localPath(uri);
		// File paths are decoded directly. Other Uris go through the ContentResolver.
		if (path != null) {
			return BitmapFactory.decodeFile(path, options);
		}
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			// The stream is closed even if decoding throws.
			in.close();
		}
	}

	/**
	 * 拍照时记录的方向（度）；不是本地文件或没有记录时为0。
	 */
	private static int readDegree(Uri uri) {
		String path = localPath(uri);
		// Only local files are read for EXIF, so content Uris always get 0 and are never rotated.
		if (path == null) {
			return 0;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Mirrored and other orientations fall to 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * 本地文件的路径：无scheme时就是原字符串（Uri.parse(路径)），file:// 时取路径；其他为null。
	 */
	private static String localPath(Uri uri) {
		String scheme = uri.getScheme();
		// A Uri parsed from a bare path has no scheme, so its text is the path itself.
		if (scheme == null) {
			return uri.toString();
		}
		if ("file".equals(scheme)) {
			return uri.getPath();
		}
		return null;
	}

	private static synchronized File newCacheFile(Context context,
			String prefix, String suffix) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Example: two calls in the same millisecond produce names ending _5 and _6.
		fileSeq++;
		return new File(dir, prefix + System.currentTimeMillis() + "_"
				+ fileSeq + suffix);
	}
}
