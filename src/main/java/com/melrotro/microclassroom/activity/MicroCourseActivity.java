/*
 * Shows the download management screen: a row for downloads still in progress with a combined
 * progress bar, a list of courses that have finished resources, and a storage usage bar. Course
 * rows are built from the DownloadManager, whose download info list and resource list are read
 * side by side by the same index, and each course gets a count and summed size of its finished
 * resources. While downloads are pending, a Timer started in onResume posts to the main-thread
 * handler every second, and a poll started in onCreate refreshes every three seconds. A delete
 * mode, switched by the top button, lets the user select courses and the in-progress row, then
 * confirm to remove their records and files and return to normal mode. The selection state and
 * course list are changed on the main thread; the timer thread only sends messages.
 */
package com.melrotro.microclassroom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.melrotro.microclassroom.bean.CourseDownload;
import com.melrotro.microclassroom.bean.DownloadInfo;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.service.DownloadService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DownloadManager;
import com.melrotro.microclassroom.util.FileSizeUtil;
import com.melrotro.microclassroom.util.LogUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MicroCourseActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Found by the same id as downLayout, so both fields refer to the one in-progress row; its
	 * visibility follows whether any download is pending.
	 */
	private RelativeLayout mLayout;
	private ImageView downIcon;
	private RelativeLayout downLayout;
	private ListView mList;
	private ProgressBar mPregress;
	private ImageView ivBack;
	private ProgressBar mSpace;
	private TextView mSpaceTxt;
	private Button mTopBtn;
	private LinearLayout mDelLayout;
	private FrameLayout mSpaceLayout;
	/**
	 * Shown only in delete mode; its icon marks whether the in-progress row is selected for
	 * deletion.
	 */
	private ImageView mChooseBtn; // 正在下载项选择按钮
	private TextView mAllChoose;// 课程全选按钮
	private TextView mDel;// 课程删除按钮
	private TextView mNoContent; // 下载管理页面无内容提示
	private LinearLayout mLinLayout; // 提示布局

	/**
	 * Rebuilt in onResume from the finished resources; refresh only adds courses not already
	 * present.
	 */
	private List<CourseDownload> courseList = new ArrayList<CourseDownload>(); // 课程信息列表
	private CourseDownloadAdapter cAdapter; // 课程信息适配器
	/**
	 * Count of downloads whose state is not SUCCESS, reset and recounted by countDownloading. It
	 * is a float, so the progress division in refresh is done in floating point.
	 */
	private float currentRescourse = 0; // 正在下载的资源数
	private boolean deleteMode = false; // 顶部删除按钮显示标志
	/**
	 * Course ids selected for deletion; an id is added or removed by row clicks, filled by
	 * chooseAll and emptied by unchooseAll and delAll.
	 */
	private List<String> delCourseList = new ArrayList<String>(); // 删除课程列表
	/**
	 * Whether the in-progress row is selected; delAll then also removes every download that has
	 * not succeeded.
	 */
	private boolean isChooseDownloading = false; // 删除按钮上的正在下载课程标志
	private DownloadManager downloadManager; // 下载管理
	private ImageLoader mImageLoader;
	private Timer timer; // 定时器
	/**
	 * Created on the main thread, so messages sent from the timer thread are handled on the main
	 * thread: what 0 runs a full refresh, what 1 redraws the list after 10 ms.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				refresh();
			}
			if (msg.what == 1) {
				Runnable r = new Runnable() {

					@Override
					public void run() {
						cAdapter.notifyDataSetChanged();
					}
				};
				// The redraw is posted again, so it runs after the work queued before it, such as
				// the first layout of the list.
				handler.postDelayed(r, 10);
			}
		}
	};
	private Handler pollHandler;
	private Runnable pollRunnable;

	@Override
	protected void onStop() {
		// Drops any pending poll so refresh does not run while the activity is stopped.
		pollHandler.removeCallbacks(pollRunnable);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_micro_course);

		// initView must run first because initData attaches the adapter to the list found there.
		initView();
		initData();

		pollHandler = new Handler();
		// Refreshes and recounts, then reschedules itself every 3000 ms; once no download is
		// pending it stops rescheduling.
		pollRunnable = new Runnable() {

			@Override
			public void run() {
				refresh();
				countDownloading();
				if (currentRescourse == 0) {
					Log.i("com", "complete");
				} else {
					pollHandler.postDelayed(pollRunnable, 3000);
				}
			}
		};
		pollHandler.postDelayed(pollRunnable, 1000);

	}

	@Override
	public void initView() {
		downIcon = (ImageView) findViewById(R.id.micro_course_icon);
		downLayout = (RelativeLayout) findViewById(R.id.micro_course_layout);
		mList = (ListView) findViewById(R.id.micro_course_list);
		mLayout = (RelativeLayout) findViewById(R.id.micro_course_layout);
		mPregress = (ProgressBar) findViewById(R.id.micro_course_progress);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		mSpace = (ProgressBar) findViewById(R.id.micro_course_space_progress);
		mSpaceTxt = (TextView) findViewById(R.id.micro_course_space_txt);
		mTopBtn = (Button) findViewById(R.id.micro_course_top_cancel);
		mSpaceLayout = (FrameLayout) findViewById(R.id.micro_course_space);
		mDelLayout = (LinearLayout) findViewById(R.id.micro_course_linlayout);
		mChooseBtn = (ImageView) findViewById(R.id.micro_course_choose_btn);
		mAllChoose = (TextView) findViewById(R.id.micro_course_choose);
		mDel = (TextView) findViewById(R.id.micro_course_del);
		mNoContent = (TextView) findViewById(R.id.micro_course_show_content);
		mLinLayout = (LinearLayout) findViewById(R.id.micro_course_download_no_content);

		ivBack.setOnClickListener(this);
		mTopBtn.setOnClickListener(this);
		mList.setOnItemClickListener(this);
		mLayout.setOnClickListener(this);
		mAllChoose.setOnClickListener(this);
		mDel.setOnClickListener(this);

		mNoContent.setText(getString(R.string.download_no_content));

		// Sizes scale with screen height: for a 1920 px screen the row is 256 px high and the icon
		// 225 px high by 400 px wide.
		downLayout.getLayoutParams().height = (int) (((MyApplication) getApplicationContext())
				.getScreenHeight() / 7.5);
		downIcon.getLayoutParams().height = (int) (((MyApplication) getApplicationContext())
				.getScreenHeight() / 8.5);
		downIcon.getLayoutParams().width = (int) (((MyApplication) getApplicationContext())
				.getScreenHeight() / 4.8);
	}

	@Override
	public void initData() {
		// The manager must be set before countDownloading and the adapter read it; getCount
		// returns 0 while it is null.
		downloadManager = DownloadService.getDownloadManager(this);
		mImageLoader = application.getImageLoader();

		cAdapter = new CourseDownloadAdapter();
		mList.setAdapter(cAdapter);
		countDownloading();

		handler.sendEmptyMessage(1);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs before the course list is cleared, so the list below is rebuilt from scratch by
		// refreshCourse and then given counts and sizes by setCourseData.
		refresh();

		mLayout.setVisibility(View.GONE);
		courseList.clear();
		refreshCourse();
		setCourseData();
		countDownloading(); // 计算正在下载的资源
		if (currentRescourse > 0) {
			mLayout.setVisibility(View.VISIBLE);
			readProgress(); // 读取下载进度
		} else {
			mLayout.setVisibility(View.GONE);
			isChooseDownloading = false;// 正在下载全选标志
		}
		cAdapter.notifyDataSetChanged();
		showNoContent();

		LogUtil.i("dbz", "size=" + courseList.size());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		refresh();
	}

	/**
	 * 读取下载进度 定时器
	 */
	public void readProgress() {
		// Fires at once and then every 1000 ms on the timer thread, posting what=0 to handler, which
		// refreshes. The timer is cancelled in showNoContent when the list is empty, in refresh when
		// nothing is pending, and in onDestroy; a timer left from an earlier resume is cancelled here.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}, 0, 1000);
	}

	/**
	 * 下载管理页面显示无资源内容提示
	 */
	public void showNoContent() {
		// With no download records at all, the empty hint replaces the list and the timer is
		// stopped; the delete button label is updated in both cases.
		if (downloadManager.getDownloadInfoListCount() > 0) {
			mLinLayout.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} else {
			mLinLayout.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		refreshDelBtn();
	}

	/**
	 * 通过顶部按钮切换底部删除布局与空间剩余布局
	 */
	@SuppressLint("NewApi")
	public void switchTopButton() {
		// In delete mode the bottom delete bar replaces the storage bar and the top button shows a
		// cancel label; leaving delete mode restores the icon, resets the all-choose label and
		// clears every selection.
		if (deleteMode) {
			mDelLayout.setVisibility(View.VISIBLE);
			mSpaceLayout.setVisibility(View.GONE);
			mTopBtn.setBackground(null);
			mTopBtn.setText(getString(R.string.cancel));
			mChooseBtn.setVisibility(View.VISIBLE);

		} else {
			mDelLayout.setVisibility(View.GONE);
			mSpaceLayout.setVisibility(View.VISIBLE);
			mTopBtn
					.setBackground(getResources().getDrawable(
							R.drawable.download_del_icon));
			mTopBtn.setText("");
			mChooseBtn.setVisibility(View.GONE);
			mAllChoose.setText(getString(R.string.all_choose));
			unchooseAll();
		}
	}

	/**
	 * 设置空间管理条信息显示
	 */
	public void setSpaceBar() {
		// Used share is (total − available) / total: with 16 GB total and 4 GB available the bar
		// shows 75. The text shows the total size, then the available size after the use_space
		// label.
		float space = FileSizeUtil.getAvailableInternalMemorySize();
		float total = FileSizeUtil.getTotalInternalMemorySize();
		mSpace.setProgress((int) (((total - space) / total) * 100));
		StringBuffer str = new StringBuffer();
		str.append(getString(R.string.total_space))
				.append(
						FileSizeUtil.formatFileSize(FileSizeUtil
								.getTotalInternalMemorySize(), false))
				.append(getString(R.string.use_space))
				.append(
						FileSizeUtil.formatFileSize(FileSizeUtil
								.getAvailableInternalMemorySize(), false));
		mSpaceTxt.setText(str.toString());
	}

	/**
	 * 计算正在下载的资源数量
	 */
	private void countDownloading() {
		// Recounted from zero each time, so it always reflects the manager's current list, not a
		// running total.
		currentRescourse = 0;
		for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
			DownloadInfo downloadInfo = downloadManager.getDownloadInfo(i);
			cAdapter.notifyDataSetChanged();
			if (downloadInfo.getState() != HttpHandler.State.SUCCESS) {
				currentRescourse++;
				cAdapter.notifyDataSetChanged();
			}
		}
		cAdapter.notifyDataSetChanged();
	}

	/**
	 * 为课程设置下载资源数量和大小
	 */
	private void setCourseData() {
		// For each course, sums only resources that belong to it by course id and have finished
		// downloading.
		for (CourseDownload courseDownload : courseList) {
			int num = 0;
			float sum = 0;
			for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
				DownloadInfo downloadInfo = downloadManager.getDownloadInfo(i);
				ResourceDownload res = downloadManager.getResourceInfo(i);
				if (res.getCourseId().equals(courseDownload.getCourseId())
						&& downloadInfo.getState() == HttpHandler.State.SUCCESS) {
					num++;
					String size = res.getResSize();
					// 去掉末尾的单位字符
					if (res.getResSize().length() >= 2) {
						size = res.getResSize().substring(0,
								res.getResSize().length() - 1);
					}
					sum += Float.valueOf(size);
				}
			}
			BigDecimal big = new BigDecimal(sum);

			courseDownload.setResNum(num);
			// The sum is rounded half up to three decimals, so 3.14159 is stored as 3.142.
			courseDownload.setTotalSize(big.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
		}
	}

	/**
	 * 检查该课程是否存在于删除列表中
	 * 
	 * @param courseId
	 * @return true则存在，false不存在
	 */
	public boolean isContainList(String courseId) {
		// Linear scan of the selected ids; returns true if any entry equals courseId.
		boolean isContain = false;
		for (String str : delCourseList) {
			if (str.equals(courseId)) {
				isContain = true;
			}
		}
		return isContain;
	}

	/**
	 * 获取下载成功资源数
	 */
	private int getCurrentDownloadCount() {
		// Counts records in SUCCESS state, the numerator and part of the denominator of the
		// progress bar in refresh.
		int count = 0;
		for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
			File file = new File(downloadManager.getDownloadInfo(i)
					.getFileSavePath());
			if (downloadManager.getDownloadInfo(i).getState() == HttpHandler.State.SUCCESS) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// In delete mode a click toggles selection of the in-progress row; otherwise it opens the
		// detail screen with course id "-1" for the downloads still in progress.
		case R.id.micro_course_layout:
			if (deleteMode) {
				isChooseDownloading = !isChooseDownloading;

				if (isChooseDownloading) {
					mChooseBtn.setImageDrawable(getResources().getDrawable(
							R.drawable.del_choose));
				} else {
					mChooseBtn.setImageDrawable(getResources().getDrawable(
							R.drawable.del_unchoose));
				}
				refreshDelBtn();
			} else {
				Intent intent = new Intent(this, MicroCourseDetailActivity.class);
				intent.putExtra("courseId", "-1");
				startActivity(intent);
			}
			break;
		case R.id.micro_course_top_cancel:
			// deleteMode is true while delete mode is on. It controls the bottom bar, the choose icons
			// and what a row click does.
			deleteMode = !deleteMode;
			switchTopButton();
			refreshDelBtn();
			cAdapter.notifyDataSetChanged();
			break;

		case R.id.micro_course_choose:
			// The current label text decides the action, so the label must be reset to all_choose
			// whenever selections are cleared elsewhere, as switchTopButton does.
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
		case R.id.micro_course_del:
			// With nothing selected the click does nothing; otherwise deletion waits for the
			// positive button of the confirm dialog.
			if (!isChooseDownloading && delCourseList.size() <= 0) {
				// 未选择任何内容
			} else {
				String title = getString(R.string.is_delete);

				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(title)
						.setPositiveButton(getString(R.string.ok),

						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								delAll();
							}
						})
						.setNegativeButton(getString(R.string.cancel),

						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
				dialog.show();
			}
			break;

		}
	}

	/**
	 * 更新展示正在下载资源数量和大小，设置空间管理条，刷新课程列表信息
	 */
	public void refresh() {
		countDownloading();
		// Progress is finished / (pending + finished) × 100: with 3 finished and 1 pending it is
		// 75. When both are zero the float division gives NaN, which the int cast turns into 0.
		int value = (int)((getCurrentDownloadCount())
				/ (currentRescourse + getCurrentDownloadCount()) * 100);
		mPregress.setProgress(value);
		if(currentRescourse>0){
			mLayout.setVisibility(View.VISIBLE);
		}else{
			mLayout.setVisibility(View.GONE);
			isChooseDownloading = false;// 正在下载全选标志
			// Once nothing is pending the one-second timer is no longer needed and is stopped
			// here.
			if(timer!=null){
				timer.cancel();
				timer = null;
			}
		}
		refreshCourse();
		setCourseData();
		cAdapter.notifyDataSetChanged();
		refreshDelBtn();
		setSpaceBar();
	}

	/**
	 * 更新课程列表信息
	 */
	private void refreshCourse() {

		// Runs only when both lists have the same length, because index i is used to pair a
		// download with its resource.
		if (downloadManager.getDownloadInfoListCount() == downloadManager
				.getResourceList().size()) {
			for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
				DownloadInfo downloadInfo = downloadManager.getDownloadInfo(i);
				if (downloadInfo.getState() == HttpHandler.State.SUCCESS) {
					ResourceDownload resource = downloadManager
							.getResourceInfo(i);
					String courseId = resource.getCourseId();
					// A course already in the list is skipped, so several finished resources of
					// one course make a single row.
					boolean isContain = false;
					for (CourseDownload course : courseList) {
						String cId = course.getCourseId();
						if (courseId.equals(cId)) {
							isContain = true;
							break;
						}
					}
					if (!isContain) {
						CourseDownload cd = new CourseDownload();
						cd.setCourseId(courseId);
						cd.setCourseName(resource.getCourseName());
						cd.setCoursePicName(resource.getCoursePic());
						cd.setTeacher(resource.getTeacherName());
						courseList.add(cd);
					}
				}
			}
			setSpaceBar();

		}
	}

	/**
	 * 下载适配器
	 */
	public class CourseDownloadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// getView reads courseList by position, so the count follows that list.
			return downloadManager == null ? 0 : courseList.size();
		}

		@Override
		public Object getItem(int position) {
			return courseList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CourseDownload courseDownload = courseList.get(position);
			ViewHolder viewHolder;
			// A recycled row reuses the holder stored in its tag, so views are looked up only when
			// a row is first inflated.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = getLayoutInflater().inflate(R.layout.lv_micro_course,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.icon = (NetworkImageView) convertView
						.findViewById(R.id.course_icon);
				viewHolder.courseName = (TextView) convertView
						.findViewById(R.id.lv_micro_course_name);
				viewHolder.resNum = (TextView) convertView
						.findViewById(R.id.lv_micro_course_count_txt);
				viewHolder.resSize = (TextView) convertView
						.findViewById(R.id.lv_micro_course_size);
				viewHolder.choose = (ImageView) convertView
						.findViewById(R.id.lv_micro_course_choose);
				convertView.setTag(viewHolder);
			}

			if (convertView.getLayoutParams() != null) {
				convertView.getLayoutParams().height = (int) (((MyApplication) getApplicationContext())
						.getScreenHeight() / 7.5);
				viewHolder.icon.getLayoutParams().height = (int) (((MyApplication) getApplicationContext())
						.getScreenHeight() / 8.5);
				viewHolder.icon.getLayoutParams().width = (int) (((MyApplication) getApplicationContext())
						.getScreenHeight() / 4.8);
			}

			// 默认图片
			viewHolder.icon.setDefaultImageResId(R.drawable.course_default_icon);
			viewHolder.icon
					.setErrorImageResId(R.drawable.course_default_icon);
			// The course picture name is appended to the image base URL; the default icon is shown
			// while loading and on error.
			viewHolder.icon.setImageUrl(ConstantUtil.IMAGE_BASE_URL
					+ courseDownload.getCoursePicName(), mImageLoader);
			viewHolder.courseName.setText(courseDownload.getCourseName());
			viewHolder.resNum.setText(courseDownload.getResNum() + "");
			viewHolder.resSize.setText(courseDownload.getTotalSize() + "M");
			// Choose icons appear only in delete mode and reflect whether the course id is in
			// delCourseList.
			if (deleteMode) {
				viewHolder.choose.setVisibility(View.VISIBLE);
				if (isContainList(courseDownload.getCourseId())) {
					viewHolder.choose.setImageDrawable(getResources()
							.getDrawable(R.drawable.del_choose));
				} else {
					viewHolder.choose.setImageDrawable(getResources()
							.getDrawable(R.drawable.del_unchoose));
				}
			} else {
				viewHolder.choose.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			NetworkImageView icon;
			TextView courseName; // 课程名称
			TextView resNum; // 资源个数
			TextView resSize; // 资源大小
			ImageView choose;// 资源选择与否
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CourseDownload courseDownload = courseList.get(position);
		String courseId = courseDownload.getCourseId();
		// In delete mode a click toggles the course id in the selection; otherwise it opens the
		// course's detail screen.
		if (deleteMode) {
			if (!isContainList(courseId)) {
				delCourseList.add(courseId);
			} else {
				// remove(Object) takes out the first equal id string, which is the only one since
				// ids are added only when absent.
				delCourseList.remove(courseId);
			}
			refreshDelBtn();
			cAdapter.notifyDataSetChanged();
		} else {

			Intent intent = new Intent(this, MicroCourseDetailActivity.class);
			intent.putExtra("courseId", courseId);
			intent.putExtra("courseName", courseDownload.getCourseName());
			startActivity(intent);
		}

	}

	/**
	 * Number shown in the delete button label, computed in refreshDelBtn.
	 */
	private int num;

	/**
	 * 刷新删除按钮显示状态
	 */
	public void refreshDelBtn() {
		// Grey plain label when nothing is selected; otherwise a red label with the selected count
		// in brackets.
		if (delCourseList.size() <= 0 && !isChooseDownloading) {
			mDel.setTextColor(getResources().getColor(R.color.shallow_deepgray));
			mDel.setText(getString(R.string.delete));
		} else {
			int selectedCount = delCourseList.size();
			if (isChooseDownloading) {
				selectedCount += 1;
			}
			// When more than one item counts and the in-progress row is hidden, one is taken off:
			// two courses plus the in-progress flag with the row hidden give 3, shown as 2.
			if (selectedCount > 1 && mLayout.getVisibility() == View.GONE) {
				num = selectedCount - 1;
			}else{
				num=selectedCount;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.delete)).append("(").append(num)
					.append(")");
			mDel.setTextColor(Color.RED);
			mDel.setText(sb.toString());
		}
	}

	/**
	 * 销毁定时器
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer so it does not keep posting refreshes after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 全选方法
	 */
	public void chooseAll() {
		// The in-progress row is marked selected only if some download is pending.
		if (currentRescourse > 0) {
			isChooseDownloading = true;
		} else {
			isChooseDownloading = false;
		}

		mChooseBtn.setImageDrawable(getResources().getDrawable(
				R.drawable.del_choose));
		delCourseList.clear();
		for (CourseDownload courseDownload : courseList) {
			delCourseList.add(courseDownload.getCourseId());
		}
		cAdapter.notifyDataSetChanged();
	}

	/**
	 * 解全选方法
	 */
	public void unchooseAll() {
		isChooseDownloading = false;
		mChooseBtn.setImageDrawable(getResources().getDrawable(
				R.drawable.del_unchoose));
		delCourseList.clear();
		cAdapter.notifyDataSetChanged();
	}

	/**
	 * 删除方法
	 */
	public void delAll() {
		// Matching records are collected first and removed afterwards, because removing from the
		// manager while looping over it by index would shift the following entries and skip some.
		ArrayList<DownloadInfo> tempDInfo = new ArrayList<DownloadInfo>();
		ArrayList<ResourceDownload> tempRInfo = new ArrayList<ResourceDownload>();
		ArrayList<CourseDownload> tempCInfo = new ArrayList<CourseDownload>();
		for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
			DownloadInfo dInfo = downloadManager.getDownloadInfo(i);
			ResourceDownload res = downloadManager.getResourceInfo(i);
			// A record is removed if its course is selected, or if it has not succeeded and the
			// in-progress row is selected.
			if ((downloadManager.getDownloadInfo(i).getState() != HttpHandler.State.SUCCESS && isChooseDownloading)
					|| isContainList(res.getCourseId())) {
				tempDInfo.add(dInfo);
				tempRInfo.add(res);
			}
		}
		for (int i = 0; i < tempDInfo.size(); i++) {
			DownloadInfo dInfo = tempDInfo.get(i);
			ResourceDownload res = tempRInfo.get(i);
			// A DbException on one record is printed and the loop goes on with the next one.
			try {
				downloadManager.removeDownload(dInfo);
				downloadManager.removeResource(res);
				// 删除文件
				new File(getExternalFilesDir(null), res.getResName()).delete();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		// Drops the selected courses from the on-screen list, since refreshCourse only adds and
		// never removes.
		for (CourseDownload cd : courseList) {
			for (String courseId : delCourseList) {
				if (cd.getCourseId().equals(courseId)) {
					tempCInfo.add(cd);
				}
			}
		}
		courseList.removeAll(tempCInfo);
		cAdapter.notifyDataSetChanged();
		currentRescourse = 0;
		countDownloading(); // 计算正在下载的资源
		if (currentRescourse > 0) {
			mLayout.setVisibility(View.VISIBLE);
		} else {
			mLayout.setVisibility(View.GONE);
			isChooseDownloading = false;// 正在下载全选标志
		}
		// Selection is cleared before showNoContent so the delete button label returns to its
		// plain state.
		delCourseList.clear();
		showNoContent();
		initDelView();
	}

	/**
	 * 删除完毕
	 */
	public void initDelView() {
		// Leaves delete mode and restores the normal top button and storage bar after a deletion.
		deleteMode = false;
		switchTopButton();
	}
}
