/*
 * Shows one assignment with the current user's answers to it, and lets a student submit, edit or
 * delete an answer. onCreate reads the assignment id from the launching Intent, builds the views,
 * then sends two requests to the same task handler. One reply fills the title, HTML body, time,
 * teacher and up to three thumbnails. The other fills assignData, which ViewAdapter draws. Submit
 * and edit results come back through onActivityResult and change assignData in place, a delete
 * goes through a confirm dialog and a server call, and onStop asks NetService to cancel requests
 * made with this activity.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.MyListView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the submit and back buttons and as the item listener for the
 * answer list, so onClick and onItemClick below serve this screen's own views.
 */
public class AssignmentDetailActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView tvTitle;
	private WebView wvContent;
	private TextView tvTime;
	private TextView mTeacher;
	private ImageView ivBack;
	private MyListView assignDetailList;
	/** 作业列表数据 */
	private ArrayList<HashMap<String, Object>> assignData;
	private LinearLayout imageLayout;
	private Button butAssign;
	/**
	 * Request codes are matched in onActivityResult. The two result codes, both 2, are the values
	 * that the submit and edit screens must return for a change to be applied.
	 */
	private static final int ASSIGN_REQUEST_DOASSIGN = 1;
	private static final int ASSIGN_RESULT_DOASSIGN = 2;
	private static final int ASSIGN_REQUEST_EDIT = 2;
	private static final int ASSIGN_RESULT_EDIT = 2;
	private String assignmentId;
	private ViewAdapter viewAd;
	private User user;
	private ImageLoader mImageLoader;
	/**
	 * Pixel sizes for each thumbnail, read from dimens in initData before any reply can call
	 * setImageData.
	 */
	private static int IMAGE_HEIGHT;
	private static  int IMAGE_WIDTH;
	/**
	 * One map per picture file name under the key "image". The image viewer is sent every entry,
	 * even when fewer thumbnails are drawn.
	 */
	private ArrayList<HashMap<String, Object>> imageData;
	/**
	 * Row position confirmed in the delete dialog, kept until the delete reply arrives so that
	 * reply knows which row to drop. Only one pending delete is tracked at a time.
	 */
	private int index;
	private LayoutInflater layoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assignment_detail);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		user = application.getCurrentUser();
		// getIntentParams runs before initData, which sends assignmentId. initView runs before initData
		// because the replies write into views and lists created there.
		getIntentParams();
		initView();
		initData();
	}

	@Override
	public void initView() {
		tvTitle = (TextView) findViewById(R.id.assign_detail_title);
		wvContent = (WebView) findViewById(R.id.assign_detail_content);
		tvTime = (TextView) findViewById(R.id.assign_detail_time);
		mTeacher = (TextView) findViewById(R.id.assign_detail_teacher_name);
		assignDetailList = (MyListView) findViewById(R.id.assign_detail_list);
		butAssign = (Button) findViewById(R.id.assign_detail_commit);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		assignData = new ArrayList<HashMap<String, Object>>();
		imageLayout = (LinearLayout) findViewById(R.id.assign_detail_images);
		imageData = new ArrayList<HashMap<String, Object>>();
		mImageLoader = application.getImageLoader();
		assignDetailList.setOnItemClickListener(this);
		butAssign.setOnClickListener(this);
		ivBack.setOnClickListener(this);
	}

	@Override
	public void initData() {
		
		// Read here, before the requests are sent, because setImageData uses these sizes from
		// inside a reply.
		IMAGE_WIDTH = getResources().getDimensionPixelSize(R.dimen.image_width);
		IMAGE_HEIGHT = getResources().getDimensionPixelSize(R.dimen.image_height);
		
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getTaskById");
		params.put("id", assignmentId);
		// Both requests are independent, and their replies may arrive in either order. Each reply
		// writes only its own views and lists, so neither depends on the other.
		loadData(params);
		Map<String, String> param = new HashMap<String, String>();
		param.put("method", "getTaskAnswer");
		param.put("id", assignmentId);
		// The answer request adds the current user's id to the assignment id.
		param.put("userId", user.getUserId());
		loadListData(param);
	}
	
	public void getIntentParams(){
		assignmentId=getIntent().getStringExtra("assignmentId");
	}

	/** 获取作业数据 */
	public void loadData(Map<String, String> params) {
		NetService.getInstance().request(this,
				"ServiceHandler/TaskHandler.ashx",
				params, new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz", response.toString());
							tvTitle.setText(response.getString("Title"));
							// The body is HTML from the server. Scripts and file access are off
							// before it loads, and background colour 0 makes the view transparent.
							wvContent.getSettings().setJavaScriptEnabled(false);
							wvContent.getSettings().setAllowFileAccess(false);
							wvContent.getSettings().setBuiltInZoomControls(false);
							wvContent.getSettings().setSupportZoom(false);
							wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
							wvContent.getSettings().setDefaultTextEncodingName("utf-8");
							wvContent.setBackgroundColor(0);
							wvContent.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
							// A null base URL means relative links in the HTML have no page to
							// resolve against.
							wvContent.loadDataWithBaseURL(null,
									response.getString("Content"), "text/html",
									"utf-8", null);
							tvTime.setText(response.getString("CreateTime"));
							mTeacher.setText(response
									.getString("TeacherName"));
							// Pictures is a semicolon-separated list. For example, "a.jpg;b.jpg"
							// becomes two imageData entries, and an empty value adds no images. A
							// missing key throws JSONException and shows load_fail, but fields set
							// earlier in this reply stay filled.
							if(!TextUtils.isEmpty(response.getString("Pictures"))){
								String[] images=response.getString("Pictures").split(";");
								for(int i=0;i<images.length;i++){
									HashMap<String, Object> hashmap=new HashMap<String, Object>();
									hashmap.put("image", images[i]);
									imageData.add(hashmap);
								}
								setImageData();//填充图片
							}
						} catch (JSONException e) {
							ToastUtil.show(AssignmentDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(AssignmentDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
						Log.e("dbz",
								"NormalPostRequest getMessage ="
										+ error.getMessage());
					}
				});
	}

	/** 获取作业列表数据 */
	public void loadListData(Map<String, String> params) {
		NetService.getInstance().request(this,
				"ServiceHandler/TaskHandler.ashx",
				params, new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz", response.toString());
							JSONArray jsonArr = response
									.getJSONArray("DataList");
							// With an empty DataList no adapter is set. isShow still runs, so the
							// list is hidden and a student gets the submit button.
							if (jsonArr.length() > 0) {
								for (int i = 0; i < jsonArr.length(); i++) {
									HashMap<String, Object> hashmap = new HashMap<String, Object>();
									hashmap.put("id", jsonArr.getJSONObject(i)
											.getString("Id"));
									hashmap.put("picture",
											jsonArr.getJSONObject(i).getString(
													"UserPicName"));
									hashmap.put("name",
											jsonArr.getJSONObject(i).getString(
													"UserName"));
									hashmap.put("time",
											jsonArr.getJSONObject(i).getString(
													"CreateTime"));
									hashmap.put("content",
											jsonArr.getJSONObject(i).getString(
													"Content"));
									assignData.add(hashmap);
								}
								// The adapter wraps the same assignData object, which is why later
								// notifyDataSetChanged calls see edits and removals.
								viewAd = new ViewAdapter(assignData);
								assignDetailList.setAdapter(viewAd);
							}
							isShow();
						} catch (JSONException e) {
							ToastUtil.show(AssignmentDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(AssignmentDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
						Log.e("dbz",
								"NormalPostRequest getMessage ="
										+ error.getMessage());
					}
				});
	}

	/** 判断没有数据时就隐藏list，如果是学生身份，并且没有数据显示按钮，否则隐藏按钮 */
	protected void isShow() {
		// A student with no answer sees the submit button, and one answer hides it. A teacher
		// never sees the button. For example, a student with 1 answer gets no button and a visible
		// list.
		if ("学生".equals(user.getIdentity())
				&& assignData.size() == 0) {
			butAssign.setVisibility(View.VISIBLE);
		} else {
			butAssign.setVisibility(View.GONE);
		}
		if (assignData.size() == 0) {
			assignDetailList.setVisibility(View.GONE);
		} else {
			assignDetailList.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 设置图片
	 */
	public void setImageData() {
		// At most three thumbnails are drawn. With 5 pictures, 3 views are added, yet a tap still
		// passes all 5 names to the viewer.
		int len=imageData.size();
		if(len>3){
			len=3;
		}
		for (int i = 0; i < len; i++) {
			final NetworkImageView imageView = new NetworkImageView(this);
			imageView.setDefaultImageResId(R.drawable.default_icon);
			imageView.setErrorImageResId(R.drawable.error_icon);
			imageView.setImageUrl(ConstantUtil.IMAGE_BASE_URL
					+ imageData.get(i).get("image"), mImageLoader);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					IMAGE_WIDTH, IMAGE_HEIGHT);
			// A child count is never negative, so every thumbnail gets the right margin.
			if (imageLayout.getChildCount() >= 0) {
				LogUtil.i("dbz", "/" + imageLayout.getChildCount());
				lp.rightMargin = getResources().getDimensionPixelSize(
						R.dimen.add_image_margin_xh);
			}
			imageView.setLayoutParams(lp);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The name arrays are built at tap time from imageData, and each picture is
					// flagged as not local, so the viewer loads all of them from the server.
					String[] fileNames=new String[imageData.size()];
					boolean[] isLocal=new boolean[imageData.size()];
					for(int i=0;i<imageData.size();i++){
						fileNames[i] = imageData.get(i).get("image").toString();
						isLocal[i]=false;
					}
					Intent intent = new Intent();
					intent.putExtra("imagesName", fileNames);		//在线图片全名
					intent.putExtra("isLocal", isLocal);		//图片是否为本地
					// Views are added in imageData order, so when the layout starts empty the
					// tapped view's child index equals its picture's position in imageData.
					intent.putExtra("index", imageLayout.indexOfChild(imageView));//点击的图片下标
					intent.setClass(AssignmentDetailActivity.this, ShowImageActivity.class);
					startActivity(intent);
				}
	
			});
			imageLayout.addView(imageView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ASSIGN_REQUEST_DOASSIGN:// 做作业跳转
			switch (resultCode) {
			case ASSIGN_RESULT_DOASSIGN:// 作业添加成功后，接收返回值，并显示
				// The new row is built from the returned extras plus the current user's picture
				// and name. Rebuilding the adapter and calling isShow then shows the list and
				// hides the submit button.
				HashMap<String, Object> hashmap = new HashMap<String, Object>();
				hashmap.put("id", data.getStringExtra("id"));
				hashmap.put("picture", user.getPicture());
				hashmap.put("name", user.getUserName());
				hashmap.put("content", data.getStringExtra("DoAssigmentContent"));
				hashmap.put("time", data.getStringExtra("DoAssigmentDate"));
				assignData.add(hashmap);
				viewAd = new ViewAdapter(assignData);
				assignDetailList.setAdapter(viewAd);
				isShow();
				break;
			}
			break;
		case ASSIGN_REQUEST_EDIT:// 更改作业跳转
			switch (resultCode) {
			case ASSIGN_RESULT_EDIT:// 作业更改成功后，接收返回值，并在0下标位置显示
				// The edit is applied to the first row. A blank content or date extra keeps the
				// old value.
				HashMap<String, Object> hashmap = assignData.get(0);
				if (!TextUtils.isEmpty(data.getStringExtra("DoAssigmentContent"))) {
					hashmap.put("content",
							data.getStringExtra("DoAssigmentContent"));
				}
				if (!TextUtils.isEmpty(data.getStringExtra("DoAssigmentDate"))) {
					hashmap.put("time",
							data.getStringExtra("DoAssigmentDate"));
				}
				// This works without rebuilding the adapter because the adapter holds the same
				// list as assignData.
				viewAd.notifyDataSetChanged();
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 
	 * @函数名 alertDelDialog
	 * @功能描述 删除作业提示框
	 */
	public void alertDelDialog(final int position, final String id) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.is_delete))
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The position is stored only on confirm, so cancelling leaves
								// index unchanged.
								index = position;
								delAnswer(id);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}


	/**
	 * 
	 * @函数名 delAnswer
	 * @功能描述 删除作业
	 */
	public void delAnswer(String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "delTaskAnswerById");
		params.put("id", id);

		NetService.getInstance().request(this,
				"ServiceHandler/TaskHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							// Only a result of "success" removes the row at index. Any other
							// result leaves the list as it was, but isShow still refreshes the
							// button and list visibility.
							if ("success".equals(response.getString("result"))) {
								assignData.remove(index);
								viewAd.notifyDataSetChanged();
								ToastUtil.show(AssignmentDetailActivity.this, R.string.del_success,
										Toast.LENGTH_SHORT);
							}
							isShow();
						} catch (JSONException e) {
							ToastUtil.show(AssignmentDetailActivity.this, R.string.del_fail, 
									Toast.LENGTH_SHORT);
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(AssignmentDetailActivity.this, R.string.del_fail, 
								Toast.LENGTH_SHORT);
						Log.e("dbz","NormalPostRequest getMessage ="+ error.getMessage());
					}
				});
	}

	/**
	 * Draws assignData rows and wires each row's delete and edit buttons to that row's position.
	 */
	class ViewAdapter extends BaseAdapter {
		private ViewHolder viewHolder;
		private ArrayList<HashMap<String, Object>> data;

		public ViewAdapter(ArrayList<HashMap<String, Object>> list) {
			data = list;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled rows carry their ViewHolder as the tag. The viewHolder field is reused on
			// every call and holds only the row being bound.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.assignment_detail_item, null);
				viewHolder.picture = (NetworkImageView) convertView
						.findViewById(R.id.assign_detail_img);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.assign_detail_student);
				viewHolder.content = (TextView) convertView
						.findViewById(R.id.assign_detail_content);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.assing_detail_time);
				viewHolder.del = (ImageView) convertView
						.findViewById(R.id.assign_detail_del);
				viewHolder.allContent = (ImageView) convertView
						.findViewById(R.id.assing_detail_allcontent);
				convertView.setTag(viewHolder);
			}
			viewHolder.picture.setDefaultImageResId(R.drawable.default_picture);
			viewHolder.picture.setErrorImageResId(R.drawable.default_picture);
			viewHolder.picture.setImageUrl(ConstantUtil.IMAGE_BASE_URL
					+ data.get(position).get("picture").toString(), mImageLoader);
			viewHolder.name.setText(data.get(position).get("name").toString());
			viewHolder.content.setText(data.get(position).get("content")
					.toString());
			viewHolder.time
					.setText(data.get(position).get("time").toString());
			// The listeners below capture position directly; the tags record the same position on
			// the buttons.
			viewHolder.del.setTag(position);
			viewHolder.allContent.setTag(position);
			//学生身份能进行修改删除；老师身份不能修改删除
			if ("学生".equals(user.getIdentity())) {
				viewHolder.del.setVisibility(View.VISIBLE);
				viewHolder.allContent.setVisibility(View.VISIBLE);
			} else if ("老师"
					.equals(user.getIdentity())) {
				viewHolder.del.setVisibility(View.GONE);
				viewHolder.allContent.setVisibility(View.GONE);
			}
			viewHolder.allContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String id = data.get(position).get("id").toString();
					Intent intent = new Intent();
					intent.setClass(AssignmentDetailActivity.this,
							DoAssignmentEditActivity.class);
					intent.putExtra("Id", id);
					// The edit screen gets the answer id under "Id", and its reply is handled
					// under ASSIGN_REQUEST_EDIT.
					startActivityForResult(intent, ASSIGN_REQUEST_EDIT);
				}
			});
			viewHolder.del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String id = data.get(position).get("id").toString();
					alertDelDialog(position, id);
				}
			});
			return convertView;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position as an Integer rather than the row's map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			NetworkImageView picture;
			TextView name;
			TextView content;
			TextView time;
			ImageView del;
			ImageView allContent;
		}
	}

	@Override
	public void onClick(View v) {
		// The back button only finishes. Submit passes the assignment id and waits for the result
		// handled in onActivityResult.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.assign_detail_commit:
			intent.setClass(this, DoAssignmentActivity.class);
			intent.putExtra("assignmentId", assignmentId);
			startActivityForResult(intent, ASSIGN_REQUEST_DOASSIGN);
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowId) {
		Intent intent = new Intent();
		// The tapped row's answer id is passed under "Id" to the answer detail screen.
		String id = assignData.get(position).get("id").toString();
		intent.putExtra("Id", id);
		intent.setClass(this, DoAssignmentDetailActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		NetService.getInstance().cancleRequest(this);
	}

}
