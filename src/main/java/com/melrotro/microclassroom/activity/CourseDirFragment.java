/*
 * Shows the resources of one course as an expandable list and opens, downloads or acts on them.
 * The list works in one of two modes, taken from the course's getResMenuStatus: 1 is a flat list
 * (mList, ExlistDirAdapter, opened by group click) and 2 groups resources by their ParentName
 * (mDir, ExlistAdapter, opened by child click). loadMoreData fetches pages of pageSize items, the
 * parse methods append them to the list for the current mode, and the adapter is notified. Stored
 * files are opened from the app's external files dir: .flv goes to VideoViewBuffer, PDFs are
 * decoded into temp2 and handed to a system viewer, and images are decoded into temp.png for
 * ShowImageActivity. The per-row "more" button opens a popup (show) that offers questions and
 * answers, exercises and a download through DownloadManager.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.app.Fragment;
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
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.HttpHandler;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.bean.ResourceDownload;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.PDFActivity;
import com.melrotro.microclassroom.service.DownloadService;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.DownloadManager;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so that the list's own scroll callbacks drive paging; onScroll
 * records the last visible row and onScrollStateChanged decides whether to fetch the next page.
 */
public class CourseDirFragment extends Fragment implements
		OnScrollListener {

	private MyApplication application;
	private User user;// 登录用户信息
	private DownloadManager downloadManager;
	/**
	 * 适配器
	 */
	private ExlistAdapter dirAdapter;
	/**
	 * Adapter for mode 1 (isTwoDir == 1). Its groups are the entries of mList and it has no
	 * children; dirAdapter serves mode 2 and reads mDir.
	 */
	private ExlistDirAdapter dirOneAdapter;
	private ExpandableListView mListView;
	/**
	 * Footer row added to the list in initView. loadMoreData sets it to the loading state, and
	 * parseData or parseDirData switch it to "load more" or "no more" depending on whether the
	 * page was empty.
	 */
	private View moreView;

	/**
	 * Flat resource list for mode 1. Each page is appended in server order, and only initData
	 * clears it; in mode 2 it stays empty.
	 */
	private List<ResourceDownload> mList = new ArrayList<ResourceDownload>();

	/**
	 * 显示更多相关信息的popWindow
	 */
	private PopupWindow mPopWindow;
	private LayoutInflater mInflater;
	private View rootView;
	/**
	 * Assigned in alertDialog just before the isWifiRemind flag is read from it.
	 */
	private SharedPreferences isWifiShared;
	private Course course;// 传递过来的课程
	private TextView tv_load_more;
	private ProgressBar pb_load_progress;
	/**
	 * Directory groups for mode 2. Each map holds "dirName" (String) and "resource" (ArrayList of
	 * ResourceDownload), and groups keep the order in which their names first appeared across all
	 * pages.
	 */
	private List<HashMap<String, Object>> mDir = new ArrayList<HashMap<String, Object>>();
	/**
	 * Every distinct ParentName seen on any page so far, in first-seen order; getDirName keeps
	 * adding to it and nothing clears it.
	 */
	ArrayList<String> dirNames = new ArrayList<String>();
	/*
	 * 是否是二级目录
	 */
	private int isTwoDir = 0;
	/**
	 * pageIndex is sent as an item offset, not a page number: each fetch after the first adds
	 * pageSize, so requests go out with offsets 0, 20, 40 and so on.
	 */
	private int pageSize = 20;
	private int pageIndex = 0;

	/**
	 * Adapter position of the last row on screen, set on every onScroll and compared with
	 * getAdapterCount to detect that the footer has been reached.
	 */
	private int lastItem;
	private int maxTotalItemCount;
	/**
	 * 1 while a refreshRescource request started from a "more" button is in flight, 0 otherwise; a
	 * new refresh is started only at 0.
	 */
	private int refreshPending = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached, so setup and the first data load happen only the first
		// time; later calls return the same view with its lists and page offsets intact.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_course_dir, container,
					false);
			mInflater = inflater;
			application = (MyApplication) getActivity()
					.getApplicationContext();
			// Requires a Parcelable "course" argument. Only the menu status values 1 and 2 install
			// an adapter and a click listener; with any other value the list stays empty and
			// responses are ignored.
			course = (Course) getArguments().getParcelable("course");
			isTwoDir = course.getResMenuStatus();
			// The footer must exist before initView, which adds it to the list, and before
			// loadMoreData, which sets its text.
			moreView = inflater.inflate(R.layout.footer_more, null);
			tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
			pb_load_progress = (ProgressBar) moreView
					.findViewById(R.id.pb_load_progress);
			user = application.getCurrentUser();
			initView(rootView);
			initData();
		}

		// A cached root view can still be attached to the container of a previous view hierarchy,
		// and a view that already has a parent cannot be added again, so it is detached before
		// being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	/**
	 * Gets the download manager used by isContains and downloadRes, and picks the click listener
	 * that matches the list mode.
	 */
	private void initView(View view) {
		mListView = (ExpandableListView) view.findViewById(R.id.lv_course_dir);
		downloadManager = DownloadService.getDownloadManager(getActivity());
		mListView.addFooterView(moreView);

		// Collapsing any group can also fetch the next page, using the same test as
		// onScrollStateChanged in mode 1. With pageIndex 0 and 20 items in mList, 0 - 20 = -20 <
		// 20, so the offset becomes 20 and a fetch starts. In mode 2 mList stays empty, so this
		// fires only while pageIndex is below 20.
		mListView.setOnGroupCollapseListener(new OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				if (pageIndex - mList.size() < pageSize) {
					pageIndex += pageSize;
					loadMoreData();
				}
			}
		});

		mListView.setOnScrollListener(this);
		// In mode 1 every resource is a group without children, so clicking a group is what opens
		// the resource.
		if (isTwoDir == 1) {
			mListView.setOnGroupClickListener(new OnGroupClickListener() {

				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					// Clicks on positions at or past the end of mList do nothing here.
					if (groupPosition < mList.size()) {

						final ResourceDownload resource = mList
								.get(groupPosition);
						// Network state is checked only when the stored file is missing.
						final ConnectivityManager cm = (ConnectivityManager) getActivity()
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						// Branches on whether the stored file exists. With no file, the same
						// handling runs only while some network is active; otherwise a toast says
						// nothing can open. .flv opens the streaming player, while PDF and images
						// still need the stored file.
						if (isResourceExists(resource)) {
							// 选择不同的资源文件，打开不同的播放器
							if (resource.getIsShow() != 0) {
								// isShow values: 0 means not released (the toast in the else
								// branch), -1 means no permission, and any other value lets the
								// resource open.
								if (resource.getIsShow() == -1) {
									ToastUtil
											.show(getActivity(),
													R.string.no_power_rescourse);
								} else {
									// The file type comes only from the case-sensitive ending of
									// resName; a name that matches none of the listed endings gets
									// no action and no message.
									if (resource.getResName().endsWith(".flv")) {
										Intent i = new Intent(getActivity(),
												VideoViewBuffer.class);
										i.putExtra("resource", resource);
										startActivity(i);
									} else {

										if (resource.getResName().endsWith(
												".pdf")) {
											// isContains is true while DownloadManager holds a
											// record for this resource id that has not reached
											// SUCCESS; the PDF is not opened in that state.
											if (!isContains(resource)) {
												// The same path that isResourceExists and
												// downloadRes use: the external files dir plus
												// resName.
												String path = getActivity()
														.getExternalFilesDir(
																null)
														.getAbsolutePath()
														+ File.separator
														+ resource.getResName();

												File outfile = new File(path);
												if (outfile.exists()) {
													// Passes the stored encoded file; startPDFActivity
													// writes a decoded copy and opens that.
													startPDFActivity(
															path,
															resource.getName());
												} else {
													ToastUtil
															.show(application,
																	getString(R.string.please_download));
												}
											} else {
												ToastUtil
														.show(application,
																getString(R.string.downloading_waitting));
											}
										} else if (resource.getResName()
												.endsWith(".swf")
												|| resource.getResName()
														.endsWith(".unity3d")) {
											// Flash and Unity files are only reported as
											// unsupported, whether or not they are stored.
											ToastUtil
													.show(getActivity(),
															getString(R.string.not_open_swf));
										} else if (resource.getResName().endsWith(".png")
												|| resource.getResName().endsWith(".bmp")
												|| resource.getResName().endsWith(".gif")
												|| resource.getResName().endsWith(".jpg")) {
											// As with PDFs, an image with an unfinished download
											// record gets the "downloading" toast instead of
											// opening.
											if (!isContains(resource)) {

												String path = getActivity()
														.getExternalFilesDir(
																null)
														.getAbsolutePath()
														+ File.separator
														+ resource.getResName();

												File outfile = new File(path);

												if (outfile.exists()) {
													try {
														// Builds the same path as path above; storedFile is
														// checked again after decoding and before the viewer
														// starts.
														String storedPath = getActivity()
																.getExternalFilesDir(
																		null)
																.getAbsolutePath()
																+ File.separator
																+ resource.getResName();

														File storedFile = new File(
																storedPath);

														FileInputStream inputStream = new FileInputStream(
																path);
														ByteArrayOutputStream output = new ByteArrayOutputStream();
														ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
														byte[] tmpBuffer = new byte[1024];
														byte[] header = new byte[3];
														// The three header bytes are read only to skip past
														// them.
														inputStream.read(
																header, 0,
																3);
														outputStream.write(
																header, 0,
																3);
														// Same decoding as openDecodedPdf: 3 leading bytes
														// dropped, a full 1024-byte read keeps 1020, a short
														// read is kept whole. The result goes to temp.png
														// and the stored file is left as it is.
														for (int ch; (ch = inputStream
																.read(tmpBuffer)) != -1;) {

															if (ch == 1024) {
																output.write(
																		tmpBuffer,
																		0, 1020);
															} else {
																output.write(
																		tmpBuffer,
																		0, ch);
															}
														}
														inputStream.close();
														byte[] newbuffer = output
																.toByteArray();
														output.close();

														String pathtemp = getActivity()
																.getExternalFilesDir(
																		null)
																.getAbsolutePath()
																+ File.separator
																+ "temp.png";

														// Every decoded image goes to the same temp.png, so
														// each opened image replaces the one before.
														getFileFromBytes(
																newbuffer,
																pathtemp);

														if (storedFile.exists()) {
															// ShowImageActivity receives one path in imagesName,
															// the matching isLocal flag set to true, and index 0
															// to show that single entry.
															boolean[] isLocal = new boolean[] { true };
															String[] imagsName = new String[] { getActivity()
																	.getExternalFilesDir(
																			null)
																	.getAbsolutePath()
																	+ File.separator
																	+ "temp.png" };
															Intent intent = new Intent();
															intent.putExtra(
																	"imagesName",
																	imagsName);
															intent.putExtra(
																	"isLocal",
																	isLocal);
															intent.putExtra(
																	"index", 0);
															intent.setClass(
																	getActivity(),
																	ShowImageActivity.class);
															startActivity(intent);
														} else {
															ToastUtil
																	.show(getActivity(),
																			getString(R.string.please_download));
														}

													} catch (Exception e) {

													}
												} else {
													ToastUtil
															.show(application,
																	getString(R.string.please_download));
												}
											} else {
												ToastUtil
														.show(application,
																getString(R.string.downloading_waitting));
											}
										}
									}

								}

							} else {
								ToastUtil.show(getActivity(),
										R.string.no_release_toast);
							}

						} else if (cm.getActiveNetworkInfo() != null) {
							if (resource.getIsShow() != 0) {
								if (resource.getIsShow() == -1) {
									ToastUtil
											.show(getActivity(),
													R.string.no_power_rescourse);
								} else {
									// Video is the one type that opens without a stored file,
									// because VideoViewBuffer gets the resource object and not a
									// local path.
									if (resource.getResName().endsWith(".flv")) {
										Intent i = new Intent(getActivity(),
												VideoViewBuffer.class);
										i.putExtra("resource", resource);
										startActivity(i);
									} else {
										if (resource.getResName().endsWith(
												".pdf")) {
											if (!isContains(resource)) {
												String path = getActivity()
														.getExternalFilesDir(
																null)
														.getAbsolutePath()
														+ File.separator
														+ resource.getResName();

												File outfile = new File(path);

												// The stored file was already found missing above,
												// so this normally shows the "please download"
												// toast.
												if (outfile.exists()) {
													startPDFActivity(
															path,
															resource.getName());
												} else {
													ToastUtil
															.show(application,
																	getString(R.string.please_download));
												}
											} else {
												ToastUtil
														.show(application,
																getString(R.string.downloading_waitting));
											}

										} else if (resource.getResName()
												.endsWith(".swf")
												|| resource.getResName()
														.endsWith(".unity3d")) {
											ToastUtil
													.show(getActivity(),
															getString(R.string.not_open_swf));
										} else if (resource.getResName().endsWith(".png")
												|| resource.getResName().endsWith(".bmp")
												|| resource.getResName().endsWith(".gif")
												|| resource.getResName().endsWith(".jpg")) {
											if (!isContains(resource)) {
												String path = getActivity()
														.getExternalFilesDir(
																null)
														.getAbsolutePath()
														+ File.separator
														+ resource.getResName();

												File outfile = new File(path);

												// Same check as outfile above; decoding only starts
												// once the stored image is present.
												if (outfile.exists()) {
													try {
														String storedPath = getActivity()
																.getExternalFilesDir(
																		null)
																.getAbsolutePath()
																+ File.separator
																+ resource.getResName();

														File storedFile = new File(
																storedPath);

														FileInputStream inputStream = new FileInputStream(
																path);
														ByteArrayOutputStream output = new ByteArrayOutputStream();
														ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
														byte[] tmpBuffer = new byte[1024];
														byte[] header = new byte[3];
														inputStream.read(
																header, 0,
																3);
														outputStream.write(
																header, 0,
																3);
														// Same decoding as openDecodedPdf: 3 leading bytes
														// dropped, a full 1024-byte read keeps 1020, a short
														// read is kept whole. The result goes to temp.png
														// and the stored file is left as it is.
														for (int ch; (ch = inputStream
																.read(tmpBuffer)) != -1;) {

															if (ch == 1024) {
																output.write(
																		tmpBuffer,
																		0, 1020);
															} else {
																output.write(
																		tmpBuffer,
																		0, ch);
															}
														}
														inputStream.close();
														byte[] newbuffer = output
																.toByteArray();
														output.close();

														String pathtemp = getActivity()
																.getExternalFilesDir(
																		null)
																.getAbsolutePath()
																+ File.separator
																+ "temp.png";

														getFileFromBytes(
																newbuffer,
																pathtemp);

														if (storedFile.exists()) {
															boolean[] isLocal = new boolean[] { true };
															String[] imagsName = new String[] { getActivity()
																	.getExternalFilesDir(
																			null)
																	.getAbsolutePath()
																	+ File.separator
																	+ "temp.png" };
															Intent intent = new Intent();
															intent.putExtra(
																	"imagesName",
																	imagsName);
															intent.putExtra(
																	"isLocal",
																	isLocal);
															intent.putExtra(
																	"index", 0);
															intent.setClass(
																	getActivity(),
																	ShowImageActivity.class);
															startActivity(intent);
														} else {
															ToastUtil
																	.show(getActivity(),
																			getString(R.string.please_download));
														}

													} catch (Exception e) {

													}
												} else {
													ToastUtil
															.show(application,
																	getString(R.string.please_download));
												}
											} else {
												ToastUtil
														.show(application,
																getString(R.string.downloading_waitting));
											}
										}
									}

								}

							} else {
								ToastUtil.show(getActivity(),
										R.string.no_release_toast);
							}

						} else {
							// Neither a stored copy nor an active network, so nothing of any type
							// can open.
							ToastUtil.show(getActivity(),
									R.string.not_net_not_open, Toast.LENGTH_SHORT);
						}
					}
					// Returning false leaves the click to ExpandableListView, which toggles the
					// group's expanded state; a collapse then reaches the collapse listener above,
					// which can request the next page.
					return false;
				}
			});
		} else {
			// In mode 2 directories are groups and resources are children, so resources open on
			// child clicks; group clicks keep their default expand and collapse behaviour.
			mListView.setOnChildClickListener(new OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// The resource comes from the group map's "resource" list, using the same
					// indexes that ExlistAdapter uses for its rows.
					if (groupPosition < mDir.size()) {
						@SuppressWarnings("unchecked")
						ArrayList<ResourceDownload> child = (ArrayList<ResourceDownload>) mDir
								.get(groupPosition).get("resource");
						final ResourceDownload resource = child
								.get(childPosition);
						if (resource.getIsShow() != 0) {
							if (resource.getIsShow() == -1) {
								ToastUtil.show(getActivity(),
										R.string.no_power_rescourse);
							} else {
								if (resource.getResName().endsWith(".flv")) {
									Intent i = new Intent(getActivity(),
											VideoViewBuffer.class);
									i.putExtra("resource", resource);
									startActivity(i);
								} else {
									if (resource.getResName().endsWith(".pdf")) {
										if (!isContains(resource)) {
											String path = getActivity()
													.getExternalFilesDir(null)
													.getAbsolutePath()
													+ File.separator
													+ resource.getResName();

											File outfile = new File(path);

											if (outfile.exists()) {
												startPDFActivity(path,
														resource.getName());
											} else {
												ToastUtil
														.show(application,
																getString(R.string.please_download));
											}
										} else {
											ToastUtil
													.show(application,
															getString(R.string.downloading_waitting));
										}
									} else if (resource.getResName().endsWith(
											".swf")
											|| resource.getResName().endsWith(
													".unity3d")) {
										ToastUtil
												.show(getActivity(),
														getString(R.string.not_open_swf));
									} else if (resource.getResName().endsWith(
											".png")
											|| resource.getResName().endsWith(
													".bmp")
											|| resource.getResName().endsWith(
													".gif")
											|| resource.getResName().endsWith(
													".jpg")) {
										// Unlike mode 1, there is no existence check before
										// decoding; a missing file makes the FileInputStream
										// constructor throw, and the catch below handles that.
										String path = getActivity()
												.getExternalFilesDir(null)
												.getAbsolutePath()
												+ File.separator
												+ resource.getResName();

										File file = new File(path);

										String storedPath = getActivity()
												.getExternalFilesDir(null)
												.getAbsolutePath()
												+ File.separator
												+ resource.getResName();

										// Uri.parse treats '?' and '#' as the start of a query and
										// a fragment, so the encoded path stops before them, and
										// Uri.decode turns %xx sequences into characters; for
										// example a stored name a%20b.png gives a path ending in
										// "a b.png".
										Uri uri = Uri.parse(storedPath);

										String decoded = uri.getEncodedPath();
										if (null == decoded) {
											path = uri.toString();
										} else {
											path = Uri.decode(decoded);
										}

										try {
											FileInputStream inputStream = new FileInputStream(
													path);
											ByteArrayOutputStream output = new ByteArrayOutputStream();
											ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
											byte[] tmpBuffer = new byte[1024];
											byte[] header = new byte[3];
											inputStream.read(header, 0, 3);
											outputStream.write(header, 0,
													3);
											// Same decoding as openDecodedPdf: 3 leading bytes
											// dropped, a full 1024-byte read keeps 1020, a short
											// read is kept whole.
											for (int ch; (ch = inputStream
													.read(tmpBuffer)) != -1;) {

												if (ch == 1024) {
													output.write(tmpBuffer, 0,
															1020);
												} else {
													output.write(tmpBuffer, 0,
															ch);
												}
											}
											inputStream.close();
											byte[] newbuffer = output
													.toByteArray();
											output.close();
											// The download state is checked only after the whole
											// file has been read, so an unfinished download is
											// read and then skipped with a toast.
											if (isContains(resource)) {
												ToastUtil
														.show(application,
																getString(R.string.downloading_waitting));
											} else {

												String pathtemp = getActivity()
														.getExternalFilesDir(
																null)
														.getAbsolutePath()
														+ File.separator
														+ "temp.png";

												getFileFromBytes(newbuffer,
														pathtemp);

												// file is the stored image; temp.png has just been
												// written from it, and only the stored file's
												// existence is checked before the viewer starts.
												if (file.exists()) {
													boolean[] isLocal = new boolean[] { true };
													String[] imagsName = new String[] { getActivity()
															.getExternalFilesDir(
																	null)
															.getAbsolutePath()
															+ File.separator
															+ "temp.png" };
													Intent intent = new Intent();
													intent.putExtra(
															"imagesName",
															imagsName);
													intent.putExtra("isLocal",
															isLocal);
													intent.putExtra("index", 0);
													intent.setClass(
															getActivity(),
															ShowImageActivity.class);
													startActivity(intent);
												} else {
													ToastUtil
															.show(application,
																	getString(R.string.please_download));
												}
											}

										} catch (Exception e) {
											// Reading fails first when the image is not stored yet.
											ToastUtil.show(application, getString(isContains(resource)
													? R.string.downloading_waitting : R.string.please_download));
										}

									}
								}
							}
						} else {
							ToastUtil.show(getActivity(),
									R.string.no_release_toast);
						}
					}
					// false leaves the default child-click handling in place.
					return false;
				}

			});
		}

	}

	/**
	 * Writes the whole array to outputFile, replacing any existing content, and returns the File
	 * object. Write errors are only printed, so the caller gets a File back even when nothing was
	 * written; the stream is closed in finally whenever it was opened.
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

				} catch (Exception e2) {

					e2.printStackTrace();

				}

			}

		}
		return file;
	}

	/**
	 * Clears the list for the current mode, installs its adapter and requests the first page with
	 * the current pageIndex, which is 0 on first use. The adapter has to be set before any
	 * response arrives, because onResponse notifies it.
	 */
	private void initData() {
		if (isTwoDir == 2) {
			mDir.clear();
			dirAdapter = new ExlistAdapter();
			mListView.setAdapter(dirAdapter);
		} else if (isTwoDir == 1) {
			mList.clear();
			dirOneAdapter = new ExlistDirAdapter();
			mListView.setAdapter(dirOneAdapter);
		}
		loadMoreData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Walks DownloadManager's records by index and matches them to the resource by resId. It
	 * returns true at the first matching record whose state is not SUCCESS and false when there is
	 * no match or every match succeeded, so a finished record followed by a restarted one still
	 * counts as in progress.
	 */
	public boolean isContains(ResourceDownload resouece) {

		boolean result = false;

		for (int i = 0; i < downloadManager.getResourceList().size(); i++) {

			if (downloadManager.getResourceInfo(i).getResId() == resouece
					.getResId()) {

				if (downloadManager.getDownloadInfo(i).getState() == HttpHandler.State.SUCCESS) {

				} else {
					return result = true;
				}

			}

		}

		return result;
	}

	/**
	 * Opening goes through openDecodedPdf. path must be the stored encoded file, and resName is
	 * the display name.
	 */
	private void startPDFActivity(String path, String resName) {
		Uri uri = Uri.parse(path);
		Intent intent = new Intent(getActivity(), PDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.putExtra("resName", resName);
		openDecodedPdf(new File(path), path, resName);

	}

	// 调用系统打开pdf文件
	private Intent getPdfFileIntent(File pdfFile) {
		if (pdfFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity()
					.getApplicationContext().getPackageName() + ".provider", pdfFile);
			intent.setDataAndType(contentUri, "application/pdf");
			return intent;
		}
		return null;
	}

	/**
	 * Deletes only the direct entries of dir; a subdirectory that still has content is not
	 * removed, because File.delete does not remove non-empty directories.
	 */
	protected void deleteTempFiles(File dir) {
		File[] flist = dir.listFiles();
		for (File delfile : flist) {
			delfile.delete();
		}
	}

	/**
	 * Returns quietly unless the stored file resolves inside the external files dir; for example a
	 * resName of ../x.pdf resolves outside it and nothing opens.
	 */
	private void openDecodedPdf(File storedFile, String path, String resName) {
		if (!isInFilesDir(storedFile)) {
			return;
		}
		String fileName;

		// Splits at the last '/'. For ".../files/a.pdf", filepath is ".../files/" (with the slash)
		// and fileName is "a.pdf", so the copy goes to ".../files/temp2/a.pdf"; the doubled slash
		// from the concatenation does not change the path File uses.
		int pos = path.lastIndexOf("/") + 1;
		fileName = path.substring(pos, path.length());
		String filepath;
		filepath = path.substring(0, pos);

		File outfile = new File(filepath + "/" + "temp2" + "/" + fileName);
		// 以下是删除文件夹下所有文件的代码
		File tempDir = new File(filepath + "/" + "temp2" + '/');
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		} else {
			// 如果tempDir对象代表的文件夹存在，删除其下的文件
			deleteTempFiles(tempDir);
		}
		// 文件解密
		try {
			FileInputStream inputStream = new FileInputStream(path);
			FileOutputStream outputStream = new FileOutputStream(outfile);
			byte[] tmpBuffer = new byte[1024];
			byte[] header = new byte[3];
			// Worked example: a stored file of 3 + 1024 + 1024 + 300 = 2351 bytes gives 1020 +
			// 1020 + 300 = 2340 decoded bytes. The 1020 rule applies to each read call, so the
			// result depends on every read returning a full buffer until the end of the file.
			inputStream.read(header, 0, 3);
			for (int ch; (ch = inputStream.read(tmpBuffer)) != -1;) {

				if (ch == 1024) {
					outputStream.write(tmpBuffer, 0, 1020);
				} else {
					outputStream.write(tmpBuffer, 0, ch);
				}
			}
			inputStream.close();
			outputStream.close();
			// 需要在此判断是否存在PDF阅读器，没做
			try {
				// getPdfFileIntent returns null when the copy is missing. That case, and a device
				// with no PDF viewer, both throw here and show a toast with the exception text.
				startActivity(getPdfFileIntent(outfile));
			} catch (Exception e) {
				ToastUtil.show(getActivity(), e.toString());

			}

		} catch (Exception e) {
			// Failures while reading or writing the copy are only logged, and no message reaches
			// the user.
			LogUtil.i("ss", e.toString());
		}
	}

	/**
	 * Appends one ResourceDownload per DataList entry to mList, without checking for ids already
	 * present. A JSONException stops the loop but keeps the entries added so far, and leaves the
	 * footer in its loading state.
	 */
	private void parseData(JSONObject response) {
		try {
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				ResourceDownload resouece = new ResourceDownload();
				JSONObject obj = array.getJSONObject(i);
				resouece.setResId(Integer.parseInt(obj.getString("Id")));
				resouece.setName(obj.getString("Name"));
				resouece.setCreateTime(obj.getString("CreateTime"));
				resouece.setPicName(obj.getString("PicName"));
				resouece.setResName(obj.getString("ResName"));
				resouece.setStatus(obj.getInt("Status"));
				resouece.setIsShow(obj.getInt("IsShow"));
				resouece.setResSize(obj.getString("ResSize"));
				// The server's ResSuffix code becomes resType, which the adapters map to icons for
				// codes 0 to 7.
				resouece.setResType(obj.getInt("ResSuffix"));
				mList.add(resouece);
			}
			if (array.length() > 0) {
				tv_load_more.setText(R.string.load_more_data);
				pb_load_progress.setVisibility(View.GONE);
			} else {
				tv_load_more.setText(R.string.no_more_data);
				pb_load_progress.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * getDirName first adds any new ParentName values to dirNames. Then, for each name, items on
	 * this page with that parent are appended to the existing group, or a new group is created for
	 * them. For example, with group A already present and a page of items with parents A, A, B,
	 * group A gains two items and a new group B with one item is added at the end. Names from
	 * earlier pages that have no items on this page get nothing.
	 */
	@SuppressWarnings("unchecked")
	private void parseDirData(JSONObject response) {
		HashMap<String, Object> map = null;
		ArrayList<ResourceDownload> ResList = null;

		try {
			JSONArray array = response.getJSONArray("DataList");

			getDirName(array);

			for (int i = 0; i < dirNames.size(); i++) {
				String dirName = dirNames.get(i);
				boolean isContain = false;
				for (int j = 0; j < mDir.size(); j++) {
					map = mDir.get(j);
					// The group is found by comparing its "dirName" with the name; break stops at
					// the first match, so each name feeds one group.
					if (dirName.equals(map.get("dirName"))) {
						isContain = true;
						ResList = (ArrayList<ResourceDownload>) map
								.get("resource");
						for (int k = 0; k < array.length(); k++) {
							JSONObject obj = array.getJSONObject(k);
							if (dirName.equals(obj.getString("ParentName"))) {
								ResourceDownload resouece = new ResourceDownload();

								resouece.setResId(Integer.parseInt(obj
										.getString("Id")));
								resouece.setName(obj.getString("Name"));
								resouece.setCreateTime(obj
										.getString("CreateTime"));
								resouece.setPicName(obj.getString("PicName"));
								resouece.setResName(obj.getString("ResName"));
								resouece.setStatus(obj.getInt("Status"));
								resouece.setIsShow(obj.getInt("IsShow"));
								resouece.setResSize(obj.getString("ResSize"));
								resouece.setResType(obj.getInt("ResSuffix"));
								ResList.add(resouece);
							}

						}
						break;
					}
				}

				if (isContain) {

				} else {
					// New groups are appended, so they come after all groups from earlier pages.
					map = new HashMap<String, Object>();
					map.put("dirName", dirName);
					ResList = new ArrayList<ResourceDownload>();
					for (int j = 0; j < array.length(); j++) {
						JSONObject obj = array.getJSONObject(j);
						if (dirName.equals(obj.getString("ParentName"))) {
							ResourceDownload resouece = new ResourceDownload();

							resouece.setResId(Integer.parseInt(obj
									.getString("Id")));
							resouece.setName(obj.getString("Name"));
							resouece.setCreateTime(obj.getString("CreateTime"));
							resouece.setPicName(obj.getString("PicName"));
							resouece.setResName(obj.getString("ResName"));
							resouece.setStatus(obj.getInt("Status"));
							resouece.setIsShow(obj.getInt("IsShow"));
							resouece.setResSize(obj.getString("ResSize"));
							resouece.setResType(obj.getInt("ResSuffix"));
							ResList.add(resouece);
						}

					}
					map.put("resource", ResList);
					mDir.add(map);
				}

			}
			// Same footer rule as parseData: an empty page shows "no more data", anything else
			// shows "load more".
			if (array.length() > 0) {
				tv_load_more.setText(R.string.load_more_data);
				pb_load_progress.setVisibility(View.GONE);
			} else {
				tv_load_more.setText(R.string.no_more_data);
				pb_load_progress.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 得到二级目录名称，去重复
	 * 
	 * @param array
	 */
	private void getDirName(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject countobj = array.getJSONObject(i);
				if (dirNames.size() > 0) {
					boolean isContain = false;
					for (String name : dirNames) {
						if (name.equals(countobj.getString("ParentName"))) {
							isContain = true;
							break;
						}
					}
					if (!isContain) {
						dirNames.add(countobj.getString("ParentName"));
					}
				} else {
					dirNames.add(countobj.getString("ParentName"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 获取数据
	 */
	private void loadMoreData() {

		// The footer shows loading until a parse method replaces its text; the error listener
		// leaves it unchanged.
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getResourceByCourseId");
		params.put("courseId", "" + course.getId());
		LogUtil.i("whw", "ResourceHandler courseId =" + course.getId());
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		// The fragment is passed as the request's first argument, and the same object is given to
		// cancleRequest in onStop.
		NetService.getInstance().request(this, "ServiceHandler/ResourceHandler.ashx",
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil.i("whw", "ResourceHandler response =" + response.toString());
						// Responses are dispatched on the mode at arrival time. In mode 2 every
						// group is expanded after the notify, so the new children are visible as
						// rows, which getAdapterCount assumes.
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
						LogUtil.i("whw", "ResourceHandler getMessage ="
								+ error.getMessage());
						// Failure keeps pageIndex already advanced by the caller, so a later fetch
						// asks for the next offset and does not retry this one.
						ToastUtil.show(getActivity(), R.string.load_fail, Toast.LENGTH_SHORT);
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		NetService.getInstance().cancleRequest(this);
	}

	/**
	 * Expands each group after every page, which also re-expands groups the user has collapsed.
	 */
	private void explanAll() {
		int groupCount = dirAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			mListView.expandGroup(i);
		}
	}

	/**
	 * Tests only that a file with the resource's name exists in the external files dir; callers
	 * combine it with isContains to tell a download that has not finished yet.
	 */
	private boolean isResourceExists(ResourceDownload resource) {
		String path = getActivity().getExternalFilesDir(null).getAbsolutePath()
				+ File.separator + resource.getResName();
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. The trailing
	 * separator keeps a sibling such as ".../files2/x" from matching the prefix ".../files". An
	 * IOException counts as outside.
	 */
	private boolean isInFilesDir(File file) {
		try {
			String base = getActivity().getExternalFilesDir(null)
					.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 设置图标，及文件大小
	 * 
	 * @param tv
	 * @param resId
	 * @param resouece
	 */
	private void setTextParams(TextView tv, int resId,
			ResourceDownload resouece) {
		// setCompoundDrawables uses the drawable's bounds as given, so they are first set to its
		// minimum size; without that the icon would not show. The size text gets a leading tab.
		Drawable drawable = getResources().getDrawable(resId);
		drawable
				.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
		tv.setCompoundDrawables(drawable, null, null, null);
		tv.setText("\t" + resouece.getResSize());
	}

	/**
	 * 刷新资源
	 * 
	 * @param v
	 * @param resId
	 */
	private void refreshRescource(final View v, int resId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getJSONResourceById");
		params.put("resourceId", "" + resId);
		NetService.getInstance().request(this, "ServiceHandler/ResourceHandler.ashx",
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil.i("whw", "ResourceHandler response ="
								+ response.toString());
						if (TextUtils.isEmpty(response.toString()) || "error".equalsIgnoreCase(response.toString())) {
							
						} else {
							ResourceDownload resouece = new ResourceDownload();
							// A field that fails to parse is skipped with a stack trace, and the
							// popup still opens with the fields set before it.
							try {
								resouece.setResId(Integer.parseInt(response
										.getString("Id")));
								resouece.setName(response.getString("Name"));
								resouece.setCreateTime(response
										.getString("CreateTime"));
								resouece.setPicName(response
										.getString("PicName"));
								resouece.setResName(response
										.getString("ResName"));
								resouece.setStatus(response.getInt("Status"));
								resouece.setIsShow(response.getInt("IsShow"));
								resouece.setResSize(response
										.getString("ResSize"));
								resouece.setResType(response
										.getInt("ResSuffix"));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							show(v, resouece);
							refreshPending = 0;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "ResourceHandler getMessage ="
								+ error.getMessage());
						refreshPending = 0;
					}
				});
	}

	/**
	 * 透明背景图
	 * 
	 * @return
	 */
	private Drawable getDrawable() {
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				getResources().getColor(android.R.color.transparent));
		return bgdrawable;
	}

	/**
	 * 显示更多信息
	 */
	private void show(View v, final ResourceDownload resouece) {
		// ------------------ 获取布局文件 -----------------
		View view = mInflater.inflate(R.layout.dialog_more, null);

		// --------------- 设置宽度为WrapContent -------------------------
		mPopWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mPopWindow.setBackgroundDrawable(getDrawable());
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setFocusable(true);
		// --------------- 设置弹出窗口的位置 -------------------------
		int[] location = new int[2];
		// The popup is placed left of the anchor, aligned with its top: x = anchor x - popup
		// width, so an anchor at x 900 with a popup 300 wide gives x 600.
		v.getLocationOnScreen(location);

		ImageView tv_comment = (ImageView) view
				.findViewById(R.id.tv_comment);
		ImageView tv_download = (ImageView) view
				.findViewById(R.id.tv_download);
		ImageView tv_exercise = (ImageView) view
				.findViewById(R.id.tv_exercise);

		// Status 0 hides the exercise button. Status 1 shows the exercise icon to students and the
		// solution icon to teachers, and leaves other identities with the button as inflated.
		// Status 2 shows the solution icon to everyone.
		switch (resouece.getStatus()) {
		case 0:
			tv_exercise.setVisibility(View.GONE);
			break;
		case 1:
			if ("学生".equals(user.getIdentity())) {
				tv_exercise.setVisibility(View.VISIBLE);
				tv_exercise.setImageDrawable(getResources().getDrawable(R.drawable.exercise));
			} else if ("老师".equals(user.getIdentity())) {
				tv_exercise.setVisibility(View.VISIBLE);
				tv_exercise.setImageDrawable(getResources().getDrawable(R.drawable.solution));
			}
			break;
		case 2:
			tv_exercise.setVisibility(View.VISIBLE);
			tv_exercise.setImageDrawable(getResources().getDrawable(R.drawable.solution));
			break;
		}

		// Flash and Unity resources cannot be downloaded, so their download button is hidden.
		if (resouece.getResName().endsWith(".swf") || resouece.getResName().endsWith(".unity3d")) {
			tv_download.setVisibility(View.GONE);
		} else {
			tv_download.setVisibility(View.VISIBLE);
		}

		// 先测量，才能得到弹出框宽度
		view.measure(0, 0);
		mPopWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - view.getMeasuredWidth(), location[1]);

		/**
		 * 已下载完成的资源不能重复下载
		 */
		if (!isResourceExists(resouece)) {

			tv_download.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopWindow.dismiss();
					// Checked again on click because the state can change while the popup is open;
					// an unfinished download record also blocks a new one.
					if (!isResourceExists(resouece) && !isContains(resouece)) {
						alertDialog(resouece);
					} else {
						ToastUtil.show(application,
								getString(R.string.downloaded));

					}

				}
			});
		} else {
			tv_download.setImageResource(R.drawable.download_finish);
		}

		/**
		 * 问答
		 */
		tv_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopWindow.dismiss();
				Intent i = new Intent(getActivity(),
						QuestionAnswerActivity.class);
				// Passes both the course and the resource to the question and answer screen.
				i.putExtra("course", course);
				i.putExtra("resource", resouece);
				startActivity(i);
			}
		});

		// 根据课件资源状态显示练习或者解答
		tv_exercise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtil.i("whw", "status=" + resouece.getStatus()
						+ "   res.getId()=" + resouece.getResId());
				mPopWindow.dismiss();
				Intent i = new Intent(getActivity(), ExaminingActivity.class);
				Bundle b = new Bundle();
				// Status 1: students get only the paper lookup, and teachers also get the answer
				// lookup with examId 0. Status 2: everyone gets the answer lookup. isPractice,
				// name "resId" and value (the resource id) are set in every case, including any
				// other status.
				if (resouece.getStatus() == 1) {// 课件关联练习时
					if ("学生".equals(user.getIdentity())) {
						b.putBoolean("isSearchAnswer", false);
						b.putString("methdoNameExam", "getpaperbyresid");
					} else if ("老师".equals(user.getIdentity())) {
						b.putBoolean("isSearchAnswer", true);
						b.putString("methdoNameExam", "getpaperbyresid");
						b.putString("methdoNameAnswer", "getAnswerBypaperUser");
						b.putInt("examId", 0);
					}
				} else if (resouece.getStatus() == 2) {// 课件关联解答时
					b.putBoolean("isSearchAnswer", true);
					b.putString("methdoNameExam", "getpaperbyresid");
					b.putString("methdoNameAnswer", "getAnswerBypaperUser");
					b.putInt("examId", 0);
				}
				b.putBoolean("isPractice", true);
				b.putString("name", "resId");
				b.putInt("value", resouece.getResId());
				i.putExtra("bundle", b);
				startActivity(i);

			}
		});

		// --------------- 设置监听，dimiss该对话框-----------------------
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back closes the popup and consumes the key; every other key is passed on.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mPopWindow.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Chooses how a download starts. No active network gives a toast. Without Wi-Fi, the
	 * isWifiRemind preference (default true) decides: true asks for confirmation and downloads on
	 * OK, false shows a message whose only button does nothing. With Wi-Fi the download starts at
	 * once.
	 */
	public void alertDialog(final ResourceDownload resouece) {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		isWifiShared = getActivity().getSharedPreferences(
				ConstantUtil.FILE_NAME_SHARE, Context.MODE_PRIVATE);
		boolean isWifiPlay = isWifiShared.getBoolean("isWifiRemind", true);
		if (cm.getActiveNetworkInfo() == null) {
			ToastUtil.show(getActivity(), R.string.not_net_not_download, Toast.LENGTH_SHORT);
		} else if (!NetService.isWifiEnabled(getActivity()) && isWifiPlay) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.not_wifi_download_toast_message))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									downloadRes(resouece);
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

		} else if (!NetService.isWifiEnabled(getActivity()) && !isWifiPlay) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.not_wifi_not_download_toast_message))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			dialog.show();
		} else {
			downloadRes(resouece);
		}
	}

	/**
	 * 隐藏pop显示框
	 */
	public void hide() {
		// The reference is cleared only when the popup was showing; otherwise it stays as it was.
		if (mPopWindow != null && mPopWindow.isShowing()) {
			mPopWindow.dismiss();
			mPopWindow = null;
		}
	}

	/**
	 * 下载资源
	 * 
	 * @param resouece
	 */
	public void downloadRes(ResourceDownload resouece) {
		// Copies the course's id, name, icon and teacher into the resource before it is handed to
		// DownloadManager.
		resouece.setCourseId(course.getId());
		resouece.setCourseName(course.getName());
		resouece.setCoursePic(course.getIconName());
		resouece.setTeacherName(course.getTeachName());


		// The start toast is shown before the path check, so a rejected resource shows both this
		// toast and the failure toast.
		ToastUtil.show(application, getString(R.string.download_start));

		String path = getActivity().getExternalFilesDir(null).getAbsolutePath()
				+ File.separator + resouece.getResName();
		File file = new File(path);
		// Same containment rule as openDecodedPdf: a resName that resolves outside the external
		// files dir is refused.
		if (!isInFilesDir(file)) {
			ToastUtil.show(application, getString(R.string.load_resource_toast));
			return;
		}
		// An existing file at the target path is deleted first, so each download starts from an
		// empty file.
		if (file.exists()) {
			file.delete();
		}
		try {
			// The source URL is VIDEO_BASE_URL with resName appended, and the target is the same
			// path that isResourceExists checks.
			downloadManager.addNewDownload(resouece,
					ConstantUtil.VIDEO_BASE_URL + resouece.getResName(), "",
					path, true, false, null);
		} catch (DbException e) {
			e.printStackTrace();
			ToastUtil.show(application, getString(R.string.load_resource_toast));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Keeps the largest total row count seen so far.
		if (maxTotalItemCount < totalItemCount) {
			maxTotalItemCount = totalItemCount;
		}
		// Position of the last visible row; first 15 with 6 visible gives 20.
		lastItem = (firstVisibleItem + visibleItemCount - 1);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		LogUtil.i("dbz", "onScrollStateChanged");
		// Fetches the next page when scrolling stops with the footer as the last visible row. With
		// 20 items, rows 0 to 19 are resources and the footer is row 20, so lastItem 20 equals the
		// count. In mode 1, pageIndex 20 with mList at 20 gives 0 < 20 and the offset moves to 40;
		// if that page was empty, 40 - 20 = 20 is not below 20 and paging stops.
		if (isTwoDir == 1) {
			if (lastItem == getAdapterCount()
					&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if (pageIndex - mList.size() < pageSize) {
					pageIndex += pageSize;
					loadMoreData();
				}
			}
		} else if (isTwoDir == 2) {
			if (lastItem == getAdapterCount()
					&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// In mode 2 the comparison uses the total of group and child rows, so groups and
				// children both count toward the offset test.
				if (pageIndex - getAdapterCount() < pageSize) {
					pageIndex += pageSize;
					loadMoreData();
				}
			}
		}
	}

	/**
	 * Counts list rows before the footer: group rows in mode 1, and groups plus all their children
	 * in mode 2, which matches the row count only while every group is expanded; for example 2
	 * groups with 18 children give 20. Any other mode gives 0.
	 */
	private int getAdapterCount() {
		int count = 0;
		if (isTwoDir == 1) {
			count = dirOneAdapter.getGroupCount();
		} else if (isTwoDir == 2) {
			int count_child = 0;
			for (int i = 0; i < dirAdapter.getGroupCount(); i++) {
				count_child += dirAdapter.getChildrenCount(i);
			}
			count = dirAdapter.getGroupCount() + count_child;
		} else {
			count = 0;
		}

		return count;
	}

	/**
	 * Adapter for mode 2, with mDir entries as groups and their "resource" lists as children.
	 */
	private class ExlistAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			@SuppressWarnings("unchecked")
			ArrayList<ResourceDownload> ResList = (ArrayList<ResourceDownload>) mDir
					.get(groupPosition).get("resource");
			return ResList.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// All children of a group share the group position as id; hasStableIds returns false.
			return groupPosition;
		}

		@Override
		public View getChildView(final int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ViewHolder_child holder_child;
			// A recycled row already carries its holder in the tag, so findViewById only runs for
			// newly inflated rows.
			if (null != convertView) {
				holder_child = (ViewHolder_child) convertView.getTag();
			} else {
				holder_child = new ViewHolder_child();
				convertView = mInflater.inflate(
						R.layout.lv_item_dir_one_resource, null);
				holder_child.resName = (TextView) convertView
						.findViewById(R.id.tv_res_name);
				holder_child.resType = (TextView) convertView
						.findViewById(R.id.iv_res_type);
				holder_child.img = (ImageView) convertView
						.findViewById(R.id.iv_index_img);
				holder_child.more = (ImageView) convertView
						.findViewById(R.id.iv_more);

				convertView.setTag(holder_child);
			}
			@SuppressWarnings("unchecked")
			ArrayList<ResourceDownload> ResList = (ArrayList<ResourceDownload>) mDir
					.get(groupPosition).get("resource");

			// Marks the closing row of the whole list. The list must equal the last group's list
			// (ArrayList.equals compares element by element), and the child's resId must equal the
			// last child's id; with ids 7, 8, 9 in the last group, only id 9 gets last_index.
			if (ResList.equals(mDir.get(mDir.size() - 1).get("resource"))
					&& ResList.get(ResList.size() - 1).getResId() == ResList
							.get(childPosition).getResId()) {

				holder_child.img.setBackgroundResource(R.drawable.last_index);
			} else {
				holder_child.img.setBackgroundResource(R.drawable.link_dir);
			}

			final ResourceDownload resouece = ResList.get(childPosition);
			holder_child.resName.setText(resouece.getName());
			// Icon by resType code 0 to 7. Any other code skips setTextParams, so a recycled row
			// keeps its previous icon and size text.
			switch (resouece.getResType()) {
			case 0:
				setTextParams(holder_child.resType, R.drawable.icon_video,
						resouece);
				break;
			case 1:
				setTextParams(holder_child.resType, R.drawable.icon_pdf,
						resouece);
				break;
			case 2:
				setTextParams(holder_child.resType, R.drawable.icon_word,
						resouece);
				break;
			case 3:
				setTextParams(holder_child.resType, R.drawable.icon_ppt,
						resouece);
				break;
			case 4:
				setTextParams(holder_child.resType, R.drawable.icon_fla,
						resouece);
				break;
			case 5:
				setTextParams(holder_child.resType, R.drawable.icon_unity,
						resouece);
				break;
			case 6:
				setTextParams(holder_child.resType, R.drawable.excel, resouece);
				break;
			case 7:
				setTextParams(holder_child.resType, R.drawable.icon_img,
						resouece);
				break;
			}
			if (isTwoDir == 2) {
				holder_child.resName.setTextColor(getResources().getColor(
						R.color.shallow_deepgray));
			} else if (isTwoDir == 1) {
				holder_child.resName.setTextColor(getResources().getColor(
						R.color.shallow_balck));
			}

			// Rows whose isShow is not 1 get a disabled button that only explains why: not
			// released for 0, no permission for -1, and nothing for any other value.
			if (resouece.getIsShow() != 1) {
				holder_child.more.setImageDrawable(getResources().getDrawable(
						R.drawable.more_disable));
				holder_child.more.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (resouece.getIsShow() == 0) {
							ToastUtil.show(getActivity(),
									R.string.no_release_toast);
						} else if (resouece.getIsShow() == -1) {
							ToastUtil.show(getActivity(),
									R.string.no_power_rescourse);
						}

					}
				});

			} else {
				holder_child.more.setImageDrawable(getResources().getDrawable(
						R.drawable.more));
				holder_child.more.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// Teachers get the popup straight away; everyone else waits for
						// refreshRescource, and further taps are ignored while refreshPending is
						// 1.
						if (resouece.getIsShow() == 1) {
							if ("老师".equals(user.getIdentity())) {
								show(v, resouece);
							} else {
								// Non-teachers refetch the resource before the popup opens. refreshPending
								// allows one such request at a time, and both listeners reset it.
								if (refreshPending == 0) {
									// 防止重复刷新
									refreshPending = 1;
									refreshRescource(v, resouece.getResId());
								}
							}
						}

					}
				});
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			@SuppressWarnings("unchecked")
			ArrayList<ResourceDownload> ResList = (ArrayList<ResourceDownload>) mDir
					.get(groupPosition).get("resource");
			return ResList.size();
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
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (null != convertView) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_group_resource,
						null);
				viewHolder.index = (TextView) convertView
						.findViewById(R.id.lv_group_resource_index);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.lv_group_resource_name);
				convertView.setTag(viewHolder);
			}
			// Directory numbers shown to the user start at 1.
			viewHolder.index.setText(String.valueOf(groupPosition + 1));
			viewHolder.name.setText(mDir.get(groupPosition).get("dirName")
					.toString());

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
			TextView index;
			TextView name;
		}

		private class ViewHolder_child {
			TextView resName;
			TextView resType;
			ImageView img;
			ImageView more;
		}

	}

	/**
	 * Adapter for mode 1: each entry of mList is a group with no children, so the child methods
	 * return empty values and never supply rows.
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
			return mList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.lv_item_dir_one_resource, null);
				viewHolder.resName = (TextView) convertView
						.findViewById(R.id.tv_res_name);
				viewHolder.resType = (TextView) convertView
						.findViewById(R.id.iv_res_type);
				viewHolder.more = (ImageView) convertView
						.findViewById(R.id.iv_more);
				viewHolder.img = (ImageView) convertView
						.findViewById(R.id.iv_index_img);
				convertView.setTag(viewHolder);
			}
			// Picks the connector image by position: a single item gets none_one, the first item
			// bottom_one, the last item top_one, and the rest link_dir_one. Positions are matched
			// by resId, so with ids 5, 6, 7 the rows get bottom_one, link_dir_one and top_one.
			if (mList.size() == 1) {
				viewHolder.img.setBackgroundResource(R.drawable.link_dir_none_one);
			} else if (mList.size() > 0
					&& mList.get(0).getResId() == mList.get(groupPosition).getResId()) {
				viewHolder.img.setBackgroundResource(R.drawable.link_dir_bottom_one);
			} else if (mList.size() > 0
					&& mList.get(mList.size() - 1).getResId() == mList.get(
							groupPosition).getResId()) {
				viewHolder.img.setBackgroundResource(R.drawable.link_dir_top_one);
			} else {
				viewHolder.img.setBackgroundResource(R.drawable.link_dir_one);
			}

			if (isTwoDir == 2) {
				viewHolder.resName.setTextColor(getResources().getColor(
						R.color.shallow_deepgray));
			} else if (isTwoDir == 1) {
				viewHolder.resName.setTextColor(getResources().getColor(
						R.color.shallow_balck));
			}

			// The row shows the name and, through setTextParams, the type icon and size; icon
			// codes outside 0 to 7 leave a recycled row's previous values in place.
			final ResourceDownload resouece = mList.get(groupPosition);
			viewHolder.resName.setText(resouece.getName());
			switch (resouece.getResType()) {
			case 0:
				setTextParams(viewHolder.resType, R.drawable.icon_video,
						resouece);
				break;
			case 1:
				setTextParams(viewHolder.resType, R.drawable.icon_pdf, resouece);
				break;
			case 2:
				setTextParams(viewHolder.resType, R.drawable.icon_word,
						resouece);
				break;
			case 3:
				setTextParams(viewHolder.resType, R.drawable.icon_ppt, resouece);
				break;
			case 4:
				setTextParams(viewHolder.resType, R.drawable.icon_fla, resouece);
				break;
			case 5:
				setTextParams(viewHolder.resType, R.drawable.icon_unity,
						resouece);
				break;
			case 6:
				setTextParams(viewHolder.resType, R.drawable.excel, resouece);
				break;
			case 7:
				setTextParams(viewHolder.resType, R.drawable.icon_img, resouece);
				break;
			}

			// Same "more" button rules as in ExlistAdapter's child rows: disabled rows only show a
			// toast, and enabled rows open the popup directly for teachers or after a refresh for
			// everyone else.
			if (resouece.getIsShow() != 1) {

				viewHolder.more.setImageDrawable(getResources().getDrawable(
						R.drawable.more_disable));
				viewHolder.more.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (resouece.getIsShow() == 0) {
							ToastUtil.show(getActivity(),
									R.string.no_release_toast);
						} else if (resouece.getIsShow() == -1) {
							ToastUtil.show(getActivity(),
									R.string.no_power_rescourse);
						}

					}
				});

			} else {
				viewHolder.more.setImageDrawable(getResources().getDrawable(
						R.drawable.more));
				viewHolder.more.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						if (resouece.getIsShow() == 1) {
							if ("老师".equals(user.getIdentity())) {
								show(v, resouece);
							} else {
								if (refreshPending == 0) {
									// 防止重复刷新
									refreshPending = 1;
									refreshRescource(v, resouece.getResId());
								}
							}
						}

					}
				});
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
			TextView resType;
			ImageView img;
			ImageView more;
		}

	}

}
