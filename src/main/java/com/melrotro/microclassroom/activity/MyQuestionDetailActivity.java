/*
 * Shows one of the current user's questions as a list header, with its data taken from the Intent
 * extras, and below it the question's answers, which are fetched from the question service page by
 * page. onCreate must obtain layoutInflater before initView, and initView must run before
 * initData, which fills the header and requests the first page. loadData sends the request, and
 * parseData turns each returned row into a HashMap that ViewAdapter renders. parseData creates the
 * adapter on the first page and appends later pages. Scrolling to the footer while the list is
 * idle advances pageIndex by pageSize and calls loadData again. setImages builds rows of tappable
 * thumbnails for the question and for each answer.
 */
package com.melrotro.microclassroom.activity;

import android.content.Intent;
import android.content.res.Resources;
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

/**
 * 我的问题详情
 * 
 */
public class MyQuestionDetailActivity extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {

	private ImageView ivBack;
	private TextView tvUserName, tvContent, tvTime, tvNo;

	private LayoutInflater layoutInflater;
	private View headView;
	private LinearLayout mImages;
	private View moreView;
	private ListView list;
	private TextView tv_load_more;
	private ProgressBar pb_load_progress;
	/**
	 * pageIndex is a row offset sent to the server and moves in steps of pageSize, so it is not a
	 * page number. lastItem is the list position of the last visible row, with the header counted.
	 */
	private int pageIndex = 0, pageSize = 10, lastItem;

	private ArrayList<HashMap<String, Object>> questionData;
	private ViewAdapter viewAd;
	/**
	 * These values come from the starting Intent. number is shown before the my_question_answer
	 * text and must parse as an integer when paging. questionImages is a ';'-separated list of
	 * image names.
	 */
	private String id, content, time, number, questionImages;
	/**
	 * Being static, these are shared by every instance. initView reloads them from dimension
	 * resources, and setImages sizes each thumbnail with them.
	 */
	private static int IMAGE_HEIGHT, IMAGE_WIDTH;

	private User user;
	private ImageLoader mImageLoader; // 渲染图片

	@Override
	public void initView() {
		user = application.getCurrentUser();
		// Inflated without a parent because it becomes the list's header row, so the question
		// scrolls together with its answers.
		headView = layoutInflater.inflate(R.layout.my_question_detail_head,
				null);
		
		Resources res = getResources();
		IMAGE_HEIGHT = res.getDimensionPixelSize(R.dimen.image_height);
		IMAGE_WIDTH = res.getDimensionPixelSize(R.dimen.image_width);

		// The question's own text, time and images come from the Intent rather than from the
		// server; only the answers are fetched.
		id = getIntent().getStringExtra("questionID");
		content = getIntent().getStringExtra("content");
		time = getIntent().getStringExtra("time");
		number = getIntent().getStringExtra("number");
		questionImages = getIntent().getStringExtra("images");

		mImageLoader = application.getImageLoader(); // 获取图片渲染资源

		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvUserName = (TextView) findViewById(R.id.my_question_detail_userName);
		tvContent = (TextView) headView
				.findViewById(R.id.my_question_detail_content);
		tvTime = (TextView) headView.findViewById(R.id.my_question_detail_time);
		tvNo = (TextView) headView.findViewById(R.id.my_question_detail_person);
		list = (ListView) findViewById(R.id.my_question_detail_list);
		questionData = new ArrayList<HashMap<String, Object>>();
		ivBack.setOnClickListener(this);

		mImages = (LinearLayout) headView
				.findViewById(R.id.show_myquestion_images);

		moreView = layoutInflater.inflate(R.layout.footer_more, null);
		// 底部加载更多控件
		tv_load_more = (TextView) moreView.findViewById(R.id.tv_load_more);
		pb_load_progress = (ProgressBar) moreView
				.findViewById(R.id.pb_load_progress);
		// Footer and header are both added before parseData calls setAdapter, so the header takes
		// position 0 and the footer follows the last answer.
		list.addFooterView(moreView);

		list.addHeaderView(headView);
		list.setOnScrollListener(this);
	}

	@Override
	public void initData() {
		tvUserName.setText(user.getUserName());
		tvContent.setText(content);
		tvTime.setText(time);
		// number is joined to the text by string concatenation, so a missing extra would show as
		// the word null.
		tvNo.setText(number + getString(R.string.my_question_answer));

		// The image strip is only made visible here, when the question names at least one image.
		if (!TextUtils.isEmpty(questionImages)) {
			mImages.setVisibility(View.VISIBLE);
			setImages(mImages, questionImages);
		}

		loadData();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_question_detail);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		initView();
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	/**
	 * 设置图片
	 *
	 * @param linearLayout
	 * @param imagesUrl
	 */
	public void setImages(final LinearLayout linearLayout,
			final String imagesUrl) {
		// Each ';'-separated part is an image name relative to ConstantUtil.IMAGE_BASE_URL. For
		// example, "a.jpg;b.jpg" gives two thumbnails.
		final String[] url = imagesUrl.split(";");
		// 清空已加的layout
		linearLayout.removeAllViews();
		for (int i = 0; i < url.length; i++) {
			final NetworkImageView imageView = new NetworkImageView(this);
			// NetworkImageView shows default_icon while the image loads and error_icon if the
			// download fails.
			imageView.setDefaultImageResId(R.drawable.default_icon);
			imageView.setErrorImageResId(R.drawable.error_icon);
			imageView.setImageUrl(ConstantUtil.IMAGE_BASE_URL
					+ url[i], mImageLoader);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					IMAGE_WIDTH, IMAGE_HEIGHT);
			if (linearLayout.getChildCount() >= 0) {
				lp.rightMargin = getResources().getDimensionPixelSize(
						R.dimen.add_image_margin_xh);
			}
			imageView.setLayoutParams(lp);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The viewer receives every name in this strip, a false isLocal flag for each
					// one, and the position of the tapped thumbnail.
					boolean[] isLocal = new boolean[url.length];

					for (int i = 0; i < url.length; i++) {
						isLocal[i] = false;
					}

					Intent intent = new Intent();
					intent.putExtra("imagesName", url);
					intent.putExtra("isLocal", isLocal);
					// The child index matches the loop index because the layout is cleared before
					// the thumbnails are added in order.
					intent.putExtra("index",
							linearLayout.indexOfChild(imageView));
					intent.setClass(MyQuestionDetailActivity.this,
							ShowImageActivity.class);
					startActivity(intent);
				}
			});
			linearLayout.addView(imageView);
		}
	}

	// 加载网络数据
	public void loadData() {

		// The footer switches to its loading state; parseData and the error listener set it back.
		tv_load_more.setText(R.string.loading_data);
		pb_load_progress.setVisibility(View.VISIBLE);

		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getMyAnswerById");
		// questionId is the id extra. pageIndex is the offset of the first answer wanted, and
		// pageSize is how many answers to return.
		params.put("questionId", id);
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		NetService.getInstance().request(
				this,
				"ServiceHandler/QuestionHandler.ashx",
				params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtil.i("dbz", response.toString());
						// Only a response whose text is empty counts as a failure here. Any other
						// object goes to parseData, which needs a DataList array.
						if (TextUtils.isEmpty(response.toString())) {
							ToastUtil.show(MyQuestionDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
						} else {
							parseData(response);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(MyQuestionDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
						Log.e("dbz",
								"NormalPostRequest1 getMessage ="
										+ error.getMessage());
						// The page was not loaded: step back to its offset so the next scroll
						// asks again.
						if (pageIndex > 0) {
							pageIndex -= pageSize;
						}
						tv_load_more.setText(R.string.load_more_data);
						pb_load_progress.setVisibility(View.GONE);
					}
				});

	}

	// 解析数据
	public void parseData(JSONObject response) {

		HashMap<String, Object> hashmap;
		try {
			// A response without DataList throws JSONException, which is only printed, and the
			// footer then stays in its loading state.
			JSONArray jsonArr = response.getJSONArray("DataList");

			// An empty questionData marks the first page. The adapter is created only here, so
			// later pages can call notifyDataSetChanged on viewAd. If the first page brings no
			// rows, questionData stays empty and the next response takes this branch again.
			if (questionData.size() == 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					hashmap = new HashMap<String, Object>();
					// Server fields map to the keys that ViewAdapter.getView reads: Id, Content,
					// CreateTime, UserName, PictureName and Uploadpic become id, content, time,
					// username, picture and images.
					hashmap.put("id", jsonArr.getJSONObject(i).getString("Id"));
					hashmap.put("content",
							jsonArr.getJSONObject(i).getString("Content"));
					hashmap.put("time", jsonArr.getJSONObject(i)
							.getString("CreateTime"));
					hashmap.put("username",
							jsonArr.getJSONObject(i).getString("UserName"));
					hashmap.put("picture",
							jsonArr.getJSONObject(i).getString("PictureName"));
					hashmap.put("images",
							jsonArr.getJSONObject(i).getString("Uploadpic"));
					questionData.add(hashmap);

				}
				viewAd = new ViewAdapter(questionData);
				list.setAdapter(viewAd);
				// After the first page the footer text is cleared instead of showing the load-more
				// prompt.
				tv_load_more.setText("");
				pb_load_progress.setVisibility(View.GONE);
			} else {

				if (jsonArr.length() > 0) {

					for (int i = 0; i < jsonArr.length(); i++) {
						hashmap = new HashMap<String, Object>();
						hashmap.put("id",
								jsonArr.getJSONObject(i).getString("Id"));
						hashmap.put("content",
								jsonArr.getJSONObject(i).getString("Content"));
						hashmap.put("time", jsonArr.getJSONObject(i)
								.getString("CreateTime"));
						hashmap.put("username",
								jsonArr.getJSONObject(i).getString("UserName"));
						hashmap.put("picture",
								jsonArr.getJSONObject(i).getString("PictureName"));
						hashmap.put("images",
								jsonArr.getJSONObject(i).getString("Uploadpic"));
						questionData.add(hashmap);
					}
					viewAd.notifyDataSetChanged();
					tv_load_more.setText(R.string.load_more_data);
					pb_load_progress.setVisibility(View.GONE);
				} else {
					// An empty later page ends paging for the user, and pageIndex keeps its
					// advanced value.
					tv_load_more.setText(R.string.no_more_data);
					pb_load_progress.setVisibility(View.GONE);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending requests for this activity are cancelled when it is destroyed. A page still
		// loading when an image is opened is appended on return, as nothing loads it again.
		NetService.getInstance().cancleRequest(this); // 取消指定请求的网络数据请求
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, first visible position 0 with 12 visible rows gives lastItem 11.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		LogUtil.i("dbz", "onScrollStateChanged");
		// The footer is visible when lastItem equals the answer count + 1. For example, with 10
		// answers the header is 0, the answers are 1 to 10 and the footer is 11, so 11 - 1 == 10.
		// questionData is read, not the adapter, which only exists once the first page arrived.
		if (lastItem - 1 == questionData.size()
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// The offset advances only while pageIndex is below questionData.size() + pageSize.
			// For example, with 10 answers and pageIndex 0, 0 - 10 < 10, so the offset becomes 10.
			// number is parsed only when the first test passes, and it must then be numeric or
			// Integer.valueOf throws. A count of 0 requests nothing further.
			if ((pageIndex - questionData.size()) < pageSize
					&& Integer.valueOf(number) != 0) {
				pageIndex = pageIndex + pageSize;
				loadData();
			}
		}
	}

	/**
	 * Renders each answer row from the maps in data. Because rows are recycled, every view it
	 * touches is set again on each call.
	 */
	class ViewAdapter extends BaseAdapter {

		private ArrayList<HashMap<String, Object>> data;
		/**
		 * Holds the holder of the row being bound and is reassigned at the start of each getView
		 * call.
		 */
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
			// getItem and getItemId both return the position itself rather than the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row carries its ViewHolder as its tag, so findViewById runs only when a
			// new row is inflated.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.my_question_detail_item, null);
				viewHolder.picture = (NetworkImageView) convertView
						.findViewById(R.id.my_question_detail_item_img);
				viewHolder.userName = (TextView) convertView
						.findViewById(R.id.my_question_detail_item_name);
				viewHolder.questionContent = (TextView) convertView
						.findViewById(R.id.my_question_detail_item_content);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.my_question_detail_item_time);
				viewHolder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.show_myquestion_detail);
				convertView.setTag(viewHolder);
			}

			viewHolder.picture
					.setDefaultImageResId(R.drawable.default_picture);
			viewHolder.picture.setErrorImageResId(R.drawable.default_picture);
			viewHolder.picture.setImageUrl(ConstantUtil.IMAGE_BASE_URL
					+ data.get(position).get("picture").toString(), mImageLoader);
			viewHolder.userName.setText(data.get(position).get("username")
					.toString());
			// Content is hidden first and shown only when it is non-empty, so a recycled row never
			// keeps the previous answer's visibility.
			viewHolder.questionContent.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(data.get(position).get("content")
					.toString())) {
				viewHolder.questionContent.setVisibility(View.VISIBLE);
				viewHolder.questionContent.setText(data.get(position)
						.get("content").toString());
			}
			
			viewHolder.time.setText(data.get(position).get("time").toString());
			
			viewHolder.imageLayout.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(data.get(position).get("images").toString())) {
				viewHolder.imageLayout.setVisibility(View.VISIBLE);
				// setImages empties the strip before adding to it, so a reused row does not keep
				// the thumbnails of the answer it showed before.
				setImages(viewHolder.imageLayout, data.get(position).get("images")
						.toString());
			}

			return convertView;
		}

		class ViewHolder {
			NetworkImageView picture;
			TextView userName, questionContent, time;
			LinearLayout imageLayout;
		}

	}

}
