/*
 * Shows the resources of one course, received as the "course" intent extra, lets the user pick
 * rows and hands the picks to the shared DownloadManager. The course's resource-menu status picks
 * one of two layouts: 1 shows a flat list whose groups are resources with no children, 2 groups
 * resources under their ParentName and keeps every group expanded. onResume clears the rows and
 * the selection and loads page 0; scrolling to the footer loads further pages, which parseData or
 * parseDirData append to mListData or mDir. Each row is a map holding the ResourceDownload and an
 * isCheck state (-1 not downloadable, 0 free, 1 chosen, 2 already in the download manager). The
 * click handlers, the select-all button and both adapters read and write that state, while addRes
 * holds the chosen resources until the download button sends them out.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lidroid.xutils.exception.DbException;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.bean.ResourceDownload;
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
 * Acts as its own click and scroll listener: onClick serves the four buttons, and onScroll with
 * onScrollStateChanged drives paging.
 */
public class DownLoadListActivity extends BaseActivity implements View.OnClickListener ,AbsListView.OnScrollListener {

	private ImageView mIvBack;
	private RelativeLayout mToMyDownload;
	private ExpandableListView mListView;
	private Button mChoose, mDownload;
	private LayoutInflater mInflater;
	private ExlistAdapter dirAdapter;
	private ExlistDirAdapter dirOneAdapter;
	/**
	 * Shared manager from DownloadService; isContains reads its resource list to mark rows as
	 * already downloaded, and download adds new tasks to it.
	 */
	private DownloadManager downloadManager;
	private Course course;
	/**
	 * Copy of the course's resource-menu status: 1 selects the flat layout, 2 the directory
	 * layout; any other value sets no adapter and leaves both parsers unused.
	 */
	private int isTwoDir;
	/**
	 * Resources chosen for download, in click order; filled by row clicks and select-all, cleared
	 * on resume, before each select-all toggle and after a download run.
	 */
	private List<ResourceDownload> addRes = new ArrayList<ResourceDownload>();
	/**
	 * Rows of the flat layout, one map per resource with keys "resource" and "isCheck"; a position
	 * here equals the group position in the list.
	 */
	private List<HashMap<String, Object>> mListData = new ArrayList<HashMap<String, Object>>();
	/**
	 * Groups of the directory layout: each map holds "dirName" and, under "resource", an ArrayList
	 * of row maps shaped like those in mListData.
	 */
	private List<HashMap<String, Object>> mDir = new ArrayList<HashMap<String, Object>>(); //某个目录下或者最终分类下的课程
	/**
	 * Distinct ParentName values seen so far, in first-seen order; kept across pages so
	 * parseDirData can append to existing groups, and cleared only in onResume.
	 */
	private ArrayList<String> dirNames = new ArrayList<String>();
	private boolean offersSelectAll = true;
	private int pageSize = 20;
	/**
	 * Sent to the server as it stands but moved in steps of pageSize, so successive requests carry
	 * 0, 20, 40 and so on.
	 */
	private int pageIndex = 0 ;
	/**
	 * Adapter position of the last visible row, the footer included, as last reported by onScroll.
	 */
	private int lastItem;
	/**
	 * Footer row after all data; its text and progress bar show loading, more available or no more
	 * data, and reaching it triggers the next page.
	 */
	private View moreView;
	private TextView tv_load_more;
	private ProgressBar pb_load_progress;


	private SharedPreferences isWifiShared;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_list);
		// Set before onResume loads data, since both parsers call isContains, which reads this
		// manager.
		downloadManager = DownloadService.getDownloadManager(getApplicationContext());
		mInflater = getLayoutInflater();
		// initView reads the course and sets isTwoDir, which initData needs to choose the adapter,
		// so this order matters.
		initView();
		initData();
	}

	@Override
	public void initView() {
		mChoose = (Button) findViewById(R.id.download_all_choose);
		mDownload = (Button) findViewById(R.id.download_all);
		mListView = (ExpandableListView) findViewById(R.id.download_list);
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mToMyDownload = (RelativeLayout) findViewById(R.id.download_relayout);
		moreView = getLayoutInflater().inflate(R.layout.footer_more,null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress=(ProgressBar) moreView.findViewById(R.id.pb_load_progress);

		mChoose.setOnClickListener(this);
		mDownload.setOnClickListener(this);
		mIvBack.setOnClickListener(this);
		mToMyDownload.setOnClickListener(this);
		// The footer follows every row, so its position equals getAdapterCount();
		// onScrollStateChanged relies on that.
		mListView.addFooterView(moreView);
		mListView.setOnScrollListener(this);

		course = getIntent().getParcelableExtra("course");
		isTwoDir = course.getResMenuStatus();
		// Flat layout: a tap on a group toggles its row between 0 and 1 and keeps addRes in step;
		// rows in state -1 or 2 do not change.
		if (isTwoDir == 1) {
			mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

						@Override
						public boolean onGroupClick(ExpandableListView parent,
								View v, int groupPosition, long id) {

							// Positions past the data, such as the footer's, are ignored.
							if (groupPosition < mListData.size()) {
								ResourceDownload res = (ResourceDownload) mListData.get(groupPosition).get("resource");
								int isCheck = (Integer) mListData.get(groupPosition).get("isCheck");

								if (isCheck == 0) { // 没有被下载过
									mListData.get(groupPosition).put("isCheck", 1);
									addRes.add(res);
									dirOneAdapter.notifyDataSetChanged();
								} else if (isCheck == 1) { 	// 从选择列表中删除
									mListData.get(groupPosition).put("isCheck", 0);
									addRes.remove(res);
									dirOneAdapter.notifyDataSetChanged();
								}
							}

							// Returning false keeps the list's default group handling; these
							// groups have no children, so nothing opens.
							return false;
						}
					});
		} else {	// 目录>课程

			// Directory layout: a tap on a child toggles that row between 0 and 1 inside its
			// group's list and adds it to or removes it from addRes.
			mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {	// 子项点击

						@Override
						public boolean onChildClick(ExpandableListView parent,
								View v, int groupPosition, int childPosition,
								long id) {

							List<HashMap<String, Object>> data = (List<HashMap<String, Object>>)
							mDir.get(groupPosition).get("resource");

							ResourceDownload res = (ResourceDownload) data.get(childPosition).get("resource");
							int isCheck = (Integer) data.get(childPosition).get("isCheck");

							if (isCheck == 0) { // 没有被下载过
								data.get(childPosition).put("isCheck", 1);
								addRes.add(res);
								dirAdapter.notifyDataSetChanged();
							} else if (isCheck == 1) { // 从选择列表中删除
								data.get(childPosition).put("isCheck", 0);
								addRes.remove(res);
								dirAdapter.notifyDataSetChanged();
							}

							return false;
						}
					});

			// Consuming every group click stops groups from collapsing, so all children stay
			// visible and the row count used for paging matches getAdapterCount().
			mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() { 	// 主项点击

						@Override
						public boolean onGroupClick(ExpandableListView parent,
								View v, int groupPosition, long id) {
							return true;
						}
					});
		}
	}

	@Override
	public void initData() {
		// Only the adapter for the current layout is created; the other stays null, so code that
		// touches an adapter checks isTwoDir first.
		if (isTwoDir == 2) {
			dirAdapter = new ExlistAdapter();
			mListView.setAdapter(dirAdapter);

		} else if (isTwoDir == 1) {
			dirOneAdapter = new ExlistDirAdapter();
			mListView.setAdapter(dirOneAdapter);
		}
	}

	@Override
	public void onResume() {
		// Runs on first show and on each return, such as from MicroCourseActivity after a
		// download, so the list is rebuilt from page 0 and state 2 reflects the manager's current
		// list.
		if (isTwoDir == 2) {
			mDir.clear();  //空目录数据
			dirNames.clear();
			dirAdapter.notifyDataSetChanged();
		} else if (isTwoDir == 1) {
			mListData.clear();
			dirOneAdapter.notifyDataSetChanged();
		}
		// The rows come back unselected, so the selection and the select-all state start over too.
		addRes.clear();
		offersSelectAll = true;
		mChoose.setText(getString(R.string.all_choose));
		pageIndex=0;
		loadData();
		super.onResume();
	}

	/**
	 * Requests one page of resources; the listener appends it to the current layout's data and
	 * refreshes the adapter. Each call sends the current pageIndex, so callers set it first.
	 */
	private void loadData() {
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getResourceByCourseId");
		params.put("courseId", course.getId() + "");
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		NetService.getInstance().request(this, "ServiceHandler/ResourceHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						LogUtil.i("whw", "ResourceHandler response =" + response.toString());
						// Directory pages are expanded after the refresh so new groups and their
						// children show at once.
						if (isTwoDir == 2) {
							parseDirData(response);
							dirAdapter.notifyDataSetChanged();
							explanAll();
						} else if (isTwoDir == 1) {
							parseData(response);
							dirOneAdapter.notifyDataSetChanged();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw",
								"ResourceHandler getMessage ="
										+ error.getMessage());
						// The failed page is asked for again on the next scroll to the footer,
						// which adds pageSize back before loading.
						pageIndex -= pageSize;
						// Restores the footer so the user can scroll to it and try again.
						tv_load_more.setText(R.string.load_more_data);
						pb_load_progress.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Appends one flat page from "DataList" to mListData. A missing or mistyped field throws
	 * JSONException and ends the loop; rows added before it stay in the list.
	 */
	private void parseData(JSONObject response) {
		try {
			//当前目录下没有子目录的情况，第数据部分为课程下所有课件列表
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				HashMap<String, Object> hash = new HashMap<String, Object>();
				ResourceDownload resource = new ResourceDownload();
				JSONObject obj = array.getJSONObject(i);
				// Id arrives as a string and is parsed to int; isContains compares these ids with
				// the manager's entries.
				resource.setResId(Integer.parseInt(obj.getString("Id")));
				resource.setName(obj.getString("Name"));
				resource.setCreateTime(obj.getString("CreateTime"));
				resource.setPicName(obj.getString("PicName"));
				resource.setResName(obj.getString("ResName"));
				resource.setStatus(obj.getInt("Status"));
				resource.setIsShow(obj.getInt("IsShow"));
				resource.setResSize(obj.getString("ResSize"));
				resource.setResType(obj.getInt("ResSuffix"));
				hash.put("resource", resource);
				int check;
				// 判断课件数据
				if (resource.getIsShow() != 1 || resource.getResName().endsWith(".swf") || resource.getResName().endsWith(".unity3d")) {
					check = -1;
				} else if (isContains(resource)) {
					check = 2;
				} else {
					check = 0;
				}
				hash.put("isCheck", check);
				mListData.add(hash);

			}
			// The footer text depends only on this page: any rows mean more may follow, none means
			// the end was reached.
			if(array.length()>0){
				tv_load_more.setText(R.string.load_more_data);
				pb_load_progress.setVisibility(View.GONE);
			}else{
				tv_load_more.setText(R.string.no_more_data);
				pb_load_progress.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 解析带目录结构的课程数据
	 * @param response
	 */
	private void parseDirData(JSONObject response) {
		try {
			JSONArray array = response.getJSONArray("DataList");
			getDirName(array); // 获取每一个子目录，在mDir中添加对应的目录
			for (int i = 0; i < dirNames.size(); i++) {
				String dirname = dirNames.get(i);
				boolean isContain = false;
				for (int j = 0; j < mDir.size(); j++) {	//遍历，子目录，判断是否包含相同目录名称，有就在原目录追加
					HashMap<String, Object> hash = mDir.get(j);
					if (dirname.equals(hash.get("dirName"))) {
						isContain = true;
						ArrayList<HashMap<String, Object>> resList =
								(ArrayList<HashMap<String, Object>>) hash.get("resource"); //目录->目录1->所有课程...
						for (int n = 0; n < array.length(); n++) {	//在原目录追加
							JSONObject obj = array.getJSONObject(n);
							//如果目录名字为ParentName,则加入到此课程列表中
							if (dirname.equals(obj.getString("ParentName"))) {
								HashMap<String, Object> resHash = new HashMap<String, Object>();
								ResourceDownload resource = new ResourceDownload();
								resource.setResId(Integer.parseInt(obj.getString("Id")));
								resource.setName(obj.getString("Name"));
								resource.setCreateTime(obj.getString("CreateTime"));
								resource.setPicName(obj.getString("PicName"));
								resource.setResName(obj.getString("ResName"));
								resource.setStatus(obj.getInt("Status"));
								resource.setIsShow(obj.getInt("IsShow"));
								resource.setResSize(obj.getString("ResSize"));
								resource.setResType(obj.getInt("ResSuffix"));
								resHash.put("resource", resource);

								// 判断该资源是否已经被下载
								int check;
								// Same state rule as in parseData: -1, then 2, then 0.
								if (resource.getIsShow() != 1 || resource.getResName().endsWith(".swf") || resource.getResName().endsWith(".unity3d")) {
									check = -1;
								} else if (isContains(resource)) {
									check = 2;
								} else {
									check = 0;
								}

								resHash.put("isCheck", check);
								resList.add(resHash);
							}
						}
						// Each name has at most one group, so the search stops at the first match.
						break;
					}
				}
				//添加自目录，并添加该目录下的课程
				if (!isContain) {
					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("dirName", dirname);
					ArrayList<HashMap<String, Object>> resList = new ArrayList<HashMap<String, Object>>();
					for (int j = 0; j < array.length(); j++) {
						JSONObject obj = array.getJSONObject(j);
						//如果与上级目录名一致，则添加到该目录的课程列表中
						if (dirname.equals(obj.getString("ParentName"))) {
							HashMap<String, Object> resHash = new HashMap<String, Object>();
							ResourceDownload resource = new ResourceDownload();
							resource.setResId(Integer.parseInt(obj.getString("Id")));
							resource.setName(obj.getString("Name"));
							resource.setCreateTime(obj.getString("CreateTime"));
							resource.setPicName(obj.getString("PicName"));
							resource.setResName(obj.getString("ResName"));
							resource.setStatus(obj.getInt("Status"));
							resource.setIsShow(obj.getInt("IsShow"));
							resource.setResSize(obj.getString("ResSize"));
							resource.setResType(obj.getInt("ResSuffix"));
							resHash.put("resource", resource);
							// 判断该资源是否已经被下载
							int check;
							if (resource.getIsShow() != 1 || resource.getResName().endsWith(".swf") || resource.getResName().endsWith(".unity3d")) {
								check = -1;
							} else if (isContains(resource)) {
								check = 2;
							} else {
								check = 0;
							}
							resHash.put("isCheck", check);
							resList.add(resHash);

						}
					}

					hash.put("resource", resList);
					mDir.add(hash);
				}
			}

			if(array.length()>0){
				tv_load_more.setText(R.string.load_more_data);
				pb_load_progress.setVisibility(View.GONE);
			}else{
				tv_load_more.setText(R.string.no_more_data);
				pb_load_progress.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取目录名集合
	 *
	 * @param array
	 */
	private void getDirName(JSONArray array) {
		for (int j = 0; j < array.length(); j++) {
			try {
				JSONObject obj = array.getJSONObject(j);
				if (dirNames.size() > 0) {
					boolean isContain = false;
					for (String dirName : dirNames) {
						if (dirName.equals(obj.getString("ParentName"))) {
							isContain = true;
							break;
						}
					}
					if (!isContain) {
						dirNames.add(obj.getString("ParentName"));
					}
				} else {
					dirNames.add(obj.getString("ParentName"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Expands every group; called after each directory page so the visible rows are groups plus
	 * all children, as getAdapterCount assumes.
	 */
	private void explanAll() {
		int count = dirAdapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			mListView.expandGroup(i);
		}
	}

	/**
	 * 判断资源是否已下载
	 */
	public boolean isContains(ResourceDownload resource) {
		for (int i = 0; i < downloadManager.getResourceList().size(); i++) {
			if (downloadManager.getResourceInfo(i).getResId() == resource.getResId()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_all_choose:
			// Cleared first because both choose-style methods rebuild addRes from the rows'
			// states, and the cancel branch leaves it empty.
			addRes.clear();
			if (isTwoDir == 2) { // 二级目录下
				setTwoDirChooseStyle();

			} else if (isTwoDir == 1) { // 一级目录下进行的操作
				setOneDirChooseStyle();
			}
			break;
		case R.id.download_all:
			// Nothing chosen: only a hint is shown.
			if (addRes.size() <= 0) {
				ToastUtil.show(application,
						getString(R.string.download_tip));
			} else {
				alertDialog();
			}
			break;
		case R.id.download_relayout:
			startActivity(new Intent(this, MicroCourseActivity.class));
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 警告对话框
	 */
	public void alertDialog() {
		isWifiShared = getSharedPreferences(ConstantUtil.FILE_NAME_SHARE,
				MODE_PRIVATE);
		boolean isWifiPlay = isWifiShared.getBoolean("isWifiRemind", false);

		if ((!NetService.isWifiEnabled(this)) && isWifiPlay) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.not_wifi_download_toast_message))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ToastUtil.show(application,
											getString(R.string.download_start));
									// Same download run as the Wi-Fi branch below, started only
									// after the user confirms.
									mDownload.setEnabled(false);
									for (int i = 0; i < addRes.size(); i++) {
										download(addRes.get(i));
									}
									addRes.clear();
									mDownload.setEnabled(true);
									startActivity(
											new Intent(DownLoadListActivity.this,MicroCourseActivity.class)
									);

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
		} else if ((NetService.isWifiEnabled(this)) || isWifiPlay) {
			ToastUtil.show(application, getString(R.string.download_start));
			// The button stays disabled while the loop queues every task; addRes is emptied
			// afterwards so the same picks are not queued again, then MicroCourseActivity opens.
			mDownload.setEnabled(false);
			for (int i = 0; i < addRes.size(); i++) {
				download(addRes.get(i));
			}
			addRes.clear();
			mDownload.setEnabled(true);
			startActivity(new Intent(this, MicroCourseActivity.class));

		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.not_wifi_not_download_toast_message))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			dialog.show();
		}
	}

	/**
	 * Toggles every row of the flat list and flips the button between select-all and cancel; the
	 * caller has already cleared addRes, and rows in -1 or 2 never change.
	 */
	public void setOneDirChooseStyle() {
		// offersSelectAll is true while the button offers "select all". A row left in state 1 by an earlier
		// single click is added here too, so addRes ends with each chosen row exactly once.
		if (offersSelectAll) {
			for (int i = 0; i < mListData.size(); i++) {
				ResourceDownload res = (ResourceDownload) mListData.get(i).get(
						"resource");
				int isCheck = (Integer) mListData.get(i).get("isCheck");

				if (isCheck == 0) { // 没有被下载过
					mListData.get(i).put("isCheck", 1);
				}
				if ((Integer) mListData.get(i).get("isCheck") == 1) {
					addRes.add(res);
				}
			}
			offersSelectAll = false;
			mChoose.setText(getString(R.string.cancel));
		} else {
			// Cancel: every chosen row returns to 0, and addRes stays empty from the caller.
			for (int i = 0; i < mListData.size(); i++) {
				int isCheck = (Integer) mListData.get(i).get("isCheck");
				if (isCheck == 1) {
					mListData.get(i).put("isCheck", 0);
				}
			}
			offersSelectAll = true;
			mChoose.setText(getString(R.string.all_choose));
		}

		dirOneAdapter.notifyDataSetChanged();
	}

	/**
	 * Same toggle as setOneDirChooseStyle, applied to every child row of every group in mDir.
	 */
	public void setTwoDirChooseStyle() {
		if (offersSelectAll) {
			for (int i = 0; i < mDir.size(); i++) {
				ArrayList<HashMap<String, Object>> resList = (ArrayList<HashMap<String, Object>>) mDir
						.get(i).get("resource");
				for (int j = 0; j < resList.size(); j++) {
					ResourceDownload res = (ResourceDownload) resList.get(j)
							.get("resource");
					int isCheck = (Integer) resList.get(j).get("isCheck");
					if (isCheck == 0) { // 没有被下载过
						resList.get(j).put("isCheck", 1);
					}
					if ((Integer) resList.get(j).get("isCheck") == 1) {
						addRes.add(res);
					}
				}
			}
			offersSelectAll = false;
			mChoose.setText(getString(R.string.cancel));
		} else {
			for (int i = 0; i < mDir.size(); i++) {
				ArrayList<HashMap<String, Object>> resList = (ArrayList<HashMap<String, Object>>) mDir
						.get(i).get("resource");
				for (int j = 0; j < resList.size(); j++) {
					int isCheck = (Integer) resList.get(j).get("isCheck");
					if (isCheck == 1) {
						resList.get(j).put("isCheck", 0);
					}
				}
			}
			offersSelectAll = true;
			mChoose.setText(getString(R.string.all_choose));
		}

		dirAdapter.notifyDataSetChanged();
	}

	/**
	 * 下载
	 *
	 * @param res
	 */
	public void download(ResourceDownload res) {
		File baseDir = getExternalFilesDir(null);
		String path = new StringBuilder(baseDir.getAbsolutePath()).
				append(File.separator).append(res.getResName()).toString();
		res.setCourseId(course.getId());
		res.setCourseName(course.getName());
		res.setCoursePic(course.getIconName());
		res.setTeacherName(course.getTeachName());

		File file = new File(path);
		// ResName comes from the server and may hold path parts; a path resolving outside baseDir
		// is refused with a toast and nothing is queued. Example: "../x.mp4" resolves to baseDir's
		// parent and fails.
		if (!isInsideDir(baseDir, file)) {
			ToastUtil.show(application, getString(R.string.load_resource_toast));
			return;
		}
		// An existing file at the target path is removed before the new task is added.
		if (file.exists()) {
			file.delete();
		}
		try {
			downloadManager.addNewDownload(res, ConstantUtil.VIDEO_BASE_URL	+ res.getResName(), "", path, true, false, null);
		} catch (DbException e) {
			e.printStackTrace();
			ToastUtil.show(application, getString(R.string.load_resource_toast));
		}
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test. The directory path gets a trailing separator first: with "/a/files", "/a/files/x.mp4"
	 * passes but "/a/files2/x.mp4" fails. An IOException counts as outside.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Adapter for the directory layout: groups are mDir entries showing dirName, children are
	 * their row maps showing the name and a state icon.
	 */
	private class ExlistAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			ArrayList<ResourceDownload> data = (ArrayList<ResourceDownload>) mDir
					.get(groupPosition).get("resource");
			return data.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder_child viewHolder;
			// Recycled rows keep their holder in the tag, so the views are looked up only when a
			// row is first inflated.
			if (convertView != null) {
				viewHolder = (ViewHolder_child) convertView.getTag();
			} else {
				viewHolder = new ViewHolder_child();
				convertView = mInflater.inflate(R.layout.lv_item_download, null);
				viewHolder.resName = (TextView) convertView
						.findViewById(R.id.item_download_res_name);
				viewHolder.choose = (ImageView) convertView
						.findViewById(R.id.item_download_check);
				convertView.setTag(viewHolder);
			}
			List<HashMap<String, Object>> data =
					(List<HashMap<String, Object>>) mDir.get(groupPosition).get("resource");


			ResourceDownload res = (ResourceDownload) data.get(childPosition).get("resource");

			int isCheck = (Integer) data.get(childPosition).get("isCheck");

			// 设置资源名及其字体颜色
			viewHolder.resName.setTextColor(getResources().getColor(R.color.shallow_deepgray));
			viewHolder.resName.setText(res.getName());

			// 根据选择状态设置图标
			if (isCheck == -1) {
				viewHolder.choose.setImageResource(R.drawable.download_disabled);
				viewHolder.choose.setEnabled(false);
			} else if (isCheck == 2) {
				viewHolder.choose.setImageResource(R.drawable.download_choose);
				viewHolder.choose.setEnabled(false);
			} else if (isCheck == 0) {
				viewHolder.choose
						.setImageResource(R.drawable.download_unchoose);
				viewHolder.choose.setEnabled(true);
			} else if (isCheck == 1) {
				viewHolder.choose.setImageResource(R.drawable.downloaded_icon);
				viewHolder.choose.setEnabled(true);
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			ArrayList<ResourceDownload> data = (ArrayList<ResourceDownload>) mDir
					.get(groupPosition).get("resource");
			return data.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mDir.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mDir.size();
		}

		@Override
		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_group_download, null);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.lv_group_download_name);
				convertView.setTag(viewHolder);
			}
			viewHolder.name.setText(mDir.get(groupPosition).get("dirName")
					.toString());

			return convertView;
		}

		@Override
		public boolean hasStableIds() {

			// Ids are positions, which shift as pages are merged into groups, so they are not
			// declared stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

		private class ViewHolder {
			TextView name;
		}

		private class ViewHolder_child {
			TextView resName;
			ImageView choose;
		}

	}

	/**
	 * Adapter for the flat layout: each mListData row is a group with no children, drawn with the
	 * row item layout; the child methods return empty values because getChildrenCount is always 0.
	 */
	private class ExlistDirAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {

			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {

			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			return null;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {

			return mListData.get(groupPosition);
		}

		@Override
		public int getGroupCount() {

			return mListData.size();
		}

		@Override
		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Same holder recycling as the directory adapter's child rows.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_item_download, null);
				viewHolder.resName = (TextView) convertView
						.findViewById(R.id.item_download_res_name);
				viewHolder.choose = (ImageView) convertView
						.findViewById(R.id.item_download_check);
				convertView.setTag(viewHolder);
			}

			ResourceDownload res = (ResourceDownload) mListData.get(groupPosition).get("resource");
			int isCheck = (Integer) mListData.get(groupPosition).get("isCheck");
			//保持字体颜色一致，避免显示混乱
			viewHolder.resName.setTextColor(getResources().getColor(R.color.shallow_balck));
			viewHolder.resName.setText(res.getName());

			// 根据选择状态设置图标
			if (isCheck == -1) {
				viewHolder.choose.setImageResource(R.drawable.download_disabled);
				viewHolder.choose.setEnabled(false);
			} else if (isCheck == 2) {
				viewHolder.choose.setImageResource(R.drawable.download_choose);
				viewHolder.choose.setEnabled(false);
			} else if (isCheck == 0) {
				viewHolder.choose.setImageResource(R.drawable.download_unchoose);
				viewHolder.choose.setEnabled(true);
			} else if (isCheck == 1) {
				viewHolder.choose.setImageResource(R.drawable.downloaded_icon);
				viewHolder.choose.setEnabled(true);
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {

			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

		private class ViewHolder {
			TextView resName;
			ImageView choose;
		}
	}

	/**
	 * Only records the last visible position; loading is decided when scrolling stops.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount -1; //最后一个可见条目的位置

	}

	/**
	 * Loads the next page when scrolling has stopped with the footer as last visible row and the
	 * pageIndex guard holds. Flat example: 20 rows at pageIndex 0, footer at position 20, 0 - 20 <
	 * 20, so pageIndex becomes 20 and that page is requested.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		LogUtil.i("dbz", "onScrollStateChanged");
		if (isTwoDir == 1){
			if (lastItem == getAdapterCount()
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&(pageIndex - mListData.size())<pageSize) {
				pageIndex = pageIndex + pageSize;
				loadData();
			}
		}else if (isTwoDir == 2){
			// In the directory layout both the footer position and the guard use groups plus
			// children, because group headers are rows too.
			if (lastItem == getAdapterCount()
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&(pageIndex - getAdapterCount())<pageSize) {
				pageIndex = pageIndex + pageSize;
				loadData();
			}
		}

	}

	/*
	 *获取当前总共适配的条目数量 
	 */
	private int getAdapterCount(){
		int count = 0;
		if (isTwoDir == 1){
			count = dirOneAdapter.getGroupCount();
		}else if (isTwoDir == 2){
			for (int i = 0; i < dirAdapter.getGroupCount(); i++) {
				count += dirAdapter.getChildrenCount(i);
			}
			count += dirAdapter.getGroupCount();
		}
		return count;
	}
}
