/*
 * Shows one course's detail screen: a header with icon, name, teacher and star rating, four tabs
 * that swap fragments in one container, and a button that follows or unfollows the course on the
 * server. The course arrives either as a parcelable in the launching intent or, when the intent
 * carries a courseId, from a getCourseById request whose callback builds it. Views are bound and
 * filled only once the course is known, so on both paths initView and initData run after it
 * exists. The shared course object feeds each tab fragment's arguments and holds the follow flag
 * that clicks and server replies read and update.
 */
package com.melrotro.microclassroom.activity;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroCourseTwoActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private TextView mTeachName;
	private TextView mCourseName;
	private ImageView mIvBack;
	private RatingBar mRbCourseStar;
	private ImageButton mIvAttention;
	private NetworkImageView mCourseIcon;
	private TextView mTap1, mTap2, mTap3, mTap4;
	/**
	 * The four tab fragments stay null until their tab is first selected; after that the same
	 * instance is hidden and shown and is not created again.
	 */
	private CourseDirFragment courseDirFragment;
	private CourseAbstractFragment courseAbstractFragment;
	private CourseCommentFragment courseCommentFragment;
	private QuestionAnswerFragment questionFragment;
	private FragmentManager manager;
	/**
	 * Transaction begun by the latest onTabSelected call; hideFragment adds its hide operations to
	 * this same object, so it must be begun before hideFragment runs.
	 */
	private FragmentTransaction transaction;
	/**
	 * Course shown by this screen; null until isFromIndex or the getCourseById callback sets it,
	 * then read by initData, the tabs, the download screen and the follow logic.
	 */
	private Course course;
	private ImageLoader mImageLoader;
	private ImageView mIvToDownload;
	private LinearLayout mLinearLayout;
	private LinearLayout courseTab;

	/**
	 * 课程详情
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs' fragments are re-added by this activity itself, not restored.
		super.onCreate(null);
		setContentView(R.layout.activity_micro_course_two);
		// Decides where the course comes from and, when it is already at hand, builds the screen
		// at once.
		isFromIndex();
	}

	@Override
	public void initView() {
		courseTab = (LinearLayout) findViewById(R.id.course_tab);
		mIvBack = (ImageView) findViewById(R.id.iv_back);
		mIvAttention = (ImageButton) findViewById(R.id.iv_attention);
		mCourseIcon = (NetworkImageView) findViewById(R.id.course_icon);
		mCourseName = (TextView) findViewById(R.id.tv_course_name);
		mTeachName = (TextView) findViewById(R.id.tv_teach_name);
		mRbCourseStar = (RatingBar) findViewById(R.id.rb_course_star);
		mIvToDownload = (ImageView) findViewById(R.id.iv_to_my_download);
		mLinearLayout = (LinearLayout) findViewById(R.id.ll_course_name);
		mTap1 = (TextView) findViewById(R.id.course_two_tap_1);
		mTap2 = (TextView) findViewById(R.id.course_two_tap_2);
		mTap3 = (TextView) findViewById(R.id.course_two_tap_3);
		mTap4 = (TextView) findViewById(R.id.course_two_tap_4);
		mIvBack.setOnClickListener(this);
		mIvAttention.setOnClickListener(this);
		mTap1.setOnClickListener(this);
		mTap2.setOnClickListener(this);
		mTap3.setOnClickListener(this);
		mTap4.setOnClickListener(this);
		mIvToDownload.setOnClickListener(this);
		mLinearLayout.setVisibility(View.VISIBLE);
		MyApplication application = (MyApplication) getApplicationContext();
		int height = application.getScreenHeight();
		// Sizes scale with screen height; for a height of 1920 the name strip gets (int)(1920/7.8)
		// = 246, the icon 240 high and 384 wide, and the tab row 80.
		mLinearLayout.getLayoutParams().height = (int)(height/7.8);
		mCourseIcon.getLayoutParams().height = height / 8;
		courseTab.getLayoutParams().height = height / 24;
		mCourseIcon.getLayoutParams().width = height / 5;
	}

	@Override
	public void initData() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The follow button stays disabled until parseSearchData learns the current follow status,
		// so a click cannot act on an unknown state.
		mIvAttention.setEnabled(false);
		mImageLoader = application.getImageLoader();
		mCourseIcon.setDefaultImageResId(R.drawable.course_default_icon);
		mCourseIcon.setErrorImageResId(R.drawable.course_default_icon);
		mCourseIcon.setImageUrl(ConstantUtil.IMAGE_BASE_URL
				+ course.getIconName(), mImageLoader);
		mCourseName.setText(course.getName());
		mTeachName.setText(course.getTeachName());
		LogUtil.i("dbz", "getStar=" + course.getStar());
		mRbCourseStar.setRating(course.getStar());
		// The first tab, holding the course directory fragment, is the one shown on opening.
		onTabSelected(R.id.course_two_tap_1);
		searchAttentionInfo();
	}

	public void isFromIndex() {
		Intent intent = getIntent();
		// isEmpty is true for both a missing and an empty courseId extra, so either case falls
		// back to the parcelable course.
		if (TextUtils.isEmpty(intent.getStringExtra("courseId"))) {
			course = intent.getParcelableExtra("course");
			initView();
			initData();
		} else {
			String courseId = intent.getStringExtra("courseId");
			getCourseById(courseId);
		}
	}

	/**
	 * Passes this activity to NetService, the same object onDestroy later hands to cancleRequest.
	 */
	public void getCourseById(String courseId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getCourseById");
		params.put("courseId", courseId);
		NetService.getInstance().request(this,
				"ServiceHandler/CourseHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtil.i("whw", "getCourseById response=" + response);
						// A fresh Course replaces any earlier one; each field comes from the named
						// JSON key, with PicName used as the icon name and Star narrowed from
						// double to float.
						course = new Course();
						try {
							course.setId(response.getString("Id"));
							course.setName(response.getString("Name"));
							course.setContent(response.getString("Content"));
							course.setIconName(response.getString("PicName"));
							course.setResTotal(response.getString("Total"));
							course.setClickCount(response
									.getString("ClickCount"));
							course.setTeachName(response.getString("TeachName"));
							course.setTeachDetail(response
									.getString("TeachDetail"));
							course.setStar((float) response.getDouble("Star"));
							course.setAttention(response
									.getInt("AttentionStatus"));
							course.setResMenuStatus(response.getInt("ResMenuStatus"));
							// Views are bound only after every key was read; a missing or mistyped
							// key throws JSONException before this point, so the screen is not
							// built and only the stack trace is printed.
							initView();
							initData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error only a log line is written; initView and initData are
						// not called on this path.
						LogUtil.i("whw",
								"getCourseById getMessage ="
										+ error.getMessage());
					}
				});
	}

	@SuppressLint("ResourceAsColor")
	private void onTabSelected(int tab) {
		// A new transaction is begun on every call and stored in the field, since hideFragment
		// queues its hides onto that field.
		manager = getFragmentManager();
		transaction = manager.beginTransaction();
		switch (tab) {
		case R.id.course_two_tap_1:
			// The chosen tab gets its selected drawable and white text, the other three their
			// unselected drawable and the normal text colour.
			mTap1.setBackgroundResource(R.drawable.tap_left);
			mTap1.setTextColor(getResources().getColor(R.color.white));
			mTap2.setBackgroundResource(R.drawable.tap_not_center);
			mTap2.setTextColor(getResources().getColor(R.color.text_color));
			mTap3.setBackgroundResource(R.drawable.tap_not_center);
			mTap3.setTextColor(getResources().getColor(R.color.text_color));
			mTap4.setBackgroundResource(R.drawable.tap_not_right);
			mTap4.setTextColor(getResources().getColor(R.color.text_color));
			// hideFragment also hides the fragment about to be shown; the later show in the same
			// transaction runs after that hide, so it ends up visible.
			hideFragment();
			// Created on first selection with the current course in its arguments; later
			// selections only show the existing instance again.
			if (courseDirFragment == null) {
				courseDirFragment = new CourseDirFragment();
				Bundle bundle = new Bundle();
				bundle.putParcelable("course", course);
				courseDirFragment.setArguments(bundle);
				transaction.add(R.id.common_container, courseDirFragment);
			} else {
				transaction.show(courseDirFragment);
			}
			transaction.commit();
			break;

		case R.id.course_two_tap_2:
			mTap1.setBackgroundResource(R.drawable.tap_not_left);
			mTap1.setTextColor(getResources().getColor(R.color.text_color));
			mTap2.setBackgroundResource(R.drawable.tap_center);
			mTap2.setTextColor(getResources().getColor(R.color.white));
			mTap3.setBackgroundResource(R.drawable.tap_not_center);
			mTap3.setTextColor(getResources().getColor(R.color.text_color));
			mTap4.setBackgroundResource(R.drawable.tap_not_right);
			mTap4.setTextColor(getResources().getColor(R.color.text_color));
			hideFragment();
			if (courseAbstractFragment == null) {
				courseAbstractFragment = new CourseAbstractFragment();
				Bundle bundle = new Bundle();
				bundle.putParcelable("course", course);
				courseAbstractFragment.setArguments(bundle);
				transaction.add(R.id.common_container, courseAbstractFragment);
			} else {
				transaction.show(courseAbstractFragment);
			}
			transaction.commit();
			break;

		case R.id.course_two_tap_3:
			mTap1.setBackgroundResource(R.drawable.tap_not_left);
			mTap1.setTextColor(getResources().getColor(R.color.text_color));
			mTap2.setBackgroundResource(R.drawable.tap_not_center);
			mTap2.setTextColor(getResources().getColor(R.color.text_color));
			mTap3.setBackgroundResource(R.drawable.tap_center);
			mTap3.setTextColor(getResources().getColor(R.color.white));
			mTap4.setBackgroundResource(R.drawable.tap_not_right);
			mTap4.setTextColor(getResources().getColor(R.color.text_color));
			hideFragment();
			if (courseCommentFragment == null) {
				courseCommentFragment = new CourseCommentFragment();
				Bundle bundle = new Bundle();
				bundle.putParcelable("course", course);
				courseCommentFragment.setArguments(bundle);
				transaction.add(R.id.common_container, courseCommentFragment);
			} else {
				transaction.show(courseCommentFragment);
			}
			transaction.commit();
			break;

		case R.id.course_two_tap_4:
			mTap1.setBackgroundResource(R.drawable.tap_not_left);
			mTap1.setTextColor(getResources().getColor(R.color.text_color));
			mTap2.setBackgroundResource(R.drawable.tap_not_center);
			mTap2.setTextColor(getResources().getColor(R.color.text_color));
			mTap3.setBackgroundResource(R.drawable.tap_not_center);
			mTap3.setTextColor(getResources().getColor(R.color.text_color));
			mTap4.setBackgroundResource(R.drawable.tap_right);
			mTap4.setTextColor(getResources().getColor(R.color.white));
			hideFragment();
			if (questionFragment == null) {
				questionFragment = new QuestionAnswerFragment();
				Bundle bundle = new Bundle();
				bundle.putParcelable("course", course);
				questionFragment.setArguments(bundle);
				transaction.add(R.id.common_container, questionFragment);
			} else {
				transaction.show(questionFragment);
			}
			transaction.commit();
			break;
		// Any other id changes nothing, and the transaction begun above is not committed.
		default:
			break;
		}

	}

	/**
	 * 隐藏Fragment
	 */
	private void hideFragment() {
		// Each null check skips tabs not yet opened; these hides take effect only when
		// onTabSelected commits the transaction.
		if (courseDirFragment != null) {
			transaction.hide(courseDirFragment);
		}
		if (courseAbstractFragment != null) {
			transaction.hide(courseAbstractFragment);
		}
		if (courseCommentFragment != null) {
			transaction.hide(courseCommentFragment);
		}
		if (questionFragment != null) {
			transaction.hide(questionFragment);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_to_my_download:
			// Opens the download list for this course, passing it under the course extra.
			Intent intent = new Intent(this, DownLoadListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("course", course);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.iv_attention:
			// Stays disabled until parseData handles the reply, which keeps a second tap from
			// sending another request while one is pending.
			mIvAttention.setEnabled(false);
			// A flag of 0 means not followed, so the click follows; any other value unfollows.
			if (course.isAttention() == 0) {
				addAttention();
			} else {
				cancleAttention();
			}
			break;
		case R.id.course_two_tap_1:
			onTabSelected(R.id.course_two_tap_1);
			break;
		case R.id.course_two_tap_2:
			onTabSelected(R.id.course_two_tap_2);
			break;
		case R.id.course_two_tap_3:
			onTabSelected(R.id.course_two_tap_3);
			break;
		case R.id.course_two_tap_4:
			onTabSelected(R.id.course_two_tap_4);
			break;
		default:
			break;
		}
	}

	private void addAttention() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "addCourseByFlag");
		params.put("courseId", course.getId());
		// flag 1 goes with addCourseByFlag to follow; unfollowing uses the separate
		// deleteMyAttention method.
		params.put("flag", "1");
		NetService.getInstance().request(this,
				"ServiceHandler/CourseHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// Following and unfollowing share parseData, which tells the two replies
						// apart by the course's follow flag.
						parseData(response);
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

	private void cancleAttention() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "deleteMyAttention");
		params.put("courseId", course.getId());
		NetService.getInstance().request(this,
				"ServiceHandler/CourseHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						parseData(response);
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

	private void parseData(JSONObject response) {
		LogUtil.i("whw", " response=" + response.toString());
		try {
			// Re-enabled before Status is read, so the button comes back even if the reply lacks
			// that key.
			mIvAttention.setEnabled(true);
			int status = response.getInt("Status");
			// The flag still holds the value read at the click, since the button stayed disabled
			// in between, so it tells whether this reply answers a follow or an unfollow; e.g.
			// flag 0 with Status 1 sets the flag to 1 and shows the selected icon, while flag 0
			// with Status 0 keeps it at 0 and only shows the failure toast.
			if (course.isAttention() == 0) {
				if (status == 1) {
					mIvAttention.setBackgroundResource(R.drawable.attention_selected);
					course.setAttention(1);
					ToastUtil.show(this, R.string.attention_success);
				} else {
					ToastUtil.show(this, R.string.attention_failure);
				}
			} else {
				if (status == 1) {
					mIvAttention
							.setBackgroundResource(R.drawable.attention_unselected);
					course.setAttention(0);
					ToastUtil.show(this, R.string.cancle_attention_success);
				} else {
					ToastUtil.show(this, R.string.cancle_attention_failure);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void searchAttentionInfo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getCourseAttentionByUserId");
		params.put("courseId", course.getId());
		// Asks the server whether the current user follows this course; the reply sets the
		// button's icon and enables it.
		NetService.getInstance().request(this,
				"ServiceHandler/CourseHandler.ashx", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtil.i("whw", "searchAttentionInfo response="
								+ response);
						parseSearchData(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw", "parseSearchData getMessage ="
								+ error.getMessage());
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the requests this activity passed to NetService, so no callback from them should
		// update this screen after it is destroyed.
		NetService.getInstance().cancleRequest(this);
	}

	private void parseSearchData(JSONObject response) {
		LogUtil.i("whw", "parseSearchData  response=" + response.toString());
		try {
			int status = response.getInt("Status");
			// Only Status 1 or 0 enables the button; e.g. Status 2, or a reply without Status,
			// leaves it disabled and the flag as it was.
			if (status == 1) {
				mIvAttention.setBackgroundResource(R.drawable.attention_selected);
				course.setAttention(1);
				mIvAttention.setEnabled(true);
			} else if (status == 0) {
				mIvAttention
						.setBackgroundResource(R.drawable.attention_unselected);
				course.setAttention(0);
				mIvAttention.setEnabled(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
