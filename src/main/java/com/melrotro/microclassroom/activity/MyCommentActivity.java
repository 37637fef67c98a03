/*
 * Lists the current user's own course comments in pages of 20 and lets each one be deleted after
 * confirmation. The first page is requested from initData during onCreate. Further pages come when
 * scrolling stops with the footer as the last visible row, and pageIndex works as a row offset
 * raised by pageSize. Responses are flattened into maps in commentData, which the inner
 * ViewAdapter renders with the user's picture and name on every row. A confirmed delete records
 * the row in index and sends delMyComment, and a "success" reply removes that row; onDestroy
 * cancels requests tagged with this activity.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.User;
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

public class MyCommentActivity extends BaseActivity implements View.OnClickListener,AbsListView.OnScrollListener {
	private ImageView ivBack;
	private ListView lvComment;
	/**
	 * Each map holds string values under "id", "content", "time", "where" and "rating", and the
	 * adapter reads them by those keys.
	 */
	private ArrayList<HashMap<String, Object>> commentData;
	private ViewAdapter viewAd;
	private int index;          //删除的某条评论
	private LinearLayout layout;
	private ImageLoader mImageLoader;
	/**
	 * Set in onCreate before initView, which uses it for the footer, and used again by the adapter
	 * to inflate each row.
	 */
	private LayoutInflater layoutInflater;
	private User user;
	private int pageSize = 20;
	private int pageIndex = 0;
	private int lastItem;
	private View moreView;
	private TextView tv_load_more;
	private ProgressBar pb_load_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_comment);
		layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
		initData();
	}
	@Override
	public void initView() {
		// Read once here; loadData sends its id and every row shows its picture and name, so it
		// has to be set before initData runs.
		user = application.getCurrentUser();
		ivBack = (ImageView) findViewById(R.id.iv_back);
		lvComment = (ListView) findViewById(R.id.my_comment_list);
		layout = (LinearLayout) findViewById(R.id.my_comment_no_content);
		commentData = new ArrayList<HashMap<String, Object>>();
		ivBack.setOnClickListener(this);
		lvComment.setOnScrollListener(this);
		moreView = layoutInflater.inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView.findViewById(R.id.pb_load_progress);
		// Added before initData calls setAdapter, the order older Android releases need for a
		// footer to appear.
		lvComment.addFooterView(moreView);
	}
	@Override
	public void initData() {
		mImageLoader = application.getImageLoader();
		viewAd = new ViewAdapter(commentData);
		lvComment.setAdapter(viewAd);
		loadData();
	}
	/**
	 * Sends the current offset and page size; the footer shows progress until parseData or the
	 * error listener resets it.
	 */
	public void loadData(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getMyComment");
		params.put("userId", user.getUserId());
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);
        NetService.getInstance().request(this, "ServiceHandler/CourseCommentHandler.ashx", params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz", response.toString());
							if(TextUtils.isEmpty(response.toString())){
								ToastUtil.show(MyCommentActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
							}else{
								// A reply without DataList throws JSONException, which the catch
								// below reports with the same failure toast.
								JSONArray jsonArr = response.getJSONArray("DataList");
								parseData(jsonArr);
								// The list is swapped for the empty-state layout only when no
								// comment is held at all, not when a later page comes back empty.
								if(commentData.size()>0){
									layout.setVisibility(View.GONE);
									lvComment.setVisibility(View.VISIBLE);
								}else{
									layout.setVisibility(View.VISIBLE);
									lvComment.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							ToastUtil.show(MyCommentActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(MyCommentActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
						// The page is asked for again by the next scroll to the end; only the first
						// load, at 0, was sent without moving the offset.
						if (pageIndex > 0) {
							pageIndex -= pageSize;
						}
						tv_load_more.setText(R.string.load_more_data);
						pb_load_progress.setVisibility(View.GONE);
						Log.e("dbz", "NormalPostRequest1 getMessage =" + error.getMessage());
					}
				});
        
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		NetService.getInstance().cancleRequest(this);
	}
	
	/**
	 * Appends one map per array element, calling getJSONObject again for each field. An empty
	 * array marks the end with the no-more-data footer. A JSONException part-way keeps the rows
	 * already added but skips the refresh and the footer update.
	 */
	public void parseData(JSONArray jsonArr){
		try {
			if(jsonArr.length()>0){
				for(int i = 0;i<jsonArr.length();i++){
					HashMap<String, Object> hashmap = new HashMap<String, Object>();
					hashmap.put("id", jsonArr.getJSONObject(i).getString("Id"));
					hashmap.put("content", jsonArr.getJSONObject(i).getString("Comment"));
					hashmap.put("time", jsonArr.getJSONObject(i).getString("CreateTime"));
					hashmap.put("where", jsonArr.getJSONObject(i).getString("CourseName"));
					// Kept as text; getView turns it into a float with Float.valueOf, which throws
					// NumberFormatException if the text is not a number.
					hashmap.put("rating", jsonArr.getJSONObject(i).getString("Star"));
					commentData.add(hashmap);
				}
				viewAd.notifyDataSetChanged();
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * The id is read from the row when its button is clicked. The position goes into index only on
	 * confirm, so the reply removes whichever row index names when it arrives.
	 */
	public void alertDelDialog(final int position,final String id) {

		new AlertDialog.Builder(this).setTitle(getString(R.string.is_delete))
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						index = position;
						Map<String, String> params = new HashMap<String, String>();
						params.put("method", "delMyComment");
						params.put("id", id);
						delComment(params);
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	/**
	 * Only a "result" of "success" changes the list. Any other value, a missing key or a network
	 * error leaves the rows as they are and shows the failure toast.
	 */
	public void delComment(Map<String, String> params){
		NetService.getInstance().request(this, "ServiceHandler/CourseCommentHandler.ashx", params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz", response.toString());
							if ("success".equals(response.getString("result"))) {
								// remove(int) removes by position, so later rows shift up one;
								// notifyDataSetChanged rebinds their delete buttons to the new
								// positions.
								commentData.remove(index);
								viewAd.notifyDataSetChanged();
								ToastUtil.show(MyCommentActivity.this, R.string.del_success, Toast.LENGTH_SHORT);
							} else {
								ToastUtil.show(MyCommentActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
							}
						} catch (JSONException e) {
							ToastUtil.show(MyCommentActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(MyCommentActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 25 rows held and pageIndex 40, howMany is 15, so one more request goes out
		// at offset 60. After that, 60 - 25 = 35 blocks further loads until rows arrive.
		int howMany = pageIndex - commentData.size();
		// lastItem equals getCount only when the footer, at position commentData.size(), is the
		// last visible row.
		if (lastItem == viewAd.getCount() && scrollState == SCROLL_STATE_IDLE && howMany<pageSize){
			pageIndex += pageSize;
			loadData();
		}
	}
	/**
	 * Renders the same list object the activity fills and trims, so changes to commentData show
	 * after notifyDataSetChanged.
	 */
	class ViewAdapter extends BaseAdapter {
		private ViewHolder viewHolder;
		private ArrayList<HashMap<String, Object>> data;
		public ViewAdapter(ArrayList<HashMap<String, Object>> data) {
			super();
			this.data = data;
		}
		public long getItemId(int position) {
			return position;
		}
		public Object getItem(int position) {
			// Returns the position itself, not the map; code that needs a row's data indexes data
			// directly.
			return position;
		}
		public int getCount() {
			return data.size();
		}
		class ViewHolder {
			NetworkImageView picture;
			TextView userName;
			TextView commentContent;
			TextView time;
			TextView where;
			ImageView ibDel;
			RatingBar rate;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row carries its ViewHolder as its tag, so the findViewById calls run once
			// per inflated row.
			if (convertView != null) 
				viewHolder = (ViewHolder) convertView.getTag();
			else {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.my_comment_item, null);
				viewHolder.picture = (NetworkImageView) convertView.findViewById(R.id.my_comment_picture);
				viewHolder.userName = (TextView) convertView.findViewById(R.id.my_comment_username);
				viewHolder.commentContent = (TextView) convertView.findViewById(R.id.my_comment_content);
				viewHolder.time = (TextView) convertView.findViewById(R.id.my_comment_time);
				viewHolder.where = (TextView) convertView.findViewById(R.id.my_comment_where);
				viewHolder.ibDel = (ImageView) convertView.findViewById(R.id.my_comment_del);
				viewHolder.rate = (RatingBar)convertView.findViewById(R.id.my_comment_rate);
				convertView.setTag(viewHolder);
			}
			viewHolder.picture.setDefaultImageResId(R.drawable.default_picture);
			viewHolder.picture.setErrorImageResId(R.drawable.default_picture);
			// Picture and name come from the current user, so they are the same on every row; only
			// the fields below come from the map.
			viewHolder.picture.setImageUrl(ConstantUtil.IMAGE_BASE_URL + user.getPicture(), mImageLoader);
			viewHolder.userName.setText(user.getUserName());
			viewHolder.commentContent.setText(data.get(position).get("content").toString());
			viewHolder.time.setText(data.get(position).get("time").toString());
			viewHolder.where.setText(getString(R.string.my_comment_where) + data.get(position).get("where").toString());
			viewHolder.rate.setRating(Float.valueOf(data.get(position).get("rating").toString()));
			viewHolder.ibDel.setTag(position);
			// A new listener is set on each bind, capturing the position the row has at that time.
			viewHolder.ibDel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String id = data.get(position).get("id").toString();
					alertDelDialog(position,id);
				}
			});
			return convertView;
		}
	}
}
