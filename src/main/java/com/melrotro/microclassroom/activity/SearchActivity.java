/*
 * Runs a keyword search over courses and resources and shows the mixed results in one paged list
 * with a loading footer. Pressing the search key clears the shared list and calls loadMoreData,
 * whose response goes through parseData into mList, which CourseAdapter draws; scrolling onto the
 * footer raises the offset and fetches the next page. Tapping a row opens a course screen or opens
 * a resource by its file extension. A resource's more button opens the popup built in show,
 * directly for teachers and after refreshRescource reloads the resource for everyone else.
 * Downloads pass through alertDialog's network checks into downloadRes, and isContains and
 * isResourceExists keep a file from being queued twice.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.customview.PDFActivity;
import com.melrotro.microclassroom.service.DownloadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DownloadManager;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索数据的Activity
 */
public class SearchActivity extends BaseActivity implements OnScrollListener {
	/**
	 * Holds the most recently opened more-actions popup; the popup's own click and key listeners
	 * read this field to dismiss it.
	 */
	private PopupWindow mPopWindow;
	private ImageLoader mImageLoader;
	private LayoutInflater mInflater;
	/**
	 * Item offset sent to the server, not a page number: it goes 0, 10, 20 because
	 * onScrollStateChanged adds pageSize each time.
	 */
	private int pageIndex = 0;
	private int pageSize = 10;
	/**
	 * Adapter position of the last visible row, footer included, written by onScroll and compared
	 * in onScrollStateChanged.
	 */
	private int lastItem;
	private TextView tv_load_more;
	private EditText mEtSearch;
	private CourseAdapter mAdapter;
	private ProgressBar pb_load_progress;
	/**
	 * Holds both Course and ResourceDownload entries; the adapter, the item click listener and
	 * parseData all read or append to this same list.
	 */
	private List<Parcelable> mList = new ArrayList<Parcelable>();
	private View moreView;
	private ListView mListView;
	private ImageView mIvNoRecord;
	private TextView mTvCancle;
	private SharedPreferences isWifiShared;
	private DownloadManager downloadManager;
	/**
	 * 0 when no resource refresh is in flight, 1 while refreshRescource waits, so repeated taps on
	 * the more button send only one request.
	 */
	private int refreshPending = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
		initData();
		LogUtil.i("whw", "SearchActivity onCreate");

	}

	@Override
	public void initView() {
		downloadManager = DownloadService.getDownloadManager(this);
		mEtSearch = (EditText) findViewById(R.id.search_content);
		mEtSearch
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// Only the keyboard's search action is handled; returning false for other
						// actions leaves them to the default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							if (TextUtils.isEmpty(v.getText())) {
								ToastUtil.show(SearchActivity.this,
										R.string.search_not_null,
										Toast.LENGTH_SHORT);
							} else {
								// The keyboard is hidden before the request so the results list is
								// not covered while it loads.
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
								
								// A new search starts from offset 0 with an empty list; notifying
								// now removes the previous rows before any response arrives.
								mList.clear();
								pageIndex = 0;
								mAdapter.notifyDataSetChanged();
								// parseData hides the list when a first page comes back empty, so
								// it is shown again for each new search.
								mListView.setVisibility(View.VISIBLE);
								loadMoreData(v.getText().toString());
							}

							return true;
						}

						return false;
					}
				});
		mTvCancle = (TextView) findViewById(R.id.tv_cancle);
		mTvCancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtil.i("whw", "finish");
				finish();
			}
		});
		LogUtil.i("whw","SearchActivity initView"+mTvCancle);
		mIvNoRecord = (ImageView) findViewById(R.id.iv_no_search_records);

		mListView = (ListView) findViewById(R.id.lv_search_courses);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions equal to mList.size() belong to the footer row, so clicks on it are
				// ignored here.
				if (position < mList.size()) {
					if (mList.get(position) instanceof Course) {// 说明是课程
						Intent intent = new Intent(SearchActivity.this,
								MicroCourseTwoActivity.class);
						intent.putExtra("course", (Course) mList.get(position));
						startActivity(intent);
					} else {// 说明是资源
						// Resource rows are dispatched by isShow first, then by the ending of the
						// file name; extensions not listed below do nothing on tap.
						ResourceDownload resource = (ResourceDownload) mList
								.get(position);
						// isShow; // 1 ： 后台设置可以查看，
						// 0：表示不可以， -1 中间的 ：无资源查看的权限

						if (resource.getIsShow() == 0) { // 显示未发布标识
							ToastUtil.show(SearchActivity.this,
									R.string.no_release_toast);

						} else if (resource.getIsShow() == -1) { // 显示没有权限标识
							ToastUtil.show(SearchActivity.this,
									R.string.no_power_rescourse);

						} else if (resource.getResName().endsWith(".flv")) { // 视频
							// Video resources are handed over without checking for a local copy.
							Intent intent = new Intent(SearchActivity.this,
									VideoViewBuffer.class);
							intent.putExtra("resource", resource);
							startActivity(intent);
						} else if (resource.getResName().endsWith(".pdf")) { // PDF
							// An in-progress download only adds a waiting toast; the local file
							// check below still runs.
							if (isContains(resource)) {
								ToastUtil
										.show(application,
												getString(R.string.downloading_waitting));
							}
							String path = getExternalFilesDir(null)
									.getAbsolutePath() + File.separator + resource.getResName();
							File file = new File(path);
							if (file.exists()) {
								startPDFActivity(path, resource.getName());
							} else {
								ToastUtil.show(application,
										getString(R.string.please_download));
							}
						} else if (resource.getResName().endsWith(".swf")
								|| resource.getResName().endsWith(".unity3d")) {// flash
																				// unity3d
							ToastUtil.show(SearchActivity.this,
									getString(R.string.not_open_swf));
						} else if (resource.getResName().endsWith(".png") // 图片
								|| resource.getResName().endsWith(".bmp")
								|| resource.getResName().endsWith(".gif")
								|| resource.getResName().endsWith(".jpg")) {

							// Images open only when no download of the same resource is in
							// progress and the file is already in the app's external files
							// directory.
							if (isContains(resource)) {
								ToastUtil
										.show(application,
												getString(R.string.downloading_waitting));
							} else {
								String path = getExternalFilesDir(null)
										.getAbsolutePath() + File.separator + resource.getResName();
								File file = new File(path);
								if (file.exists()) {
									// The viewer takes arrays, so the single local path and its
									// local flag are wrapped in one-element arrays and shown from
									// index 0.
									boolean[] isLocal = new boolean[1];
									isLocal[0] = true;
									final String[] fileNames = new String[1];
									fileNames[0] = getExternalFilesDir(null)
											.getAbsolutePath() + File.separator + resource
											.getResName();
									Intent intent = new Intent();
									intent.putExtra("imagesName", fileNames);
									intent.putExtra("isLocal", isLocal);
									intent.putExtra("index", 0);
									intent.setClass(SearchActivity.this,
											ShowImageActivity.class);
									startActivity(intent);
								} else {
									ToastUtil
											.show(application,
													getString(R.string.please_download));
								}

							}

						}
					}
				}
			}
		});
		// Scroll callbacks drive paging: onScroll records the last visible position and
		// onScrollStateChanged loads more when it reaches the footer.
		mListView.setOnScrollListener(this);// 增加滑动监听
		moreView = mInflater.inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView
				.findViewById(R.id.pb_load_progress);
		// The footer sits at adapter position mList.size(), which is what the load-more check in
		// onScrollStateChanged compares against.
		mListView.addFooterView(moreView);
		mListView.setFooterDividersEnabled(false);

	}

	@Override
	public void initData() {
		mListView.setAdapter(new CourseAdapter());
		// mAdapter is the instance that parseData and the search handler notify, so it is the one
		// that must stay attached to the list.
		mAdapter = new CourseAdapter();
		mListView.setAdapter(mAdapter);
		mImageLoader = application.getImageLoader();// 图片加载工具
	}

	/**
	 * Opens the PDF viewer with the local path as data Uri and the display name as an extra.
	 */
	private void startPDFActivity(String path, String resName) {
		Uri uri = Uri.parse(path);
		Intent intent = new Intent(SearchActivity.this, PDFActivity.class);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.putExtra("resName", resName);
		startActivity(intent);
	}

	/**
	 * 刷新课程详情资源的请求／response
	 * 
	 * @param view
	 * @param resId
	 * @param row 搜索结果中的该资源，其课程信息交给刷新后的资源
	 */
	private void refreshRescource(final View view, final int resId,
			final ResourceDownload row) {
		// 刷新资源请求网络
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getJSONResourceById");
		params.put("resourceId", resId + "");
		// The response is a single resource object; its fields are copied into a new
		// ResourceDownload below.
		NetService.getInstance().request(this,
				"ServiceHandler/ResourceHandler.ashx", params,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil.i("whw", "ResourceHandler response ="
								+ response.toString());
						// A response whose text is empty or equals error is dropped without
						// showing the popup.
						if (!TextUtils.isEmpty(response.toString())
								&& !"error".equalsIgnoreCase(response
										.toString())) {
							ResourceDownload resource = new ResourceDownload();
							// A parse failure only logs, so fields after the failing key keep
							// their defaults and the popup is still shown.
							try {
								resource.setResId(Integer.parseInt(response
										.getString("Id")));
								resource.setName(response.getString("Name"));
								resource.setCreateTime(response
										.getString("CreateTime"));
								resource.setPicName(response
										.getString("PicName"));
								resource.setResName(response
										.getString("ResName"));
								resource.setStatus(response.getInt("Status"));
								resource.setIsShow(response.getInt("IsShow"));
								resource.setResSize(response
										.getString("ResSize"));
								resource.setResType(response
										.getInt("ResSuffix"));

							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The course details come from the search row passed in as row, since
							// only the resource fields are read from the response.
							resource.setCourseId(row.getCourseId());
							resource.setCourseName(row.getCourseName());
							resource.setCoursePic(row.getCoursePic());
							resource.setTeacherName(row.getTeacherName());
							// 显示
							show(view, resource);
							// Clearing the flag after the popup is shown lets the next tap on a
							// more button send a new refresh.
							refreshPending = 0;
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "ResourceHandler getMessage ="
								+ error.getMessage());
						// A failed request also clears the flag so later taps are not blocked.
						refreshPending = 0;
					}
				});
	}

	/**
	 * Builds a transparent oval used as the popup background, so only the inflated layout is
	 * visible.
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}

	/**
	 * Draws mList with two row layouts: a course card for Course entries and a resource row for
	 * everything else.
	 */
	private class CourseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position rather than the element; the click listener reads mList
			// directly instead of calling this.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Appends to the shared list without notifying; the caller must call notifyDataSetChanged
		 * afterwards, as parseData does.
		 */
		public void add(List<Parcelable> list) {
			mList.addAll(list);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			// Each call inflates a fresh view for the row's type, so a recycled view of the other
			// layout is never reused.
			if (mList.get(position) instanceof Course) {// 课程
				ViewHolder viewHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.lv_item_index, null);
				viewHolder.netImageView = (NetworkImageView) view
						.findViewById(R.id.course_icon);
				viewHolder.name = (TextView) view.findViewById(R.id.course_name);
				viewHolder.teachName = (TextView) view
						.findViewById(R.id.teach_name);
				viewHolder.clickCount = (TextView) view
						.findViewById(R.id.click_count);
				viewHolder.resTotal = (TextView) view
						.findViewById(R.id.res_total);
				view.setTag(viewHolder);

				Course course = (Course) mList.get(position);
				// 装载图片
				viewHolder.netImageView
						.setDefaultImageResId(R.drawable.course_default_icon);
				viewHolder.netImageView
						.setErrorImageResId(R.drawable.course_default_icon);
				// The icon URL is the server image base plus the course's icon file name; the
				// default icon shows while loading and on failure.
				viewHolder.netImageView.setImageUrl(ConstantUtil.IMAGE_BASE_URL
						+ course.getIconName(), mImageLoader);
				viewHolder.name.setText(course.getName());
				viewHolder.teachName.setText(course.getTeachName());
				viewHolder.clickCount.setText(course.getClickCount());
				viewHolder.resTotal.setText(course.getResTotal());
			} else {// 资源

				ViewHolder_child viewHolder = new ViewHolder_child();
				view = mInflater.inflate(R.layout.lv_item_dir_one_resource,
						null);
				viewHolder.resName = (TextView) view
						.findViewById(R.id.tv_res_name);
				viewHolder.resType = (TextView) view
						.findViewById(R.id.iv_res_type);
				viewHolder.img = (ImageView) view.findViewById(R.id.iv_index_img);
				viewHolder.more = (ImageView) view.findViewById(R.id.iv_more);

				view.setTag(viewHolder);

				final ResourceDownload resource = (ResourceDownload) mList
						.get(position);

				viewHolder.resName.setText(resource.getName());

				// Each known type code picks an icon and shows the size next to it; any other code
				// leaves the type label without icon or size.
				switch (resource.getResType()) {// resType 代表资源的类型 0 表示视频 ,1 表示pdf，2表示word，3表示ppt，4表示Flash，5表示U3D ,6表示excel,7表示图片其他表示未知
				case 0:
					setTextParams(viewHolder.resType, R.drawable.icon_video,
							resource);
					break;
				case 1:
					setTextParams(viewHolder.resType, R.drawable.icon_pdf,
							resource);
					break;
				case 2:
					setTextParams(viewHolder.resType, R.drawable.icon_word,
							resource);
					break;
				case 3:
					setTextParams(viewHolder.resType, R.drawable.icon_ppt,
							resource);
					break;
				case 4:
					setTextParams(viewHolder.resType, R.drawable.icon_fla,
							resource);
					break;
				case 5:
					setTextParams(viewHolder.resType, R.drawable.icon_unity,
							resource);
					break;
				case 6:
					setTextParams(viewHolder.resType, R.drawable.excel,
							resource);
					break;
				case 7:
					setTextParams(viewHolder.resType, R.drawable.icon_img,
							resource);
					break;
				default:// 显示默认
					break;
				}

				viewHolder.resName.setTextColor(getResources().getColor(
						R.color.shallow_deepgray));

				// isShow; // 1 ： 后台设置可以查看，
				// 0：表示不可以， -1 中间的 ：无资源查看的权限

				if (resource.getIsShow() != 1) { // 显示未发布标识
					viewHolder.more.setImageDrawable(getResources().getDrawable(
							R.drawable.more_disable));
					viewHolder.more.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (resource.getIsShow() == 0) { // 显示未发布标识
								ToastUtil.show(SearchActivity.this,
										R.string.no_release_toast);

							} else if (resource.getIsShow() == -1) { // 显示没有权限标识
								ToastUtil.show(SearchActivity.this,
										R.string.no_power_rescourse);
							}
						}
					});

				} else {
					viewHolder.more.setImageDrawable(getResources().getDrawable(
							R.drawable.more));
					viewHolder.more.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// 这里需要判断是否是老师
							if (resource.getIsShow() == 1) {
								// Teachers see the popup with the row's current data; everyone
								// else first reloads the resource from the server.
								if ("老师".equals(application.getCurrentUser()
										.getIdentity())) {
									show(view, resource);
								} else {
									// refreshPending blocks a second refresh request while one is pending.
									// It is set back to 0 after a parsed response is shown and in
									// the error listener.
									if(refreshPending == 0){
										refreshPending = 1;
										refreshRescource(view,
												resource.getResId(),
												resource);  //只要这个条目可以查看就可以刷新这个条目
									}
								}
							}
						}
					});
				}
			}
			return view;
		}

		/**
		 * Holds the views of a course row.
		 */
		private class ViewHolder {
			NetworkImageView netImageView;
			TextView name;
			TextView teachName, resTotal, clickCount;
		}

		/**
		 * Holds the views of a resource row.
		 */
		private class ViewHolder_child {
			TextView resName, resType;
			ImageView more,img;
		}
	}

	/**
	 * True when a file named after the resource's file name exists in the app's external files
	 * directory.
	 */
	private boolean isResourceExists(ResourceDownload resource) {
		String path = getExternalFilesDir(null).getAbsolutePath()
				+ File.separator + resource.getResName(); // 获取文件路径
		File file = new File(path);
		if (file.exists()) {
			return true;
		}
		return false;

	}

	/**
	 * Scans the download manager's entries by index and returns true only when one with the same
	 * resource id has not reached SUCCESS; a finished or absent download gives false.
	 */
	public boolean isContains(ResourceDownload resource) {
		boolean isDownloading = false;
		for (int i = 0; i < downloadManager.getResourceList().size(); i++) {
			if (downloadManager.getResourceInfo(i).getResId() == resource
					.getResId()) {
				if (downloadManager.getDownloadInfo(i).getState() != HttpHandler.State.SUCCESS) {
					isDownloading = true;
					break;

				}
			}
		}
		return isDownloading;
	}

	/**
	 * Builds the more-actions popup for one resource: exercise, download and comment buttons,
	 * placed at the anchor's screen position.
	 */
	private void show(View anchor, final ResourceDownload resource) {// 显示更多
		View view = mInflater.inflate(R.layout.dialog_more, null);
		mPopWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mPopWindow.setBackgroundDrawable(getDrawable());
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setFocusable(true);

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		ImageView tv_comment = (ImageView) view.findViewById(R.id.tv_comment);
		ImageView tv_download = (ImageView) view
				.findViewById(R.id.tv_download);
		ImageView tv_exercise = (ImageView) view
				.findViewById(R.id.tv_exercise);

		// Status 0 hides the exercise button; 1 shows the exercise icon to students and the
		// solution icon to teachers; 2 shows the solution icon to everyone; other identities or
		// codes leave the layout's default.
		switch (resource.getStatus()) {
		case 0:// 没有习题
			tv_exercise.setVisibility(View.GONE);
			break;
		case 1:// 学生有习题，老师无习题
			if ("学生".equals(application.getCurrentUser().getIdentity())) {
				tv_exercise.setVisibility(View.VISIBLE);
				tv_exercise.setImageDrawable(getResources().getDrawable(
						R.drawable.exercise));
			} else if ("老师".equals(application.getCurrentUser().getIdentity())) {
				tv_exercise.setVisibility(View.VISIBLE);
				tv_exercise.setImageDrawable(getResources().getDrawable(
						R.drawable.solution));
			}
			break;
		case 2:// 学生有习题，老师有答案
			tv_exercise.setVisibility(View.VISIBLE);
			tv_exercise.setImageDrawable(getResources().getDrawable(
					R.drawable.solution));
			break;
		default:
			break;
		}

		// Flash and unity3d resources get no download button.
		if (resource.getResName().endsWith(".swf")
				|| resource.getResName().endsWith(".unity3d")) { // 不允许swf
			tv_download.setVisibility(View.GONE);
		} else {
			tv_download.setVisibility(View.VISIBLE);
		}
		// Measuring with unspecified specs gives the popup a width before it is shown, needed to
		// place it left of the anchor: an anchor at x 600 with a 240 wide popup puts the popup at
		// x 360.
		view.measure(0, 0);
		mPopWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
				location[0] - view.getMeasuredWidth(), location[1]);

		// When the file is already present the button only shows the finished icon and gets no
		// click listener.
		if (!isResourceExists(resource)) {// 文件不存在时才响应下载，存在则显示下载完成
			tv_download.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mPopWindow.dismiss();
					// Both checks are repeated at click time because a download may have finished
					// or started since the popup opened.
					if (!isResourceExists(resource) && !isContains(resource)) {
						alertDialog(resource);
					} else {
						ToastUtil.show(application,
								getString(R.string.downloaded));
					}
				}

			});
		} else {
			tv_download.setImageResource(R.drawable.download_finish);
		}
		// 评论
		tv_comment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mPopWindow.dismiss();// 关闭弹出框
				Intent intent = new Intent(SearchActivity.this,
						QuestionAnswerActivity.class);
				intent.putExtra("resource", resource);
				startActivity(intent);
			}
		});

		// 习题
		tv_exercise.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LogUtil.i("whw",
						"status=" + resource.getStatus() + "   res.getId()="
								+ resource.getResId());
				// 将弹出框关闭
				mPopWindow.dismiss();
				Intent intent = new Intent(SearchActivity.this,
						ExaminingActivity.class);
				Bundle b = new Bundle();
				// Status 1 gives students the paper only and teachers the paper plus answers;
				// status 2 gives everyone the answer mode, matching the icons chosen above.
				if (resource.getStatus() == 1) {
					if ("学生".equals(application.getCurrentUser().getIdentity())) { // 学生有习题，老师无习题
						b.putBoolean("isSearchAnswer", false);
						b.putString("methdoNameExam", "getpaperbyresid");
					} else if ("老师".equals(application.getCurrentUser()
							.getIdentity())) {
						b.putBoolean("isSearchAnswer", true);
						b.putString("methdoNameExam", "getpaperbyresid");
						b.putString("methdoNameAnswer", "getAnswerBypaperUser");
						b.putInt("examId", 0);
					}

				} else if (resource.getStatus() == 2) {// 老师有答案，学生有习题
					b.putBoolean("isSearchAnswer", true);
					b.putString("methdoNameExam", "getpaperbyresid");
					b.putString("methdoNameAnswer", "getAnswerBypaperUser");
					b.putInt("examId", 0);
				}

				// These three extras are sent for every status: practice mode and the resource id
				// as the lookup key and value.
				b.putBoolean("isPractice", true); // 练习
				b.putString("name", "resId");
				b.putInt("value", resource.getResId());
				intent.putExtra("bundle", b);
				startActivity(intent);
			}
		});

		// Back dismisses the popup and consumes the key so the activity is not finished as well.
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)) {
					mPopWindow.dismiss();
					return true;

				}
				return false;
			}
		});
	}

	/**
	 * 设置textView的属性
	 * 
	 * @param textview
	 * @param id
	 *            int 类型 type
	 * @param resource
	 */
	private void setTextParams(TextView textview, int id,
			ResourceDownload resource) {
		// Compound drawables are not drawn without bounds, so the icon is sized to its minimum
		// width and height first.
		Drawable drawable = getResources().getDrawable(id);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		textview.setCompoundDrawables(drawable, null, null, null);
		// A tab separates the size text from the icon.
		textview.setText("\t" + resource.getResSize());
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible 3 and 8 visible rows give lastItem 10, which with 10 data items
		// is the footer's position.
		lastItem = firstVisibleItem + visibleItemCount - 1;
		LogUtil.i("whw", "firstVisibleItem:" + firstVisibleItem
				+ "visibleItemCount:" + visibleItemCount + " lastItem:"
				+ lastItem);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Loads the next page only when scrolling stops with the footer as the last visible row;
		// lastItem equals getCount exactly when the footer is last.
		if (lastItem == mAdapter.getCount()
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			LogUtil.i("whw", "load more");

			pageIndex += pageSize;
			loadMoreData(mEtSearch.getText().toString());
		}
	}

	private void parseData(JSONObject response) {
		LogUtil.i("whw", "response=" + response.toString());
		// This local list shadows the field; it collects only this page's entries, which are
		// appended to the field through mAdapter.add.
		List<Parcelable> mList = new ArrayList<Parcelable>();

		// Courses are read first and resources after, so on each page course rows come before
		// resource rows.
		try {//返回数据 二位json
			JSONArray array = response.getJSONObject("courseData")
					.getJSONArray("DataList");
			int dataLength = array.length();
			for (int i = 0; i < dataLength; i++) {
				Course course = new Course();
				JSONObject obj = array.getJSONObject(i);
				course.setId(obj.getString("Id"));
				course.setName(obj.getString("Name"));
				course.setContent(obj.getString("Content"));
				course.setIconName(obj.getString("PicName"));
				course.setResTotal(obj.getString("Total"));
				course.setClickCount(obj.getString("ClickCount"));
				course.setTeachName(obj.getString("TeachName"));
				course.setTeachDetail(obj.getString("TeachDetail"));
				course.setStar((float) obj.getDouble("Star"));
				course.setAttention(obj.getInt("AttentionStatus"));
				course.setResMenuStatus(obj.getInt("ResMenuStatus"));
				mList.add(course);
			}

			JSONArray arrayr = response.getJSONObject("resourceData")
					.getJSONArray("DataList");
			int dataLengthr = arrayr.length();
			for (int i = 0; i < dataLengthr; i++) {
				ResourceDownload resource = new ResourceDownload();
				JSONObject obj = arrayr.getJSONObject(i);
				
				resource.setCourseId(obj.getInt("CourseId")+"");
				resource.setCourseName(obj.getString("CourseName"));
				resource.setCoursePic(obj.getString("CoursePic"));
				resource.setTeacherName(obj.getString("TeacherName"));
				resource.setResId(Integer.parseInt(obj.getString("Id")));
				resource.setName(obj.getString("Name"));
				resource.setCreateTime(obj.getString("CreateTime"));
				resource.setPicName(obj.getString("PicName"));
				resource.setResName(obj.getString("ResName"));
				resource.setStatus(obj.getInt("Status"));
				resource.setIsShow(obj.getInt("IsShow"));
				resource.setResSize(obj.getString("ResSize"));
				resource.setResType(obj.getInt("ResSuffix"));
				mList.add(resource);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (mList.size() > 0) {
			mAdapter.add(mList);
			mAdapter.notifyDataSetChanged();
			tv_load_more.setText(R.string.load_more_data);
			pb_load_progress.setVisibility(View.GONE);
			mIvNoRecord.setVisibility(View.GONE);
		} else {
			// An empty first page shows the no-record image and hides the list; an empty later
			// page only changes the footer text to no more data.
			if (pageIndex == 0) {// 没有此类型的课程
				mIvNoRecord.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				tv_load_more.setVisibility(View.GONE);
				pb_load_progress.setVisibility(View.GONE);
				return;
			} else {
				tv_load_more.setText(R.string.no_more_data);
				pb_load_progress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Alert Dialog for downloading
	 */
	public void alertDialog(final ResourceDownload resource) {
		// No active network blocks the download with a toast; off Wi-Fi, the isWifiRemind
		// preference, true by default, decides between a confirm dialog and a refusal.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		isWifiShared = getSharedPreferences(ConstantUtil.FILE_NAME_SHARE,
				MODE_PRIVATE);
		boolean isWifiPlay = isWifiShared.getBoolean("isWifiRemind", true);
		if (null == cm.getActiveNetworkInfo()) {
			ToastUtil.show(this, R.string.not_net_not_download,
					Toast.LENGTH_SHORT);
		} else {
			// With the reminder on, only the dialog's OK button starts the download.
			if (!NetService.isWifiEnabled(this) && isWifiPlay) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(
								getString(R.string.not_wifi_download_toast_message))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										downloadRes(resource);
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).create();
				dialog.show();
			} else if (!NetService.isWifiEnabled(this) && !isWifiPlay) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(
								getString(R.string.not_wifi_not_download_toast_message))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).create();
				dialog.show();
			} else {
				// On Wi-Fi the download starts at once.
				downloadRes(resource);
			}
		}
	}

	/**
	 * Queues the resource file with the download manager, saving it under its file name in the
	 * external files directory.
	 */
	public void downloadRes(ResourceDownload resource) {
		ToastUtil
				.show(application, getString(R.string.download_start));
		String path = getExternalFilesDir(null).getAbsolutePath()
				+ File.separator + resource.getResName(); // 获取文件路径
		File file = new File(path);// 如果文件已经存在 删除。
		// A file name that resolves outside the files directory, such as one starting with ../, is
		// refused with a toast and nothing is queued.
		if (!isInsideFilesDir(file)) {
			ToastUtil.show(application,
					getString(R.string.load_resource_toast));
			return;
		}
		// An existing file at the target path is removed before the download is added, so the new
		// download writes a fresh file.
		if (file.exists()) {
			file.delete();
		}
		try {
			downloadManager
					.addNewDownload(resource, ConstantUtil.VIDEO_BASE_URL
							+ resource.getResName(), "", path, true, false,
							null);
		} catch (DbException e) {
			e.printStackTrace();
			ToastUtil.show(application,
					getString(R.string.load_resource_toast));
		}

	}

	/**
	 * Compares canonical paths so dot segments and links are resolved first; the trailing
	 * separator keeps a sibling such as files2 from matching files. Any IOException counts as
	 * outside.
	 */
	private boolean isInsideFilesDir(File file) {
		try {
			String base = getExternalFilesDir(null).getCanonicalPath()
					+ File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Shows the loading footer and requests the page at pageIndex with pageSize items; a success
	 * goes to parseData, a failure is only logged and leaves the footer as set here.
	 */
	private void loadMoreData(String search) {
		mIvNoRecord.setVisibility(View.GONE);
		tv_load_more.setText(R.string.loading_data);
		tv_load_more.setVisibility(View.VISIBLE);
		pb_load_progress.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "searchCourse");
		params.put("pageIndex", pageIndex + "");
		params.put("pageSize", pageSize + "");
		params.put("search", search);
		LogUtil.i("whw", "initData ->whw ");
		NetService.getInstance().request(this,
				"ServiceHandler/CourseHandler.ashx", params,
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						parseData(response);

					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "NormalPostRequest1 getMessage ="
								+ error.getMessage());
					}
				});

	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the requests this activity started, so their callbacks do not update views after
		// the activity stops.
		NetService.getInstance().cancleRequest(this);
	}
}
