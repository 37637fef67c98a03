/*
 * Shows a set of full-screen images in a ViewPager, starting at a chosen index, with a
 * "current/total" indicator. initData validates the extras, picks the base URL and loader, and
 * installs ImagePagerAdapter. Each page is built on demand: local paths are decoded synchronously
 * at roughly screen size, while remote names go to a NetworkImageView backed by the application's
 * ImageLoader. Tapping any page or the back arrow closes the screen.
 */
package com.melrotro.microclassroom.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.ToastUtil;

/**
 * 查看大图，左右滑动切换。
 * <p>
 * 额外数据：
 * <ul>
 * <li>"imagesName" String[]：isLocal 为 true 的项是本地文件路径，其余是服务器上的文件名；</li>
 * <li>"isLocal" boolean[]：与 imagesName 一一对应，缺少的项按网络图片处理；</li>
 * <li>"index" int：先显示的那一张，默认 0；</li>
 * <li>"address" String（可选）：网络图片的基路径，没有时用 ConstantUtil.IMAGE_BASE_URL。</li>
 * </ul>
 * 点击图片或左上角返回关闭本页。
 */
public class ShowImageActivity extends BaseActivity implements View.OnClickListener {

	private ImageView ivBack;
	private TextView tvIndicator;
	private ViewPager viewPager;

	/**
	 * imagesName and isLocal are parallel arrays read by position, and isLocal may be shorter or
	 * absent.
	 */
	private String[] imagesName;
	private boolean[] isLocal;
	private String address;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_image);

		initView();
		initData();
	}

	@Override
	public void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvIndicator = (TextView) findViewById(R.id.show_image_indicator);
		viewPager = (ViewPager) findViewById(R.id.show_image_pager);

		ivBack.setOnClickListener(this);
	}

	@Override
	public void initData() {
		imagesName = getIntent().getStringArrayExtra("imagesName");
		isLocal = getIntent().getBooleanArrayExtra("isLocal");
		address = getIntent().getStringExtra("address");
		// Finishing and returning here means the adapter and the indicator only ever see a
		// non-empty imagesName.
		if (imagesName == null || imagesName.length == 0) {
			ToastUtil.show(this, getString(R.string.scr_show_image_none));
			finish();
			return;
		}
		if (TextUtils.isEmpty(address)) {
			address = ConstantUtil.IMAGE_BASE_URL;
		}
		// The cast assumes the application object is MyApplication.
		imageLoader = ((MyApplication) getApplication()).getImageLoader();

		int index = getIntent().getIntExtra("index", 0);
		// An out-of-range start index falls back to the first image: index 5 with three images
		// shows image 1.
		if (index < 0 || index >= imagesName.length) {
			index = 0;
		}

		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The jump is made without animation, and the indicator is set directly because no page
		// change may be reported for the first page, for example at index 0.
		viewPager.setCurrentItem(index, false);
		showIndicator(index);
	}

	/** 右上角显示"当前/总数"，只有一张时不显示 */
	private void showIndicator(int position) {
		if (imagesName.length > 1) {
			// Position 0 of 3 shows "1/3".
			tvIndicator.setText((position + 1) + "/" + imagesName.length);
		} else {
			tvIndicator.setText("");
		}
	}

	private boolean isLocal(int position) {
		// Missing entries count as remote: with isLocal of length 2 and four names, positions 2
		// and 3 load from the network.
		return isLocal != null && position < isLocal.length && isLocal[position];
	}

	/** 网络图片的完整地址；已经是完整地址的原样使用 */
	private String imageUrl(String name) {
		// Full http or https addresses pass through; otherwise the name is appended to address
		// with no separator added.
		if (name.startsWith("http://") || name.startsWith("https://")) {
			return name;
		}
		return address + name;
	}

	/** 按屏幕大小缩小解码本地图片，文件不存在或无法解码时返回 null */
	private Bitmap decodeLocal(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This pass fills only outWidth and outHeight, without allocating pixels.
			BitmapFactory.decodeFile(path, options);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int reqWidth = Math.max(dm.widthPixels, 1);
			int reqHeight = Math.max(dm.heightPixels, 1);
			int sample = 1;
			if (options.outWidth > 0 && options.outHeight > 0) {
				// The sample doubles while either halved side is still at least the screen size: a
				// 4000x3000 image on a 1080x1920 screen stops at 2 and decodes to 2000x1500, and
				// unknown bounds keep sample 1.
				while (options.outWidth / (sample * 2) >= reqWidth
						|| options.outHeight / (sample * 2) >= reqHeight) {
					sample *= 2;
				}
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		// 左上角返回和点击图片都关闭
		finish();
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imagesName.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String name = imagesName[position];
			ImageView imageView;
			// Local images are decoded on the main thread while the page is created.
			if (isLocal(position)) {
				imageView = new ImageView(ShowImageActivity.this);
				Bitmap bitmap = decodeLocal(name);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(R.drawable.error_icon);
				}
			} else {
				NetworkImageView netImageView = new NetworkImageView(ShowImageActivity.this);
				netImageView.setDefaultImageResId(R.drawable.default_picture);
				netImageView.setErrorImageResId(R.drawable.error_icon);
				// A null name passes a null URL rather than calling imageUrl, which would throw on
				// startsWith.
				netImageView.setImageUrl(name == null ? null : imageUrl(name), imageLoader);
				imageView = netImageView;
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Every page shares the activity's click handler, so a tap on the image closes the
			// viewer.
			imageView.setOnClickListener(ShowImageActivity.this);
			container.addView(imageView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page view was added in instantiateItem and is removed here, and its bitmap goes
			// with it.
			container.removeView((View) object);
		}
	}
}
