/*
 * Builds the learning tab. It switches a content area between a new-course list and an
 * all-category list, opens search, and launches a QR scanner whose result drives most of the
 * class. A scanned course code is resolved through getCourseById and opens the course page. A
 * scanned resource is checked by isExist against the server, then alertDelDialog offers to play,
 * open or preview it; for a missing PDF, the chain showDownloadDialog, alertDialog and downloadRes
 * queues a download. The view, child fragments and download manager are created once and kept in
 * fields, and the queue checks in isContain and isContains rely on the downloadManager set by
 * initData.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.example.qr_codescan.MipcaActivityCapture;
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

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * @ClassName IndexFragment
 * @Description 学习
 */
public class IndexFragment extends Fragment {
	/**
	 * Request code given to startActivityForResult for the scanner; onActivityResult handles only
	 * this code and ignores any other.
	 */
	private static final int SCANNING_REQUEST_CODE = 1;
	private ImageView mIvSearch;// 搜索
	private ImageView mIvScan;// 扫一扫

	/**
	 * Fragment manager and the transaction being built; switchFragment opens a fresh transaction
	 * before hideFragment reads it, so hideFragment must not be called on its own.
	 */
	private FragmentManager manager;
	private FragmentTransaction transaction;
	private NewCourseFragment newCourseFragment;
	private AllCategoryFragment allCategoryFragment;
	/**
	 * Selects which child list is showing; starting as true makes the first switchFragment show
	 * the new-course list.
	 */
	private boolean isNew = true;
	private ImageButton mImageButton;
	private DownloadManager downloadManager;

	/**
	 * Holds the preferences read by alertDialog for the non-Wi-Fi download reminder.
	 */
	private SharedPreferences isWifiShared;

	/**
	 * Inflated once and reused across view recreations, so the child fragments and their state
	 * survive.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Initialisation runs only on the first call; later calls return the cached view.
		if (rootView == null) {
			manager = getFragmentManager();
			rootView = inflater.inflate(R.layout.fragment_index, container,
					false);
			initView(rootView);
			initData();
		}
		// A reused view may still be attached to the container from the previous time, and a view
		// that has a parent cannot be added to another, so it is detached first.
		ViewGroup viewGroup = (ViewGroup) rootView.getParent();
		if (viewGroup != null) {
			viewGroup.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Wires the three header controls; the toggle button's tag, not a field, decides which list is
	 * shown next.
	 */
	private void initView(View view) {
		mIvSearch = (ImageView) view.findViewById(R.id.iv_search);
		mIvSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SearchActivity.class));
			}
		});
		mIvScan = (ImageView) view.findViewById(R.id.iv_scan);
		mIvScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Started for a result so that onActivityResult receives the scanner's extras
				// under SCANNING_REQUEST_CODE.
				Intent intent = new Intent();
				intent.setClass(getActivity(), MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNING_REQUEST_CODE);

			}
		});
		mImageButton = (ImageButton) view.findViewById(R.id.load_all);
		mImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 Object object = mImageButton.getTag();
				 LogUtil.i("whw","mImageButton tag="+object);
				 // switchFragment writes the tag: tag_down while the new list shows and tag_up
				 // while the category list shows, so each click flips to the other list. A tag
				 // matching neither leaves the view unchanged.
				 if(getString(R.string.tag_up).equals(object)){
					 isNew = true;
					 switchFragment();
				 }else if(getString(R.string.tag_down).equals(object)){
					 isNew = false;
					 switchFragment();
				 }
				
			}
		});
	}

	private void initData() {
		// Must be set before any scan result is handled, because isContain, isContains and
		// downloadRes all read it.
		downloadManager = DownloadService.getDownloadManager(getActivity());
		switchFragment();
	}

	/**
	 * Hides whichever children already exist, then adds the wanted one on first use or shows it
	 * again. Each child is therefore created at most once and keeps its state while hidden. The
	 * button image and tag are then set to point at the other list.
	 */
	private void switchFragment() {
		transaction = manager.beginTransaction();
		hideFragment();
		if (isNew) {
			if (newCourseFragment == null) {
				newCourseFragment = new NewCourseFragment();
				transaction.add(R.id.sub_content, newCourseFragment);
			} else {
				transaction.show(newCourseFragment);
			}
			transaction.commit();
			mImageButton.setBackgroundResource(R.drawable.all_down);
			mImageButton.setTag(getString(R.string.tag_down));
		} else {
			if (allCategoryFragment == null) {
				allCategoryFragment = new AllCategoryFragment();
				transaction.add(R.id.sub_content, allCategoryFragment);
			} else {
				transaction.show(allCategoryFragment);
			}
			transaction.commit();
			mImageButton.setBackgroundResource(R.drawable.all_up);
			mImageButton.setTag(getString(R.string.tag_up));
		}
	}

	private void hideFragment() {
		if (newCourseFragment != null) {
			transaction.hide(newCourseFragment);
		}
		if (allCategoryFragment != null) {
			transaction.hide(allCategoryFragment);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.i("whw","IndexFragment---onDestroyView");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the scanner is handled; a cancelled scan does nothing, and data
		// is assumed to carry extras when the result is OK.
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			// 处理扫描结果（在界面上显示）
			if (resultCode == getActivity().RESULT_OK) {
				Bundle bundle = data.getExtras();
				// A courseId of "-1" marks a course code, and the picName extra then carries the
				// course id sent to getCourseById; any other courseId marks a resource. A missing
				// courseId extra would throw here.
				if (bundle.getString("courseId").equals("-1")) {// 判断是
																// 公开课还是资源
					Map<String, String> params = new HashMap<String, String>();
					params.put("method", "getCourseById");
					params.put("courseId", bundle.getString("picName"));
					NetService
							.getInstance()
							.request(
									IndexFragment.this,
									"ServiceHandler/CourseHandler.ashx",
									params,
									new Response.Listener<JSONObject>() {

										public void onResponse(JSONObject response) {
											LogUtil.i("whw",
													"getCourseById response="
															+ response);
											// Every field is read with a required getter, so one
											// missing or non-numeric key throws JSONException,
											// which is only printed, and the course page is not
											// opened.
											Course course = new Course();
											try {
												course.setId(response
														.getString("Id"));
												course.setName(response
														.getString("Name"));
												course.setContent(response
														.getString("Content"));
												course.setIconName(response
														.getString("PicName"));
												course.setResTotal(response
														.getString("Total"));
												course.setClickCount(response
														.getString("ClickCount"));
												course.setTeachName(response
														.getString("TeachName"));
												course.setTeachDetail(response
														.getString("TeachDetail"));
												course.setStar((float) response.getDouble("Star"));
												course.setAttention(response.getInt("AttentionStatus"));//关注状态
												course.setResMenuStatus(response.getInt("ResMenuStatus"));//菜单状态
												
												Intent intent = new Intent(getActivity(),MicroCourseTwoActivity.class);
												intent.putExtra("course", course);
												startActivity(intent);
											} catch (JSONException e) {
												e.printStackTrace();
											}

										}
									}, new Response.ErrorListener() {

										@Override
										public void onErrorResponse(
												VolleyError error) {
											// Network failures are only logged; the user gets no
											// message.
											LogUtil.i("whw",
													"getCourseById getMessage ="
															+ error.getMessage());

										}
									});
				} else {

					// Builds the resource from the scanned extras. id and resType go through
					// Integer.parseInt, so a non-numeric value throws NumberFormatException before
					// isExist runs.
					ResourceDownload res = new ResourceDownload();
					res.setName(bundle.getString("name"));
					res.setResName(bundle.getString("resName"));
					res.setResId(Integer.parseInt(bundle.getString("id")));
					res.setPicName(bundle.getString("picName"));
					res.setResType(Integer.parseInt(bundle.getString("resType")));
					res.setResSize(bundle.getString("resSize"));
					res.setCourseId(bundle.getString("courseId"));
					res.setCourseName(bundle.getString("courseName"));
					res.setCoursePic(bundle.getString("coursePic"));
					res.setTeacherName(bundle.getString("teacher"));
					isExist(res);
				}
			}
			break;
		}
	}

	/**
	 * Looks the scanned resource up by id and compares the server copy with the scanned one before
	 * anything opens. The server supplies the resource fields, while the course id, name, picture
	 * and teacher are copied from the scanned data.
	 */
	public void isExist(final ResourceDownload res) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getJSONResourceById");
		params.put("resourceId", String.valueOf(res.getResId()));
		NetService.getInstance().request(this,
				"ServiceHandler/ResourceHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						LogUtil.i("dbz", "response=" + response.toString());
						if (!TextUtils.isEmpty(response.toString())) {
							try {
								// An Id of "0" means the server has no such resource. A response
								// without Id throws JSONException, which is caught below with no
								// message to the user.
								if (response.getString("Id")
										.equals("0")) {
									ToastUtil.show(getActivity(),R.string.resource_not_exist);
								} else {
									ResourceDownload resource = new ResourceDownload();
									resource.setResId(Integer
											.parseInt(response
													.getString("Id")));
									resource.setName(response
											.getString("Name"));
									resource.setCreateTime(response
											.getString("CreateTime"));
									resource.setPicName(response
											.getString("PicName"));
									resource.setResName(response
											.getString("ResName"));
									resource.setStatus(response
											.getInt("Status"));
									resource.setIsShow(response
											.getInt("IsShow"));
									resource.setResSize(response
											.getString("ResSize"));
									resource.setResType(response
											.getInt("ResSuffix"));
									resource.setCourseId(res.getCourseId());
									resource.setCourseName(res.getCourseName());
									resource.setCoursePic(res.getCoursePic());
									resource.setTeacherName(res
											.getTeacherName());
									// The image check uses the scanned name. A released image whose
									// server name matches opens online straight away; any other goes
									// through the name and IsShow checks below.
									if ((res.getResName().endsWith(".png")
											|| res.getResName()
													.endsWith(".PNG")
											|| res.getResName()
													.endsWith(".jpg"))
											&& resource.getResName().equals(res.getResName())
											&& resource.getIsShow() == 1) {// 图片直接在线显示

										// Only ".png", ".PNG" and ".jpg" pass the image test, so a
										// name such as "a.JPG" takes the other branch.
										// ShowImageActivity gets the bare file name with isLocal
										// false and the server base address, so the local path
										// built here plays no part.
										String path = getActivity()
												.getExternalFilesDir(null)
												.getAbsolutePath()
												+ File.separator
												+ res.getResName();

										LogUtil.i("whw", "downloadPdf path="
												+ path);
										File file = new File(path);
										boolean[] isLocal = { false };

										String[] imagesName = { res
												.getResName() };
										Intent intent = new Intent();
										intent.putExtra("imagesName",
												imagesName);
										intent.putExtra("isLocal", isLocal);
										intent.putExtra("index", 0);
										intent.putExtra("address",
												ConstantUtil.BASE_URL
														+ "VedioPlay/");
										intent.setClass(getActivity(),
												ShowImageActivity.class);
										startActivity(intent);

									} else {
										// Outside the direct image case, a server ResName that
										// differs from the scanned one is reported as missing.
										// When the names match, IsShow picks the outcome: 0 not
										// released, -1 no permission, 1 ask through
										// alertDelDialog, and any other value shows nothing.
										if (!resource.getResName().equals(
												res.getResName())) {
											ToastUtil.show(getActivity(),R.string.resource_not_exist);
										} else {
											if (resource.getIsShow() == 0) {
												ToastUtil.show(getActivity(),R.string.no_release_toast);
											} else if (resource.getIsShow() == -1) {
												ToastUtil.show(getActivity(),R.string.no_power_rescourse);
											} else if (resource.getIsShow() == 1) {// 可访问/已发布
												alertDelDialog(resource);
											}
										}
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							ToastUtil.show(getActivity(),R.string.resource_not_exist);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "NormalPostRequest getMessage ="
								+ error.getMessage());
					}
				});
	}

	/**
	 * 消息提示确认框
	 */
	public void alertDelDialog(final ResourceDownload res) {
		// Picks the dialog title from the file extension: ".flv" asks to play, ".pdf" and the
		// image extensions ask to open, and ".swf" or ".unity3d" only show a toast. Any other
		// extension keeps the empty title, and the confirm button then does nothing.
		String message = "";
		if (res.getResName().endsWith(".flv")) {
			message = getString(R.string.is_play);
		} else if (res.getResName().endsWith(".pdf")
				|| res.getResName().endsWith(".png")
				|| res.getResName().endsWith(".PNG")
				|| res.getResName().endsWith(".jpg")) {
			message = getString(R.string.is_open);
		} else if (res.getResName().endsWith(".swf")
				|| res.getResName().endsWith(".unity3d")) {
			ToastUtil.show(getActivity(),getString(R.string.not_open_swf));
			return;
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(message)
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The confirm action repeats the extension test; a ".flv" resource
								// is passed whole to VideoViewBuffer.
								if (res.getResName().endsWith(".flv")) {

									Intent intent = new Intent();
									intent.setClass(getActivity(),
											VideoViewBuffer.class);
									intent.putExtra("resource", res);
									startActivity(intent);

								} else if (res.getResName().endsWith(".pdf")) {
									String path = getActivity()
											.getExternalFilesDir(null)
											.getAbsolutePath()
											+ File.separator + res.getResName();
									LogUtil.i("whw", "downloadPdf path="
											+ path);

									File file = new File(path);
									// A PDF opens from local storage when its file is present.
									// Otherwise an already queued resource only gets a notice, and
									// with no active network a new download is refused.
									if (file.exists()) {
										startPDFActivity(path, res.getName());
									} else {
										if (isContain(res)) {
											ToastUtil.show(getActivity(),R.string.downloading_tip, Toast.LENGTH_SHORT);
										} else {

											ConnectivityManager connManager = (ConnectivityManager) getActivity()
													.getSystemService(
															Context.CONNECTIVITY_SERVICE);
											NetworkInfo networkInfo = connManager
													.getActiveNetworkInfo();
											if (networkInfo == null) {
												ToastUtil.show(getActivity(),R.string.not_net_not_open, Toast.LENGTH_SHORT);
											} else {
												// Two more steps follow before a download starts:
												// the confirmation in showDownloadDialog, then the
												// network checks in alertDialog.
												showDownloadDialog(res);
											}

										}
									}
								} else if (res.getResName().endsWith(".png")
										|| res.getResName().endsWith(".PNG")
										|| res.getResName().endsWith(".jpg")) {

									String path = getActivity()
											.getExternalFilesDir(null)
											.getAbsolutePath()
											+ File.separator + res.getResName();

									LogUtil.i("whw", "downloadPdf path="
											+ path);
									File file = new File(path);
									// A stored image goes through startImgActivity. A missing
									// image that is not queued is shown online, the same way as in
									// isExist.
									if (file.exists()) {

										startImgActivity(path, res.getName(),res);

									} else {
										if (isContain(res)) {
											ToastUtil.show(getActivity(),R.string.downloading_tip, Toast.LENGTH_SHORT);
										} else {
											boolean[] isLocal = { false };
											String[] imagesName = { res
													.getResName() };
											Intent intent = new Intent();
											intent.putExtra("imagesName",
													imagesName);
											intent.putExtra("isLocal", isLocal);
											intent.putExtra("index", 0);
											intent.putExtra(
													"address",
													ConstantUtil.BASE_URL
															+ "VedioPlay/");
											intent.setClass(getActivity(),
													ShowImageActivity.class);
											startActivity(intent);
										}
									}
								}
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * True when any queued entry has the same resource id, whatever its state, so a finished
	 * download also counts. For queued ids 4, 7 and 9 and a lookup of 7, the loop stops at the
	 * second entry.
	 */
	private boolean isContain(ResourceDownload res) {
		boolean isContain = false;
		List<ResourceDownload> resources = downloadManager.getResourceList();
		for (ResourceDownload queued : resources) {

			if (res.getResId() == queued.getResId()) {
				isContain = true;
				break;
			}
		}
		return isContain;
	}

	/**
	 * 进入PDF
	 */
	private void startPDFActivity(String path, String resName) {
		Intent intent;
		// The plain file path is passed as the intent data. The display name, not the file name,
		// goes in the resName extra.
		Uri uri = Uri.parse(path);
		intent = new Intent(getActivity(), PDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.putExtra("resName", resName);
		startActivity(intent);
	}

	/**
	 * Reads the stored image, rebuilds its bytes into temp.png and shows that file. Any exception,
	 * including a missing file, is swallowed with no message.
	 */
	private void startImgActivity(String path, String resName,ResourceDownload resource) {
		try {
			String storedPath = getActivity()
					.getExternalFilesDir(null).getAbsolutePath()
					+ File.separator + resource.getResName();
			File file = new File(storedPath);
			FileInputStream is = new FileInputStream(path);

			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			ByteArrayOutputStream headerStream = new ByteArrayOutputStream();

			byte[] tmpbuf = new byte[1024];
			byte[] header = new byte[3];
			// The first three bytes are taken off into headerStream and are not part of the bytes
			// written to temp.png.
			is.read(header, 0, 3);
			headerStream.write(header, 0, 3);

			int count;
			while ((count = is.read(tmpbuf)) != -1) {

				// Each full 1024-byte read keeps only its first 1020 bytes, while a shorter read
				// is kept whole. For a 2051-byte file read in full blocks: 3 header bytes come
				// off, then two reads of 1024 give 2040 bytes, and the next read returns -1.
				if (count == 1024) {
					outstream.write(tmpbuf, 0, 1020);
				} else {
					outstream.write(tmpbuf, 0, count);
				}

			}
			is.close();
			byte[] decoded = outstream.toByteArray();
			outstream.close();

			// A resource whose download is not yet in SUCCESS state only gets a wait notice, even
			// though its file was already read above.
			if (isContains(resource)) {
				ToastUtil.show(getActivity(), getString(R.string.downloading_waitting));
			} else {

				String tempPath = getActivity()
						.getExternalFilesDir(null).getAbsolutePath()
						+ File.separator + "temp.png";
				// temp.png is overwritten on each call, so only the latest preview is kept there.
				getFileFromBytes(decoded,tempPath);
				 // Checks the original file at storedPath, not temp.png, so the preview needs the
				 // downloaded file to still exist.
				 if (file.exists()) {

					// Unlike the online case, the name passed is a full local path and no address
					// extra is set.
					boolean[] isLocal = { true };

					String[] imagesName = { getActivity()
							.getExternalFilesDir(null).getAbsolutePath()
							+ File.separator + "temp.png" };
					Intent intent = new Intent();
					intent.putExtra("imagesName", imagesName);
					intent.putExtra("isLocal", isLocal);
					intent.putExtra("index", 0);
					intent.setClass(getActivity(), ShowImageActivity.class);
					startActivity(intent);
				 }else{
					 ToastUtil.show(getActivity(), getString(R.string.please_download));
				 }
			}
		} catch (Exception e) {
		}

	}

	// 根据byte数组生成文件
	public static File getFileFromBytes(byte[] b, String outputFile) {
		// Writes the whole array to outputFile, replacing any existing content. The File is
		// returned even when writing failed, so the result does not show whether the bytes landed,
		// and errors are only printed. Closing the buffered stream flushes it and closes the file
		// stream beneath it.
		BufferedOutputStream stream = null;
		File file = null;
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
	 * Walks the manager's resource list and download list by the same index, so the two must stay
	 * in step. Unlike isContain, a match counts only while its state is not SUCCESS; a finished
	 * match is passed over and the search goes on, so a later unfinished duplicate still returns
	 * true.
	 */
	public boolean isContains(ResourceDownload resource) {
		for (int i = 0; i < downloadManager.getResourceList().size(); i++) {
			if (downloadManager.getResourceInfo(i).getResId() == resource
					.getResId()) {

				if(downloadManager.getDownloadInfo(i).getState()!=HttpHandler.State.SUCCESS){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 消息提示确认框
	 */
	public void showDownloadDialog(final ResourceDownload resource) {

		// Confirm hands on to alertDialog, which makes the network checks; cancel just closes the
		// dialog.
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.is_download))
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								alertDialog(resource);

							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Chooses by network. With none, a toast refuses; on Wi-Fi the download starts at once; on
	 * other networks the isWifiRemind preference, default true, decides. With the reminder on, the
	 * user may confirm and download; with it off, a notice is shown and nothing is downloaded.
	 */
	public void alertDialog(final ResourceDownload resource) {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		isWifiShared = getActivity().getSharedPreferences(ConstantUtil.FILE_NAME_SHARE,Context.MODE_PRIVATE);
		// 是否为2G、3G、4G网络提示开启
		boolean isWifiPlay = isWifiShared.getBoolean("isWifiRemind", true);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null) {
			ToastUtil.show(getActivity(),R.string.not_net_not_download, Toast.LENGTH_SHORT);
		} else {// 网络可用
				// 非wifi的情况	true表示开启提示框 false表示关闭了提示框
			if (!NetService.isWifiEnabled(getActivity()) && isWifiPlay) {
				android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(
						getActivity())
						.setMessage(
								getString(R.string.not_wifi_download_toast_message))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										downloadRes(resource);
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
			} else if (!NetService.isWifiEnabled(getActivity()) && !isWifiPlay) {// 非wifi的情况	true表示开启提示框 false表示关闭了提示框
				android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(
						getActivity())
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
			} else {
				downloadRes(resource);
			}
		}
	}

	/**
	 * 启动下载服务
	 */
	public void downloadRes(ResourceDownload resource) {
		// The target path is the app's external files directory plus the server-supplied ResName,
		// and the URL appends the same name to VIDEO_BASE_URL for every type. isInsideDir rejects
		// a name that resolves outside the directory, such as "../x.pdf", before anything is
		// deleted. An existing file is removed before queueing, so a stored copy is lost even if
		// queueing then fails with DbException, which shows the failure toast.
		File baseDir = getActivity().getExternalFilesDir(null);
		String path = baseDir.getAbsolutePath()
				+ File.separator + resource.getResName();
		File file = new File(path);
		if (!isInsideDir(baseDir, file)) {
			ToastUtil.show(getActivity(),getString(R.string.load_resource_toast));
			return;
		}
		ToastUtil.show(getActivity(),getString(R.string.download_start));
		if (file.exists()) {
			file.delete();
		}
		try {
			downloadManager.addNewDownload(resource,ConstantUtil.VIDEO_BASE_URL
					+ resource.getResName(),"", path, true, false, null);
		} catch (DbException e) {
			e.printStackTrace();
			ToastUtil.show(getActivity(),getString(R.string.load_resource_toast));
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator added to the
	 * base stops a sibling such as ".../files2/x" matching ".../files", and makes the directory
	 * itself fail. If either path cannot be resolved, the file counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
