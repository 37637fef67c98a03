/*
 * Shows one information item, fetched by the id in the launching intent, as a header holding
 * title, time, comment total and HTML body in a WebView, above a paged list of comments with a
 * loading footer. onCreate runs initView to build the header, footer and listeners, then initData
 * to request the item and the first comment page. parseData fills the shared commentData list,
 * which the adapter reads directly. Scrolling to the footer asks for the next page, sending posts
 * a new comment, and the delete icon opens a confirmation dialog that leads to delComment. count
 * tracks the comment total and goes back to the caller on back.
 */
package com.melrotro.microclassroom.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class InformationDetailActivity extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {
	private TextView tvNum, tvTitle, tvInfoTime;
	private WebView wvContent;
	private Button butsend;
	/**
	 * commentDataIndex holds, as a string, the list position of the comment picked for deletion;
	 * the delete icon sets it before the dialog opens, and delComment's response removes that
	 * position.
	 */
	private String comment, informationId, commentDataIndex;
	/**
	 * Shared with ViewAdapter by reference, so items added or removed here show up after
	 * notifyDataSetChanged without building a new adapter.
	 */
	private ArrayList<HashMap<String, Object>> commentData;
	private EditText edtcomment;
	private LinearLayout mLayout;
	private MyListView inforCommentList;
	/**
	 * pageIndex is sent as the paging value and grows by pageSize per extra page (0, 5, 10, ...).
	 */
	private int pageSize = 5;
	private int pageIndex = 0;
	private ViewAdapter viewAd;
	/**
	 * lastItem is the index of the last visible list row, header and footer included; count is the
	 * server's comment total, adjusted locally on add and delete.
	 */
	private int lastItem, count;
	private User user;
	private View moreView, headView;
	private TextView tv_load_more;
	private ProgressBar pb_load_progress;
	private LayoutInflater layoutInflater;
	private ImageLoader mImageLoader;
	private ImageView ivBack, ivLine, ivAnswer;
	/**
	 * Result code used when returning the comment total to the caller.
	 */
	private static final int INFORMATION_RESULT_COMMENT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_detail);
		// Must be set before initView, which inflates the header and footer with it.
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
		// Runs after initView because both load methods touch views that initView looks up.
		initData();
	}

	@Override
	public void initData() {
		informationId = getIntent().getStringExtra("id");
		loadInfoData(informationId);
		loadCommentData(informationId);
		mImageLoader = application.getImageLoader();
	}

	@Override
	public void initView() {

		user = application.getCurrentUser();
		// Inflated header rows scroll with the comments because they are added to the list as a
		// header view.
		headView = layoutInflater.inflate(R.layout.information_head, null);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		inforCommentList = (MyListView) findViewById(R.id.inform_comment_answer);
		butsend = (Button) findViewById(R.id.send);
		edtcomment = (EditText) findViewById(R.id.inform_comment_content);
		wvContent = (WebView) headView.findViewById(R.id.inform_detail_content);
		tvTitle = (TextView) headView.findViewById(R.id.inform_detail_title);
		tvInfoTime = (TextView) headView.findViewById(R.id.inform_detail_time);
		tvNum = (TextView) headView.findViewById(R.id.inform_detail_peo);
		ivLine = (ImageView) headView.findViewById(R.id.info_detail_line);
		ivAnswer = (ImageView) headView
				.findViewById(R.id.info_detail_answer_img);
		mLayout = (LinearLayout) findViewById(R.id.inform_comment_layout);
		commentData = new ArrayList<HashMap<String, Object>>();

		butsend.setOnClickListener(this);

		ivBack.setOnClickListener(this);

		moreView = layoutInflater.inflate(R.layout.footer_more, null);
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView
				.findViewById(R.id.pb_load_progress);
		// Header and footer are attached here, before parseData sets the adapter, as ListView
		// expects header and footer views to be added before setAdapter.
		inforCommentList.addFooterView(moreView);
		inforCommentList.addHeaderView(headView);
		inforCommentList.setOnScrollListener(this);
	}

	/**
	 * Shows mLayout while the request runs and hides it only after a successful parse; on a JSON
	 * error or network error it stays visible and a failure toast appears.
	 */
	public void loadInfoData(String id) {
		mLayout.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getInfomationById");
		params.put("id", id);

		NetService.getInstance().request(this, "ServiceHandler/InformationHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							if (TextUtils.isEmpty(response.toString())) {
								ToastUtil.show(InformationDetailActivity.this,
										R.string.load_fail,
										Toast.LENGTH_SHORT);
							} else {
								LogUtil.i("dbz", response.toString());
								tvTitle.setText(response.getString("Title"));
								wvContent.getSettings().setJavaScriptEnabled(
										true);
								wvContent.getSettings()
										.setAllowFileAccess(true);
								wvContent.getSettings()
										.setBuiltInZoomControls(false);
								wvContent.getSettings().setSupportZoom(false);
								wvContent.getSettings().setLayoutAlgorithm(
										WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
								wvContent.getSettings()
										.setDefaultTextEncodingName("utf-8");
								// Fully transparent, so the page background shows through the
								// WebView.
								wvContent.setBackgroundColor(Color.TRANSPARENT);
								wvContent
										.getSettings()
										.setCacheMode(
												WebSettings.LOAD_DEFAULT);
								// A null base URL loads the HTML from the Content field directly
								// as a string, in UTF-8.
								wvContent.loadDataWithBaseURL(null,
										response.getString("Content"),
										"text/html", "utf-8", null);
								tvInfoTime.setText(response
										.getString("CreateTime"));
								mLayout.setVisibility(View.GONE);
							}

						} catch (JSONException e) {
							ToastUtil.show(InformationDetailActivity.this,
									R.string.load_fail,
									Toast.LENGTH_SHORT);

							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(InformationDetailActivity.this,
								R.string.load_fail,
								Toast.LENGTH_SHORT);

						Log.e("dbz",
								"NormalPostRequest getMessage ="
										+ error.getMessage());

					}
				});
	}

	/**
	 * Sends the current pageIndex and pageSize, so callers must update pageIndex before calling.
	 * The footer shows the loading text and spinner until parseData or the empty-response branch
	 * resets them. The network error path leaves the spinner visible.
	 */
	public void loadCommentData(String id) {
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getInformationEvaluate");
		params.put("id", id);
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));

		NetService.getInstance().request(this, "ServiceHandler/InformationHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (TextUtils.isEmpty(response.toString())) {
							ToastUtil.show(InformationDetailActivity.this,
									R.string.load_fail,
									Toast.LENGTH_SHORT);
							pb_load_progress.setVisibility(View.GONE);

						} else {

							LogUtil.i("dbz", response.toString());
							parseData(response);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(InformationDetailActivity.this,
								R.string.load_fail,
								Toast.LENGTH_SHORT);
						Log.e("dbz",
								"NormalPostRequest getMessage ="
										+ error.getMessage());

					}
				});
	}

	/**
	 * Chooses the first-page path when commentData is still empty. That path reads Count, builds
	 * the adapter and returns. Because the choice rests on the list being empty, a first page with
	 * no comments leaves it empty, and the next response takes the first-page path again. Later
	 * pages are appended, and an empty later page switches the footer to the no-more-data text. A
	 * JSONException leaves the footer and spinner as they were.
	 */
	public void parseData(JSONObject response) {

		try {
			JSONArray jsonArr = response.getJSONArray("DataList");
			if (commentData.size() == 0) {
				// Count arrives as a string, so it is parsed; a non-numeric value would throw
				// NumberFormatException, which this catch does not handle.
				count = Integer.valueOf(response.getString("Count"));
				tvNum.setText(count
						+ getString(R.string.my_comment_person));
				ivAnswer.setVisibility(View.VISIBLE);
				for (int i = 0; i < jsonArr.length(); i++) {
					HashMap<String, Object> hashmap = new HashMap<String, Object>();
					hashmap.put("id", jsonArr.getJSONObject(i).getString("Id"));
					hashmap.put("userId", jsonArr.getJSONObject(i)
							.getString("UserId"));
					hashmap.put("picture", jsonArr.getJSONObject(i).getString(
							"UserPicture"));
					hashmap.put("commenter", jsonArr.getJSONObject(i)
							.getString("UserName"));
					hashmap.put("time", jsonArr.getJSONObject(i).getString(
							"EvaluateTime"));
					hashmap.put("content", jsonArr.getJSONObject(i)
							.getString("EvaluateContent").trim());
					commentData.add(hashmap);
				}

				viewAd = new ViewAdapter(commentData);
				inforCommentList.setAdapter(viewAd);
				// The footer text is cleared, not set to the load-more hint, after the first page.
				tv_load_more.setText("");
				pb_load_progress.setVisibility(View.GONE);
				refreshList();
				return;
			}
			if (jsonArr.length() > 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					HashMap<String, Object> hashmap = new HashMap<String, Object>();
					hashmap.put("id", jsonArr.getJSONObject(i).getString("Id"));
					hashmap.put("userId", jsonArr.getJSONObject(i)
							.getString("UserId"));
					hashmap.put("picture", jsonArr.getJSONObject(i).getString(
							"UserPicture"));
					hashmap.put("commenter", jsonArr.getJSONObject(i)
							.getString("UserName"));
					hashmap.put("time", jsonArr.getJSONObject(i).getString(
							"EvaluateTime"));
					hashmap.put("content", jsonArr.getJSONObject(i)
							.getString("EvaluateContent").trim());
					commentData.add(hashmap);
				}
				viewAd.notifyDataSetChanged();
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Returns the current count, which reflects local adds and deletes, so the calling screen
		// can update its comment total.
		case R.id.iv_back:
			
				Intent intent = new Intent();
				intent.putExtra("commentNum", count);
				setResult(INFORMATION_RESULT_COMMENT, intent);
				InformationDetailActivity.this.finish();
				
			break;
		case R.id.send:
			// The keyboard is hidden using the window token of the focused view, right after the
			// send request is queued.
			send();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Passes the same activity object that every request here uses as its first argument.
		NetService.getInstance().cancleRequest(this);
	}

	/**
	 * Posts the text with this item's id and the current user's id. The input is cleared in both
	 * branches, so an empty submit still resets the field after the tip. comment stays set for
	 * addComment's response, which reuses it as the displayed text.
	 */
	public void send() {

		comment = edtcomment.getText().toString();

		if (TextUtils.isEmpty(comment)) {
			ToastUtil.show(this, R.string.input_inform_comment_null_tip,
					Toast.LENGTH_LONG);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("method", "addEvalution");
			params.put("informationId", informationId);
			params.put("userId", user.getUserId());
			params.put("content", comment);
			addComment(params);
		}
		edtcomment.setText("");
	}

	/**
	 * Only the positive button issues the delete; the negative button's listener does nothing, so
	 * cancel just closes the dialog.
	 */
	public void alertDelDialog(final String id) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.is_delete))
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								HashMap<String, String> params = new HashMap<String, String>();
								params.put("method",
										"deleteEvalution");
								params.put("id", id);
								delComment(params);

							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * On success the local list gets the new comment only when it already holds every comment
	 * (size equals count). Otherwise only the total rises, and the comment will come with later
	 * pages. Example: count 12 with 5 loaded leaves the list unchanged and shows 13. With 3 of 3
	 * loaded, the new row goes to index 0 and count becomes 4.
	 */
	public void addComment(HashMap<String, String> params) {

		NetService.getInstance().request(this, "ServiceHandler/InformationHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz", response.toString());
							if (commentData.size() == count) {
								HashMap<String, Object> newComment = new HashMap<String, Object>();
								newComment.put("id", response.getString("Id"));
								newComment.put("userId", user.getUserId());
								newComment.put("picture", user.getPicture());
								newComment.put("commenter", user.getUserName());
								// The displayed time is taken from the response's Name field,
								// while the author fields come from the local User.
								newComment.put("time", response.getString("Name"));
								newComment.put("content", comment);
								commentData.add(0, newComment);
								viewAd.notifyDataSetChanged();
							}
							count++;
							tvNum.setText(count
									+ getString(R.string.my_comment_person));
							refreshList();
						} catch (JSONException e) {
							ToastUtil.show(InformationDetailActivity.this,
									R.string.send_fail,
									Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(InformationDetailActivity.this,
								R.string.send_fail,
								Toast.LENGTH_SHORT);
						Log.e("dbz",
								"NormalPostRequest getMessage ="
										+ error.getMessage());

					}
				});

	}

	/**
	 * Removes the row only when the response's result field equals "success", using the position
	 * saved in commentDataIndex. Then it lowers count and refreshes the total text. Any other
	 * result, a bad index string or a JSON error shows the delete-failed toast and leaves the list
	 * unchanged.
	 */
	public void delComment(HashMap<String, String> params) {

		NetService.getInstance().request(this, "ServiceHandler/InformationHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz", response.toString());
							if ("success".equals(response.getString("result"))) {
								commentData.remove(Integer
										.parseInt(commentDataIndex));
								viewAd.notifyDataSetChanged();
								count--;
								tvNum.setText(count
										+ getString(R.string.my_comment_person));
							} else {
								ToastUtil.show(InformationDetailActivity.this,
										R.string.del_fail,
										Toast.LENGTH_SHORT);
							}
						} catch (NumberFormatException e) {
							ToastUtil.show(InformationDetailActivity.this,
									R.string.del_fail,
									Toast.LENGTH_SHORT);
							e.printStackTrace();
						} catch (JSONException e) {
							ToastUtil.show(InformationDetailActivity.this,
									R.string.del_fail,
									Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(InformationDetailActivity.this,
								R.string.del_fail,
								Toast.LENGTH_SHORT);
						Log.e("dbz",
								"NormalPostRequest getMessage ="
										+ error.getMessage());

					}
				});

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Adds the visible rows to the first visible index. Example: rows 3 to 7 visible gives 3 +
		// 5 - 1 = 7.
		lastItem = firstVisibleItem + visibleItemCount - 1;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		LogUtil.i("dbz", "onScrollStateChanged");
		// The adapter only exists once the first page of comments has loaded
		if (viewAd != null && lastItem - 1 == viewAd.getCount()
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Example: pageIndex 0 with 5 comments loaded gives 0 - 5 = -5, below 5, so pageIndex
			// becomes 5 and the next page is requested. A count of 0 blocks paging entirely.
			if (pageIndex - commentData.size() < pageSize && count != 0) {
				pageIndex += pageSize;
				loadCommentData(informationId);
			}
		}
	}

	/**
	 * Shows the separator line once any comment is present; it is never hidden again here, even if
	 * deletes empty the list.
	 */
	public void refreshList() {
		if (commentData.size() > 0) {
			ivLine.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds each comment map to a row. A ViewHolder stored in the row's tag avoids repeated
	 * findViewById when rows are recycled. The data list is the activity's commentData itself.
	 */
	class ViewAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> data;
		private ViewHolder viewHolder;

		public ViewAdapter(ArrayList<HashMap<String, Object>> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift when rows are inserted at 0 or removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.information_comment_item, null);
				viewHolder.picture = (NetworkImageView) convertView
						.findViewById(R.id.information_comment_img);
				viewHolder.delIcon = (ImageView) convertView
						.findViewById(R.id.inform_item_but);
				viewHolder.informCommenter = (TextView) convertView
						.findViewById(R.id.information_commenter);
				viewHolder.informTime = (TextView) convertView
						.findViewById(R.id.information_comment_time);
				viewHolder.informContent = (TextView) convertView
						.findViewById(R.id.information_comment_content);
				convertView.setTag(viewHolder);
			}
			viewHolder.picture
					.setDefaultImageResId(R.drawable.default_picture);
			viewHolder.picture.setErrorImageResId(R.drawable.default_picture);
			viewHolder.picture.setImageUrl(ConstantUtil.IMAGE_BASE_URL
					+ data.get(position).get("picture").toString(), mImageLoader);
			viewHolder.informCommenter.setText(data.get(position)
					.get("commenter").toString());
			viewHolder.informTime.setText(data.get(position).get("time")
					.toString());
			viewHolder.informContent.setText(data.get(position).get("content")
					.toString());
			// The row's position is stored on the icon, so the click handler reads the position
			// current at the last bind. A new listener is set on every bind, which replaces the
			// one from the recycled row.
			viewHolder.delIcon.setTag(position);
			// The icon shows when the user's power string contains POWER_DEL_INFO, or when the
			// user wrote the comment; otherwise it is hidden.
			if (user.getPower().contains(ConstantUtil.POWER_DEL_INFO)) {
				viewHolder.delIcon.setVisibility(View.VISIBLE);
			} else {
				if (user.getUserId().equals(
						commentData.get(position).get("userId").toString())) {
					viewHolder.delIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.delIcon.setVisibility(View.GONE);
				}
			}

			viewHolder.delIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is saved before the dialog opens because delComment's response
					// needs it to remove the row after the server confirms.
					commentDataIndex = v.getTag().toString();
					String id = commentData.get(
							Integer.valueOf(v.getTag().toString())).get("id")
							.toString();
					alertDelDialog(id);

				}

			});

			return convertView;
		}

		class ViewHolder {
			NetworkImageView picture;
			TextView informCommenter;
			TextView informTime;
			TextView informContent;
			ImageView delIcon;
		}
	}

}
