/*
 * Shows one course's comments as a list that loads 20 at a time, and lets the author or a user
 * with delete rights remove a comment. initData reads the course from the fragment arguments.
 * onResume clears the list and fetches from offset 0, and stopping a scroll with the footer row
 * showing moves pageIndex on by 20 and fetches the next page. parseData turns each page into rows
 * and appends them to the shared list that the adapter reads. A delete goes through a confirm
 * dialog, a server call and then parseResponse, which drops the row by position; requests are
 * tagged with this fragment and cancelled in onStop.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.bean.CourseComment;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseCommentFragment extends Fragment implements
		AbsListView.OnScrollListener, View.OnClickListener {

	private View rootView;
	private ListView mListView;
	private Course course;

	private CourseAdapter mAdapter;
	private LayoutInflater mInflater;

	private ImageLoader mImageLoader;

	/**
	 * Row offset of the page last asked for. It moves in steps of 20 to match the pageSize sent,
	 * and steps back when a page fails or comes back empty.
	 */
	private int pageIndex = 0;
	/**
	 * Adapter index of the last row on screen, set by onScroll. It equals the comment count when
	 * the footer is the last visible row.
	 */
	private int lastItem;
	/**
	 * Comments shown so far, shared by the adapter, parseData and parseResponse. Delete positions
	 * index into this list.
	 */
	private List<CourseComment> list = new ArrayList<CourseComment>();
	private View moreView;
	private TextView tv_load_more;
	private ProgressBar pb_load_progress;
	private Button mBtnComment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The view is built once and kept, so later calls reuse it along with the rows already
		// loaded.
		if (null == rootView) {
			mInflater = inflater;
			rootView = inflater.inflate(R.layout.fragment_common_course,
					container, false);
			initView(rootView);
			initData();
		}
		// A kept view may still sit in the container from an earlier call. It is detached first
		// because a view that already has a parent cannot be added again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (null != parent) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private void initView(View view) {

		mListView = (ListView) view.findViewById(R.id.lv_common_info);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				if (position < list.size()) {
				}
			}
		});
		mListView.setOnScrollListener(this);
		// Footer row below the comments. Its text and spinner show whether data is loading, more
		// is available or nothing is left.
		moreView = mInflater.inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView
				.findViewById(R.id.pb_load_progress);
		mListView.addFooterView(moreView);

		mBtnComment = (Button) view.findViewById(R.id.btn_input_info);
		mBtnComment.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_input_info:
				// Opens the comment editor for this course. When this fragment comes back,
				// onResume fetches the list again, so a new comment shows up.
				Intent intent = new Intent(getActivity(), CommentActivity.class);
				LogUtil.i("whw", "course=" + course.getId());
				intent.putExtra("courseId", course.getId());
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	private void initData() {
		mBtnComment.setText(R.string.course_comment);
		// The course must be in the arguments, because loadMoreData and the comment button both
		// read its id.
		course = getArguments().getParcelable("course");
		mAdapter = new CourseAdapter();
		mListView.setAdapter(mAdapter);

		// The host activity is cast to MicroCourseTwoActivity, and its application object supplies
		// the image loader used for avatars.
		MicroCourseTwoActivity activity = (MicroCourseTwoActivity) getActivity();
		mImageLoader = activity.application.getImageLoader();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts again from the first page and drops the rows already shown.
		pageIndex = 0;
		list.clear();
		mAdapter.notifyDataSetChanged();
		loadMoreData();
	}

	private class CourseAdapter extends BaseAdapter {
		/**
		 * Appends without notifying; parseData calls notifyDataSetChanged afterwards.
		 */
		public void add(List<CourseComment> list) {
			CourseCommentFragment.this.list.addAll(list);

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {

			final CourseComment comment = list.get(position);
			ViewHolder holder;
			// A recycled row carries its ViewHolder in its tag, so the view lookups below run only
			// when a row is first inflated.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_item_comment, null);

				holder.icon = (NetworkImageView) convertView
						.findViewById(R.id.course_icon);
				holder.username = (TextView) convertView
						.findViewById(R.id.tv_username);
				holder.star = (RatingBar) convertView.findViewById(R.id.rb_star);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.tv_create_time);
				holder.commentContent = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.rubbish = (ImageButton) convertView
						.findViewById(R.id.iv_rubbish);

				convertView.setTag(holder);
			}
			holder.icon.setDefaultImageResId(R.drawable.default_picture);
			holder.icon.setErrorImageResId(R.drawable.default_picture);
			// 设置缓存图片,如果没有缓存就请求一个网络地址
			holder.icon.setImageUrl(ConstantUtil.IMAGE_BASE_URL
					+ comment.getPicName(), mImageLoader);

			// The delete button shows only for a signed-in user whose power string contains
			// DeleteCourse, or who wrote this comment. Otherwise it is hidden, which also resets
			// recycled rows.
			MicroCourseTwoActivity activity = (MicroCourseTwoActivity) getActivity();
			User user = activity.application.getCurrentUser();
			if (null != user && ((!TextUtils.isEmpty(user.getPower()) && user
					.getPower().contains("DeleteCourse"))
					|| user.getUserId().equals(comment.getUserId()))) {
				holder.rubbish.setVisibility(View.VISIBLE);
				// The position captured here goes to the dialog, and the row is removed at that
				// index once the server confirms.
				holder.rubbish.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteDialog(comment.getId(), position);
					}
				});
			} else {
				holder.rubbish.setVisibility(View.GONE);
			}

			holder.username.setText(comment.getUsername());
			holder.star.setRating(comment.getStar());
			holder.commentTime.setText(comment.getCreateTime());
			holder.commentContent.setText(comment.getComment());

			return convertView;
		}

		private class ViewHolder {

			NetworkImageView icon;
			TextView username;
			TextView commentTime;
			TextView commentContent;
			RatingBar star;

			ImageButton rubbish;

		}
	}

	/**
	 * Builds a page of comments from the DataList array. On a JSON error, the rows parsed before
	 * the failure are still added.
	 */
	private void parseData(JSONObject response) {
		List<CourseComment> list = new ArrayList<CourseComment>();
		try {
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				CourseComment comment = new CourseComment();
				JSONObject obj = array.getJSONObject(i);
				comment.setId(obj.getString("Id"));
				comment.setUsername(obj.getString("UserName"));
				comment.setPicName(obj.getString("PicName"));
				comment.setStar(obj.getInt("Star"));
				comment.setCreateTime(obj.getString("CreateTime"));
				comment.setComment(obj.getString("Comment"));
				comment.setUserId(obj.getString("userId"));
				list.add(comment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (list.size() > 0) {
			mAdapter.add(list);
			mAdapter.notifyDataSetChanged();
			tv_load_more.setText(R.string.load_more_data);
			pb_load_progress.setVisibility(View.GONE);
		} else {
			// An empty page means there are no more rows. The offset steps back by 20 so the next
			// scroll to the footer asks for the same offset, e.g. 40 goes back to 20; at 0 it
			// stays 0.
			if (pageIndex > 0) {
				pageIndex = pageIndex - 20;
			}
			tv_load_more.setText(R.string.no_more_data);
			pb_load_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// The footer counts as a row, so with 20 comments loaded this is 20 when the footer is the
		// last one shown.
		lastItem = firstVisibleItem + visibleItemCount - 1;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fetches only when scrolling stops with the footer as the last visible row. Example: 20
		// comments with the footer showing moves pageIndex from 0 to 20.
		if (lastItem == mAdapter.getCount()
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			LogUtil.i("whw", "load more");
			pageIndex = pageIndex + 20;
			loadMoreData();
		}
	}

	/**
	 * Shows the loading footer, then asks for 20 comments of this course starting at pageIndex.
	 * The reply goes to parseData.
	 */
	protected void loadMoreData() {
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getCourseCommentByCourseId");
		params.put("courseId", course.getId());
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(20));
		NetService.getInstance().request(this, "ServiceHandler/CourseCommentHandler.ashx",
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil.i("whw", "comment response=" + response);
						parseData(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw",
								"NormalPostRequest1 getMessage ="
										+ error.getMessage());
						// The page was not added: the offset steps back by one page, so the next
						// scroll to the footer asks for it again (the first page goes from 0 to -20
						// and back to 0).
						pageIndex = pageIndex - 20;
						tv_load_more.setText(R.string.load_more_data);
						pb_load_progress.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Asks the server to delete the comment by id. The row is removed only after parseResponse
	 * sees success, and a network failure is only logged.
	 */
	protected void delCourseCommentById(String id, final int position) {
		LogUtil.i("whw", "delCourseCommentById=" + id);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "delCourseComment");
		params.put("id", id);
		NetService.getInstance().request(this, "ServiceHandler/CourseCommentHandler.ashx",
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						parseResponse(response, position);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw",
								"NormalPostRequest1 getMessage ="
										+ error.getMessage());
					}
				});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the requests tagged with this fragment, so their callbacks do not run against a
		// stopped fragment.
		NetService.getInstance().cancleRequest(this);
	}

	private void parseResponse(JSONObject response, int position) {
		LogUtil.i("whw", "parseResponse response=" + response.toString());
		try {
			// A Status of 1 means the delete succeeded. Any other value shows the failure toast
			// and keeps the row; position is the index the row had when it was drawn.
			if (response.getInt("Status") == 1) {
				ToastUtil.show(getActivity(), R.string.del_success);
				list.remove(position);
				mAdapter.notifyDataSetChanged();
			} else {
				ToastUtil.show(getActivity(), R.string.del_failure);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation. Only the OK button starts the delete, and cancel just closes the
	 * dialog.
	 */
	private void deleteDialog(final String id, final int position) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.is_delete))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								delCourseCommentById(id, position);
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

}
