/*
 * Shows a download list whose content depends on the "courseId" intent extra: "-1" lists every
 * download record not yet in SUCCESS state, and any other id lists that course's finished
 * downloads. Rows come from the shared DownloadManager and are copied into two parallel lists,
 * downloadList and rescourseList, which ResourceAdapter renders through DownloadItemViewHolder. A
 * Timer posts message 0 every second while unfinished records exist, and the Handler then rebuilds
 * both lists on the main thread. Tapping a row opens, resumes, stops or re-downloads it by state,
 * while delete mode turns taps into selection in delCourseList. The static isMyDownload flag lets
 * download callbacks redraw rows only while this screen is alive.
 */
package com.melrotro.microclassroom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.melrotro.microclassroom.bean.DownloadInfo;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.customview.PDFActivity;
import com.melrotro.microclassroom.service.DownloadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DownloadManager;
import com.melrotro.microclassroom.util.FileSizeUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 下载管理类，该类负责下载所有资源的管理操作
 * 
 */
public class MicroCourseDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView mTitle;
	/**
	 * "-1" selects the pending-downloads mode and any other value filters finished records by
	 * course id; it is set in onCreate before initView and getDownInfo read it.
	 */
	private String courseId;
	private FrameLayout mSpaceLayout;
	private RelativeLayout mStartLayout;
	private LinearLayout mDelLayout;
	/**
	 * Shared callback given to every resumeDownload call in this class; it is only created in
	 * getView, when a handler's ManagerCallBack has no base callback yet.
	 */
	public static DownloadRequestCallBack downloadCallBack;
	private ProgressBar progress;
	private ImageView ivBack;
	protected ListView mListView;
	private TextView mSpace;
	/**
	 * downloadList and rescourseList are parallel: index i in one belongs with index i in the
	 * other. getDownInfo fills them together, and delete and delAll remove from both, so
	 * onItemClick and getView can use one position for both.
	 */
	private List<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
	private List<ResourceDownload> rescourseList = new ArrayList<ResourceDownload>();
	protected ResourceAdapter mAdapter;
	private TextView mStartTxt;
	private ImageView mStartImg;
	private LinearLayout mLinLayout;
	private TextView mNoContent;
	/**
	 * Toggled by the top button; while true, row taps change the selection instead of opening or
	 * downloading.
	 */
	private boolean deleteMode = false;
	private Button mTopBtn;
	private TextView mAllChoose;
	private TextView mDel;
	private DownloadManager downloadManager;
	/**
	 * Selected resource ids stored as decimal strings from String.valueOf(int), so Integer.valueOf
	 * in isContainList and refreshDelData always parses them.
	 */
	private List<String> delCourseList = new ArrayList<String>();
	/**
	 * Set to 1 in onCreate and back to 0 in onDestroy; DownloadRequestCallBack redraws a row only
	 * while it is 1.
	 */
	public static int isMyDownload = 0;
	private SharedPreferences isWifiShared;
	private File file;
	private long time1, time2;
	/**
	 * Created in readProgress only when unfinished records exist, and cancelled only in onDestroy.
	 */
	private Timer timer;
	/**
	 * Created during construction on the main thread, so it handles messages on that thread. The
	 * Timer thread only posts message 0, and all view work happens here. getDownInfo must run
	 * before notifyDataSetChanged so the adapter sees the rebuilt lists.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				getDownInfo();
				refreshDelData();
				showNoContent();
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * isMyDownload is raised before views bind any callbacks, and initView must run before
	 * initData because initData uses mListView and the progress bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_micro_course_detail);
		courseId = getIntent().getStringExtra("courseId");
		isMyDownload = 1;
		initView();
		initData();
	}

	/**
	 * Looks up the views, gets the DownloadManager that rows and callbacks share, installs the row
	 * tap handler and picks the title and start bar by courseId.
	 */
	public void initView() {
		mListView = (ListView) findViewById(R.id.micro_course_detail_list);
		downloadManager = DownloadService.getDownloadManager(this);
		progress = (ProgressBar) findViewById(R.id.micro_course_detail_download_progress);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		progress.setVisibility(View.VISIBLE);
		mNoContent = (TextView) findViewById(R.id.show_content);
		mNoContent.setText(getString(R.string.download_no_content));
		mSpace = (TextView) findViewById(R.id.micro_course_detail_download_space_tv);
		mLinLayout = (LinearLayout) findViewById(R.id.micro_course_detail_download_no_content);
		mTopBtn = (Button) findViewById(R.id.micro_course_detail_top_cancel);
		mSpaceLayout = (FrameLayout) findViewById(R.id.micro_course_detail_progress_download);
		mDelLayout = (LinearLayout) findViewById(R.id.micro_course_detail_linlayout);
		mAllChoose = (TextView) findViewById(R.id.micro_course_detail_choose);
		mDel = (TextView) findViewById(R.id.micro_course_detail_del);
		mStartLayout = (RelativeLayout) findViewById(R.id.micro_course_detail_layout);
		mStartTxt = (TextView) findViewById(R.id.micro_course_detail_all_start_txt);
		mStartImg = (ImageView) findViewById(R.id.micro_course_detail_all_start_icon);
		mTitle = (TextView) findViewById(R.id.micro_course_detail_title_name);
		mTitle.setSelected(true);
		ivBack.setOnClickListener(this);
		mTopBtn.setOnClickListener(this);
		mAllChoose.setOnClickListener(this);
		mDel.setOnClickListener(this);
		mStartLayout.setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				time1 = System.currentTimeMillis();
				// The same position indexes both lists because they are kept parallel.
				ResourceDownload resource = rescourseList.get(position);
				DownloadInfo dInfo = downloadList.get(position);
				LogUtil.i("dbz", "status=" + dInfo.getState());
				// In delete mode a tap toggles the row's id and returns before any open or
				// download logic. For example, with selection ["3"], tapping the row with resId 5
				// gives ["3","5"], and the button reads delete(2).
				if (deleteMode) {
					if (!isContainList(resource.getResId())) {
						delCourseList.add(String.valueOf(resource.getResId()));
					} else {
						delCourseList
								.remove(String.valueOf(resource.getResId()));
					}
					refreshDelBtn();
					mAdapter.notifyDataSetChanged();
					return;
				}
				if (position < rescourseList.size()) {
					// 如果资源文件已不存在，而本地数据库记录是下载成功，需要重新下载
					if (!isResourceExists(resource)
							&& dInfo.getState() == HttpHandler.State.SUCCESS) {
						// A SUCCESS record whose file is gone goes to reDownload, which either
						// resumes it or deletes the record.
						reDownload(position, resource, dInfo);
					} else if (dInfo.getState() == HttpHandler.State.SUCCESS) {
						// Finished files are dispatched by the suffix of getResName: .flv goes to
						// VideoViewBuffer with the whole resource as extra, .pdf to PDFActivity,
						// .swf and .unity3d only show a toast, and the image suffixes go through
						// the rewrite below. Any other suffix does nothing.
						if (resource.getResName().endsWith(".flv")) {
							ToastUtil.show(MicroCourseDetailActivity.this,
									"正在打开，请稍后", Toast.LENGTH_SHORT);
							Intent intent = new Intent(
									MicroCourseDetailActivity.this,
									VideoViewBuffer.class);
							intent.putExtra("resource", resource);
							startActivity(intent);
						} else if (resource.getResName().endsWith(".pdf")) {
							// Downloaded files live in the app's external files directory under
							// resName; isResourceExists, delete and delAll build the same path.
							String path = getExternalFilesDir(null)
									.getAbsolutePath()
									+ File.separator
									+ resource.getResName();
							startPDFActivity(path, resource.getName());
						} else if (resource.getResName().endsWith(".swf")
								|| resource.getResName().endsWith(".unity3d")) {
							ToastUtil.show(MicroCourseDetailActivity.this,
									getString(R.string.not_open_swf));
						} else if (resource.getResName().endsWith(".png")
								|| resource.getResName().endsWith(".bmp")
								|| resource.getResName().endsWith(".gif")
								|| resource.getResName().endsWith(".jpg")) {
							String path = getExternalFilesDir(null)
									.getAbsolutePath()
									+ File.separator
									+ resource.getResName();
							File file = new File(path);
							if (file.exists()) {
								try {
									String filePath = getExternalFilesDir(null)
											.getAbsolutePath()
											+ File.separator
											+ resource.getResName();
									File storedFile = new File(filePath);
									// The source is read through one stream, and the rewritten
									// bytes are kept in memory before being written out.
									InputStream in = new FileInputStream(path);
									ByteArrayOutputStream outStream = new ByteArrayOutputStream();
									ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
									byte[] buffer = new byte[1024];
									byte[] header = new byte[3];
									int len = 0;
									// 跳过文件头的3个字节，每个完整的1024字节块只保留前1020字节
									in.read(header, 0, 3);
									headerStream.write(header, 0, 3);
									// Worked case: a 2151-byte file gives 3 bytes to the header,
									// then reads of 1024, 1024 and 100 if each read fills the
									// buffer, so the output is 1020+1020+100 = 2140 bytes.
									while ((len = in.read(buffer)) != -1) {
										if (len == 1024) {
											outStream.write(buffer, 0, 1020);
										} else {
											outStream.write(buffer, 0, len);
										}
									}
									in.close();
									byte[] bt = outStream.toByteArray();
									outStream.close();
									// Output always goes to the single fixed name temp.png in the
									// same directory. It is overwritten on every image tap, and
									// only that path is handed to the viewer.
									String tempPath = getExternalFilesDir(null)
											.getAbsolutePath()
											+ File.separator + "temp.png";
									getFileFromBytes(bt, tempPath);
									if (storedFile.exists()) {
										// ShowImageActivity receives parallel arrays of file names
										// and local flags, plus the start index 0.
										boolean[] isLocal = { true };
										String[] fileNames = new String[1];
										fileNames[0] = getExternalFilesDir(
												null).getAbsolutePath()
												+ File.separator + "temp.png";
										Intent intent = new Intent();
										intent.putExtra("imagesName", fileNames);
										intent.putExtra("isLocal", isLocal);
										intent.putExtra("index", 0);
										intent.setClass(
												MicroCourseDetailActivity.this,
												ShowImageActivity.class);
										startActivity(intent);
									} else {
										ToastUtil
												.show(MicroCourseDetailActivity.this,
														getString(R.string.please_download));
									}
								} catch (Exception e) {

								}
							} else {
								// Reached when the image file for a SUCCESS record is missing at
								// tap time.
								ToastUtil.show(application,
										getString(R.string.please_download));
							}
						}
					} else {
						// For unfinished rows, FAILURE or CANCELLED resumes through
						// downloadResByStatus when the network is up. LOADING, STARTED or WAITING
						// stops the download, so repeated taps toggle it. Any other state does
						// nothing.
						if (dInfo.getState() == HttpHandler.State.FAILURE
								|| dInfo.getState() == HttpHandler.State.CANCELLED) {
							if (NetService.isNetEnabled(MicroCourseDetailActivity.this)) {
								downloadResByStatus(dInfo, resource);
							} else {
								ToastUtil.show(MicroCourseDetailActivity.this,
										R.string.not_net, Toast.LENGTH_SHORT);
							}
						} else if (dInfo.getState() == HttpHandler.State.LOADING
								|| dInfo.getState() == HttpHandler.State.STARTED
								|| dInfo.getState() == HttpHandler.State.WAITING) {
							try {
								// Stops by DownloadInfo here, while stopDownload() below stops by
								// manager index.
								downloadManager.stopDownload(dInfo);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		// Pending mode shows the start-all bar and a fixed title; course mode takes the title from
		// the "courseName" extra.
		if (courseId.equals("-1")) {
			mStartLayout.setVisibility(View.VISIBLE);
			mTitle.setText(getString(R.string.downloading_tip));
		} else {
			mStartLayout.setVisibility(View.GONE);
			mTitle.setText(getIntent().getStringExtra("courseName"));
		}
	}

	/**
	 * Writes the whole array to outputFile, replacing its content. The File object exists before
	 * the stream opens, so it is returned even when the write failed. Errors are printed, not
	 * thrown.
	 */
	public static File getFileFromBytes(byte[] b, String outputFile) {
		File file = null;
		BufferedOutputStream stream = null;
		try {
			file = new File(outputFile);
			FileOutputStream fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			stream.write(b);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * schedule(task, 0, 1000) runs the first tick at once and then repeats with a one-second
	 * delay. The task runs on the Timer thread, so it only posts message 0. The timer keeps
	 * running after every record finishes, until onDestroy.
	 */
	public void readProgress() {
		// 当存在未下载完成的资源，每秒刷新一个数据
		if (isExistDownloading()) {
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			}, 0, 1000);
		}
	}

	/**
	 * 删除数据时，某一资源下载完成, 需在删除选择集合里面删除以下载完成的数据
	 */
	public void refreshDelData() {
		// 仅限我的下载，不是微课程
		if (courseId.equals("-1")) {
			// Pairs getDownloadInfo(i) with getResourceList().get(i) by index. A selected id whose
			// record has reached SUCCESS is dropped, since the record leaves the pending list on
			// the same tick. The break right after remove ends the for-each before it can advance
			// over the changed list.
			for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
				DownloadInfo dInfo = downloadManager.getDownloadInfo(i);
				ResourceDownload resd = downloadManager.getResourceList().get(
						i);
				if (dInfo.getState() == HttpHandler.State.SUCCESS) {
					for (String resId : delCourseList) {
						if (resd.getResId() == Integer.valueOf(resId)) {
							delCourseList.remove(resId);
							break;
						}
					}
				}
			}
			// 因有的资源从等待到Startd，否则资源下载成功时集合的大小发生变化，按钮显示也要刷新
			refreshDelBtn();
		}
	}

	/**
	 * Returns true as soon as one record is not SUCCESS; an empty manager gives false, so no timer
	 * starts.
	 */
	private boolean isExistDownloading() {
		boolean isExist = false;
		for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
			DownloadInfo dInfo = downloadManager.getDownloadInfo(i);
			if (dInfo.getState() != HttpHandler.State.SUCCESS) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * Entering delete mode shows the delete bar, hides the storage bar and turns the top button
	 * into a text "cancel". Leaving restores the icon, resets the select-all label and clears the
	 * selection, so stale ids do not carry into the next session. setBackground needs API 16,
	 * hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	public void switchTopButton() {
		if (deleteMode) {
			mDelLayout.setVisibility(View.VISIBLE);
			mSpaceLayout.setVisibility(View.GONE);
			mTopBtn.setBackground(null);
			mTopBtn.setText(getString(R.string.cancel));
		} else {
			mDelLayout.setVisibility(View.GONE);
			mSpaceLayout.setVisibility(View.VISIBLE);
			mTopBtn.setBackground(getResources().getDrawable(
					R.drawable.download_del_icon));
			mTopBtn.setText("");
			mAllChoose.setText(getString(R.string.all_choose));
			unchooseAll();
		}
	}

	/**
	 * OK resumes the record with the shared callback. Cancel deletes both the record and the file,
	 * using index as the position in the parallel lists.
	 */
	private void reDownload(final int index,
			final ResourceDownload resource, final DownloadInfo dInfo) {

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.resource_is_redownload))
				.setPositiveButton(getString(R.string.ok),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									downloadManager.resumeDownload(dInfo,
											downloadCallBack);
									mAdapter.notifyDataSetChanged();
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 如果点取消，则删除该条数据
								delete(resource, index);
							}

						}).create();
		dialog.show();

	}

	// 判断资源是否存在
	private boolean isResourceExists(ResourceDownload resource) {
		String path = getExternalFilesDir(null).getAbsolutePath()
				+ File.separator + resource.getResName();
		File file = new File(path);
		return file.exists();
	}

	// 根据资源状态下载资源
	public void downloadResByStatus(final DownloadInfo dInfo,
			final ResourceDownload resource) {
		ConnectivityManager connManager = (ConnectivityManager) MicroCourseDetailActivity.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		isWifiShared = getSharedPreferences(ConstantUtil.FILE_NAME_SHARE,
				Context.MODE_PRIVATE);
		boolean isWifiPlay = isWifiShared.getBoolean("isWifiRemind", false);
		if (connManager.getActiveNetworkInfo() == null) {// 判断是否有网络
			ToastUtil.show(MicroCourseDetailActivity.this,
					R.string.not_net_not_download, Toast.LENGTH_SHORT);
		} else if (NetService.isWifiEnabled(MicroCourseDetailActivity.this)) { // 在有网络的状态下判断是否为WIFI
			try {
				downloadManager.resumeDownload(dInfo, downloadCallBack);
				mAdapter.notifyDataSetChanged();
			} catch (DbException e) {
				e.printStackTrace();
			}
		} else if (!NetService.isWifiEnabled(MicroCourseDetailActivity.this)
				&& isWifiPlay) {

			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.not_wifi_download_toast_message))
					.setPositiveButton(getString(R.string.ok),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										downloadManager.resumeDownload(dInfo,
												downloadCallBack);
										mAdapter.notifyDataSetChanged();
									} catch (DbException e) {
										e.printStackTrace();
									}

								}

							})
					.setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).create();
			dialog.show();
		} else if (!NetService.isWifiEnabled(MicroCourseDetailActivity.this)
				&& !isWifiPlay) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.not_wifi_not_download_toast_message))
					.setPositiveButton(getString(R.string.ok),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).create();
			dialog.show();
		}
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		getDownInfo();
		this.mAdapter = new ResourceAdapter();
		mListView.setAdapter(this.mAdapter);
		setSpaceBar();
		showNoContent();
		readProgress();
	}

	/**
	 * The list is shown only when both lists have the same size and are non-empty; otherwise the
	 * empty view replaces it and the start bar is hidden even in pending mode.
	 */
	public void showNoContent() {
		if (rescourseList.size() == downloadList.size()
				&& downloadList.size() > 0) {
			mLinLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			if (courseId.equals("-1")) {
				mStartLayout.setVisibility(View.VISIBLE);
			} else {
				mStartLayout.setVisibility(View.GONE);
			}
		} else {
			mLinLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mStartLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The bar shows used internal storage as a percentage. For example, total 16 GB and available
	 * 4 GB give (16-4)/16*100 = 75. The text joins the formatted total and available sizes.
	 */
	public void setSpaceBar() {
		float space = FileSizeUtil.getAvailableInternalMemorySize();
		float total = FileSizeUtil.getTotalInternalMemorySize();
		progress.setProgress((int) (((total - space) / total) * 100));
		StringBuffer str = new StringBuffer();
		str.append(getString(R.string.total_space))
				.append(FileSizeUtil.formatFileSize(
						FileSizeUtil.getTotalInternalMemorySize(), false))
				.append(getString(R.string.use_space))
				.append(FileSizeUtil.formatFileSize(
						FileSizeUtil.getAvailableInternalMemorySize(), false));
		mSpace.setText(str.toString());
	}

	/**
	 * 获取数据
	 */
	public void getDownInfo() {
		// Rebuilds both lists from scratch in manager order on every call. Course mode keeps
		// records of that course in SUCCESS state; pending mode keeps every record not in SUCCESS,
		// so a download leaves the pending list on the first tick after it finishes.
		downloadList.clear();
		rescourseList.clear();
		for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
			DownloadInfo d = downloadManager.getDownloadInfo(i);
			ResourceDownload r = downloadManager.getResourceInfo(i);
			if (!courseId.equals("-1") && r.getCourseId().equals(courseId)
					&& d.getState() == HttpHandler.State.SUCCESS) {
				downloadList.add(d);
				rescourseList.add(r);
			} else if (courseId.equals("-1")
					&& d.getState() != HttpHandler.State.SUCCESS) {
				downloadList.add(d);
				rescourseList.add(r);
			}
		}
	}

	/**
	 * Removes the file, then the manager records, then the entries at position in both local
	 * lists, so the lists stay parallel. A toast reports whether the manager calls succeeded.
	 */
	private void delete(ResourceDownload resource, int position) {
		// 删除数据
		boolean isSuccess = true;
		try {
			// 删除文件
			String path = getExternalFilesDir(null).getAbsolutePath()
					+ File.separator + resource.getResName();
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			downloadManager.removeDownload(downloadList.get(position));
			downloadManager.removeResource(resource);
			rescourseList.remove(position);
			downloadList.remove(position);
			mAdapter.notifyDataSetChanged();
		} catch (DbException e) {
			e.printStackTrace();
			isSuccess = false;
		}

		if (isSuccess) {
			ToastUtil.show(this, R.string.del_success);
		} else {
			ToastUtil.show(this, R.string.del_fail);
		}
		showNoContent();
	}

	/**
	 * The file path becomes the intent's data Uri through Uri.parse, and the display name goes in
	 * the "resName" extra.
	 */
	private void startPDFActivity(String path, String resName) {
		Uri uri = Uri.parse(path);
		Intent intent = new Intent(this, PDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.putExtra("resName", resName);
		startActivity(intent);
	}

	/**
	 * Every download event only logs and redraws the row whose holder was stored as userTag by
	 * getView. The tag is a WeakReference, so the callback does not keep a recycled row view
	 * alive.
	 */
	class DownloadRequestCallBack extends RequestCallBack<File> {

		private void refreshListItem() {
			if (userTag == null) {
				return;
			}
			WeakReference<DownloadItemViewHolder> tag = (WeakReference<DownloadItemViewHolder>) userTag;
			// instanceof is false when the referent has been collected, so a null holder is
			// skipped here.
			if (tag.get() instanceof DownloadItemViewHolder) {
				DownloadItemViewHolder holder = tag.get();
				// Redraws only while this screen is alive, as tracked by isMyDownload.
				if (holder != null && isMyDownload == 1) {
					holder.refresh();
				}
			}
		}

		@Override
		public void onStart() {
			LogUtil.i("dbz", "onStart");
			refreshListItem();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			LogUtil.i("dbz", "onLoading");
			refreshListItem();
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			LogUtil.i("dbz", "onSuccess");
			refreshListItem();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			LogUtil.i("dbz", "onFailure");
			refreshListItem();
		}

		@Override
		public void onCancelled() {
			LogUtil.i("dbz", "onCancelled");
			refreshListItem();
		}
	}

	/**
	 * Clearing the flag stops callbacks from touching rows, and cancelling the timer stops message
	 * 0 from reaching a destroyed screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isMyDownload = 0;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public class ResourceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports no rows until the manager has been obtained in initView.
			return downloadManager == null ? 0 : rescourseList.size();
		}

		@Override
		public Object getItem(int position) {
			return rescourseList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Puts the icon on the left at its minimum size and writes a tab plus getResSize.
		 * DownloadItemViewHolder.refresh reads this text back, drops its last character and parses
		 * the rest as megabytes, so the format matters.
		 */
		private void setTextParams(TextView tv, int resId,
				ResourceDownload resource) {
			Drawable drawable = getResources().getDrawable(resId);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tv.setCompoundDrawables(drawable, null, null, null);
			tv.setText("\t" + resource.getResSize());
		}

		/**
		 * A recycled view reuses its holder and rebinds it to this position's DownloadInfo; a new
		 * view inflates the row layout and creates a holder for it.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			DownloadItemViewHolder viewHolder = null;
			DownloadInfo downloadInfo = downloadList.get(position);
			file = new File(downloadInfo.getFileSavePath());
			if (convertView != null) {
				viewHolder = (DownloadItemViewHolder) convertView.getTag();
				viewHolder.update(downloadInfo, viewHolder.resType);
			} else {
				convertView = getLayoutInflater().inflate(
						R.layout.lv_item_resource_download, null);
				viewHolder = new DownloadItemViewHolder(downloadInfo, convertView);
				convertView.setTag(viewHolder);
				viewHolder.refresh();
			}

			ResourceDownload resource = rescourseList.get(position);

			viewHolder.resName.setText(resource.getName());
			// 需要做一个一下资源类型样式处理
			switch (resource.getResType()) {
			case 0:
				setTextParams(viewHolder.resType, R.drawable.icon_video,
						resource);
				break;
			case 1:
				setTextParams(viewHolder.resType, R.drawable.icon_pdf, resource);
				break;
			case 2:
				setTextParams(viewHolder.resType, R.drawable.icon_word,
						resource);
				break;
			case 3:
				setTextParams(viewHolder.resType, R.drawable.icon_ppt, resource);
				break;
			case 4:
				setTextParams(viewHolder.resType, R.drawable.icon_fla, resource);
				break;
			case 5:
				setTextParams(viewHolder.resType, R.drawable.icon_unity,
						resource);
				break;
			case 6:
				setTextParams(viewHolder.resType, R.drawable.excel, resource);

				break;
			case 7:
				setTextParams(viewHolder.resType, R.drawable.icon_img, resource);
				break;
			}
			// In delete mode each row shows a chosen or unchosen marker according to
			// delCourseList.
			if (deleteMode) {
				viewHolder.mChoose.setVisibility(View.VISIBLE);
				if (isContainList(resource.getResId())) {
					viewHolder.mChoose.setImageDrawable(getResources()
							.getDrawable(R.drawable.del_choose));
				} else {
					viewHolder.mChoose.setImageDrawable(getResources()
							.getDrawable(R.drawable.del_unchoose));
				}
			} else {
				viewHolder.mChoose.setVisibility(View.GONE);
			}
			// 这里需要注意的是DownloadInfo和DownloadViewHolder互相持有对象
			HttpHandler<File> handler = downloadInfo.getHandler();
			if (handler != null) {
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					// The first row bound for a download without a base callback creates a new
					// DownloadRequestCallBack, which also replaces the static shared one.
					if (managerCallBack.getBaseCallBack() == null) {
						downloadCallBack = new DownloadRequestCallBack();
						managerCallBack.setBaseCallBack(downloadCallBack);
					}
				}
				// Re-tagged on every bind, so events redraw whichever row last showed this
				// download.
				callBack.setUserTag(new WeakReference<DownloadItemViewHolder>(viewHolder));
			}
			return convertView;
		}

	}

	/**
	 * Holds one row's views and the DownloadInfo they display; update swaps in a new info and
	 * redraws.
	 */
	public class DownloadItemViewHolder {
		View view;
		private DownloadInfo downloadInfo;
		TextView progressBar;
		TextView resName;
		TextView resType;
		TextView stop;
		ImageView mChoose;

		public DownloadItemViewHolder(DownloadInfo downloadInfo, View view) {
			this.downloadInfo = downloadInfo;
			this.view = view;
			progressBar = (TextView) view.findViewById(R.id.download_item_pb);
			resName = (TextView) view
					.findViewById(R.id.tv_res_name_download);
			resType = (TextView) view
					.findViewById(R.id.iv_res_type_download);
			this.stop = (TextView) view.findViewById(R.id.download_show_stop);
			mChoose = (ImageView) view.findViewById(R.id.down_item_choose);
		}

		public void update(DownloadInfo downloadInfo, TextView tv) {
			this.downloadInfo = downloadInfo;
			refresh();
		}

		/**
		 * SUCCESS rows show an empty progress text, and other states show a percentage computed
		 * from the file on disk.
		 */
		public void refresh() {
			if (this.downloadInfo.getState() == HttpHandler.State.SUCCESS) {
				this.progressBar.setText("");
				this.progressBar.setVisibility(View.VISIBLE);
			} else {
				// When resType's text is empty, totalSize stays "0" and the divisor is 0.0. An
				// empty file then gives NaN, which casts to 0; a non-empty file gives Infinity,
				// which casts to Integer.MAX_VALUE and is clamped to 100 below.
				String totalSize = "0";
				if (resType.getText().toString().length() > 0) {
					totalSize = resType.getText().toString()
							.substring(0, resType.getText().toString().length() - 1);
				}
				// Progress is the bytes on disk divided by the size in resType, read as megabytes.
				// For example, "\t12.5M" loses its last character, Double.parseDouble trims the
				// tab, and a 6553600-byte file gives 6553600*100/(12.5*1048576) = 50. The file is
				// this row's own download target.
				int percent = (int) (new File(downloadInfo.getFileSavePath()).length() * 100
						/ (Double.parseDouble(totalSize) * 1024 * 1024));
				
				// The file on disk can exceed the rounded size shown in resType, so the value is
				// capped.
				if (percent > 100) {
					percent = 100;
				}
				this.progressBar
						.setText(String.valueOf(percent) + "%");
				this.progressBar.setVisibility(View.VISIBLE);
			}
			// SUCCESS and LOADING show no status text with progress visible; WAITING shows the
			// waiting label and hides progress; every other state shows the stop label and hides
			// progress.
			if (this.downloadInfo.getState() == HttpHandler.State.SUCCESS
					|| this.downloadInfo.getState() == HttpHandler.State.LOADING) {
				stop.setText("");
				this.progressBar.setVisibility(View.VISIBLE);
			} else if (this.downloadInfo.getState() == HttpHandler.State.WAITING) {
				stop.setText(getString(R.string.waitting));
				this.progressBar.setVisibility(View.GONE);
			} else {
				stop.setText(getString(R.string.stop));
				this.progressBar.setVisibility(View.GONE);
			}
			// Asks the list to redraw, which rebinds visible rows through getView.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.micro_course_detail_top_cancel:
			// switchTopButton clears the selection when leaving delete mode, and refreshDelBtn
			// then shows the current count.
			deleteMode = !deleteMode;
			switchTopButton();
			refreshDelBtn();
			break;
		case R.id.micro_course_detail_choose:
			// The label text doubles as state: "select all" selects every listed row and flips to
			// "cancel all", and the reverse clears the selection.
			if (mAllChoose.getText().equals(getString(R.string.all_choose))) {
				chooseAll();
				mAllChoose.setText(getString(R.string.cancel_all));
			} else if (mAllChoose.getText().equals(
					getString(R.string.cancel_all))) {
				unchooseAll();
				mAllChoose.setText(getString(R.string.all_choose));
			}
			refreshDelBtn();
			break;
		case R.id.micro_course_detail_del:
			// The confirmation appears only when something is selected, and delAll runs on OK.
			if (delCourseList.size() > 0) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(getString(R.string.is_delete))
						.setPositiveButton(
								getString(R.string.ok),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										delAll();
									}
								})
						.setNegativeButton(
								getString(R.string.cancel),
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}

								}).create();
				dialog.show();
			}
			break;
		case R.id.micro_course_detail_layout:
			// The start bar's label is its state. Starting goes through startDownloadTip, which
			// flips the label only where downloading actually begins; stopping halts all active
			// records and resets the label at once.
			if (mStartTxt.getText().equals(getString(R.string.start_all_download))) {
				startDownloadTip();
			} else if (mStartTxt.getText().equals(
					getString(R.string.stop_all_download))) {
				stopDownload();
				mStartTxt.setText(getString(R.string.start_all_download));
				mStartImg
						.setImageDrawable(getResources().getDrawable(R.drawable.all_start));
			}
			break;
		}
	}

	/**
	 * (全选) 1.首先循环加入delCourseList, 2 . 通知刷新
	 */
	public void chooseAll() {
		// Clearing first keeps an id from being added twice.
		delCourseList.clear();
		for (ResourceDownload res : rescourseList) {
			delCourseList.add(String.valueOf(res.getResId()));
		}
		mAdapter.notifyDataSetChanged();
	}

	// (全不选) 1.清空delCourseList, 2 . 通知刷新
	public void unchooseAll() {
		delCourseList.clear();
		mAdapter.notifyDataSetChanged();
	}

	// 删除选中的数据, 并刷新列表
	public void delAll() {
		List<DownloadInfo> tempDInfo = new ArrayList<DownloadInfo>();
		List<ResourceDownload> tempRInfo = new ArrayList<ResourceDownload>();
		for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
			DownloadInfo dInfo = downloadManager.getDownloadInfo(i);
			ResourceDownload res = downloadManager.getResourceInfo(i);
			if (isContainList(res.getResId())) {
				tempDInfo.add(dInfo);
				tempRInfo.add(res);
			}
		}
		DownloadInfo dInfo;
		ResourceDownload res;
		for (int i = 0; i < tempDInfo.size(); i++) {
			dInfo = tempDInfo.get(i);
			res = tempRInfo.get(i);
			try {
				downloadManager.removeDownload(dInfo);
				downloadList.remove(dInfo);
				downloadManager.removeResource(res);
				rescourseList.remove(res);
				// 删除文件
				new File(getExternalFilesDir(null), res.getResName()).delete();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		delCourseList.clear();
		mAdapter.notifyDataSetChanged();
		showNoContent();
		refreshDelBtn();
		initDelView();
	}

	/**
	 * Leaves delete mode; switchTopButton then restores the top bar and clears the selection.
	 */
	public void initDelView() {
		this.deleteMode = false;
		switchTopButton();

	}

	/**
	 * Linear scan over the string ids; for example, ["3","5"] with resId 5 returns true.
	 */
	public boolean isContainList(int resId) {
		boolean isContain = false;
		for (String id : delCourseList) {
			if (Integer.valueOf(id) == resId) {
				isContain = true;
			}
		}
		return isContain;
	}

	/**
	 * Same network decision as downloadResByStatus, but it acts on all records and sets the bar to
	 * "stop all" only on the paths that call startDownload.
	 */
	public void startDownloadTip() {
		ConnectivityManager connManager = (ConnectivityManager) MicroCourseDetailActivity.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		isWifiShared = getSharedPreferences(ConstantUtil.FILE_NAME_SHARE,
				Context.MODE_PRIVATE);
		boolean isWifiPlay = isWifiShared.getBoolean("isWifiRemind", false);
		if (connManager.getActiveNetworkInfo() == null) {// 判断是否有网络
			ToastUtil.show(MicroCourseDetailActivity.this,
					R.string.not_net_not_download, Toast.LENGTH_SHORT);
		} else if (NetService.isWifiEnabled(MicroCourseDetailActivity.this)) { // 在有网络的状态下判断是否为WIFI
			startDownload();
			mStartTxt.setText(getString(R.string.stop_all_download));
			mStartImg
					.setImageDrawable(getResources().getDrawable(R.drawable.all_stop));
		} else if (!NetService.isWifiEnabled(MicroCourseDetailActivity.this)
				&& isWifiPlay) {

			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.not_wifi_download_toast_message))
					.setPositiveButton(getString(R.string.ok),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startDownload();
									mStartTxt.setText(getString(R.string.stop_all_download));
									mStartImg
											.setImageDrawable(getResources().getDrawable(R.drawable.all_stop));
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).create();
			dialog.show();
		} else if (!NetService.isWifiEnabled(MicroCourseDetailActivity.this)
				&& !isWifiPlay) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.not_wifi_not_download_toast_message))
					.setPositiveButton(getString(R.string.ok),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).create();
			dialog.show();
		}
	}

	public void refreshDelBtn() {
		// For example, 3 selected ids show "delete(3)" in red, and none shows the plain label in
		// gray.
		if (delCourseList.size() > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.delete)).append("(")
					.append(delCourseList.size()).append(")");
			mDel.setTextColor(Color.RED);
			mDel.setText(sb.toString());
		} else {
			mDel.setTextColor(getResources().getColor(R.color.shallow_deepgray));
			mDel.setText(getString(R.string.delete));
		}
	}

	/*
	 * 开始下载数据
	 */
	public void startDownload() {
		// Resumes every FAILURE or CANCELLED record in the manager, not just the listed ones. A
		// DbException on one record is printed and the loop moves on.
		for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
			try {
				DownloadInfo dInfo = downloadManager.getDownloadInfo(i);
				if (dInfo.getState() == HttpHandler.State.FAILURE
						|| dInfo.getState() == HttpHandler.State.CANCELLED) {
					downloadManager.resumeDownload(dInfo, downloadCallBack);
					mAdapter.notifyDataSetChanged();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 停止下载数据
	 */
	public void stopDownload() {
		// Stops by manager index every record in LOADING, STARTED or WAITING; records in other
		// states are left alone.
		for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
			try {
				DownloadInfo dInfo = downloadManager.getDownloadInfo(i);
				if (dInfo.getState() == HttpHandler.State.LOADING
						|| dInfo.getState() == HttpHandler.State.STARTED
						|| dInfo.getState() == HttpHandler.State.WAITING) {
					downloadManager.stopDownload(i);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
}
