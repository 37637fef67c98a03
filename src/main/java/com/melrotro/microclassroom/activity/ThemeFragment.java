/*
 * Home screen of six feature tiles under an ad banner, where each tile opens its own activity.
 * After inflating, the banner height is scaled so the ad image fills the screen width at its own
 * aspect ratio. The tiles are sized as fractions of that width: all are half the screen wide, two
 * are taller and four are shorter.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ThemeFragment extends Fragment implements View.OnClickListener {

	private ImageView mAdBar;
	private ImageView mIvCourseIcon;
	private ImageView mIvSpaceIcon;
	private RelativeLayout mIVCourse;
	private RelativeLayout mIVSpace;
	private RelativeLayout mIVExam;
	private RelativeLayout mIVSurvey;
	private RelativeLayout mIVWork;
	private RelativeLayout mIVCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_other, container,false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mIvCourseIcon = (ImageView) view.findViewById(R.id.iv1);
		mIvSpaceIcon = (ImageView) view.findViewById(R.id.iv2);
		mAdBar = (ImageView) view.findViewById(R.id.ad_bar);
		mIVCourse = (RelativeLayout) view.findViewById(R.id.theme_course);
		mIVSpace = (RelativeLayout) view.findViewById(R.id.theme_space);
		mIVExam = (RelativeLayout) view.findViewById(R.id.theme_exam);
		mIVSurvey = (RelativeLayout) view.findViewById(R.id.theme_survey);
		mIVWork = (RelativeLayout) view.findViewById(R.id.theme_homework);
		mIVCount = (RelativeLayout) view.findViewById(R.id.theme_count);
		mIVCourse.setOnClickListener(this);
		mIVSpace.setOnClickListener(this);
		mIVExam.setOnClickListener(this);
		mIVSurvey.setOnClickListener(this);
		mIVWork.setOnClickListener(this);
		mIVCount.setOnClickListener(this);
		// Sizing needs the views found above, and it runs inside onCreateView before the view is
		// returned, so the first layout pass already uses the new sizes.
		setImageViewParams();
	}

	private void setImageViewParams() {
		// Only the image's dimensions are needed for the scale, so no pixel data is decoded.
		BitmapFactory.Options options = new BitmapFactory.Options(); // 实例化一个BitmapFactory.Options类
		options.inJustDecodeBounds = true; // 当设置为true后,直接返回Bitmap为null
		BitmapFactory.decodeResource(getResources(), R.drawable.the_ad, options); // decode前修改options的值,参数outWidth,outHeight的值就会被赋值了
		// Assumes the application object is MyApplication, which supplies the screen width.
		MyApplication application = (MyApplication) getActivity().getApplicationContext();
		double screenWidth = application.getScreenWidth() * 1.0; // 获取屏幕宽度
		// e.g. a 720 by 240 image on a 1080 wide screen gives s = 1.5 and desireHeight = 360,
		// which keeps the 3:1 ratio.
		double s = (screenWidth / options.outWidth); // 计算缩放比例
		int desireHeight = (int) (options.outHeight * s); // 图像参数，用于动态设置图片的显示大小
		int desireWidth = application.getScreenWidth();
		mAdBar.getLayoutParams().width = desireWidth; // 设置图片的宽
		mAdBar.getLayoutParams().height = desireHeight; // 设置图片的高
		// Half width lets two tiles share a row; on a 1080 wide screen each tile is 540 wide.
		mIVCourse.getLayoutParams().width = desireWidth / 2;
		mIVSpace.getLayoutParams().width = desireWidth / 2;
		mIVExam.getLayoutParams().width = desireWidth / 2;
		mIVSurvey.getLayoutParams().width = desireWidth / 2;
		mIVWork.getLayoutParams().width = desireWidth / 2;
		mIVCount.getLayoutParams().width = desireWidth / 2;
		// By integer division on a 1080 wide screen, the course and space tiles are 360 high and
		// the other four are 216.
		mIVCourse.getLayoutParams().height = desireWidth / 3;
		mIVSpace.getLayoutParams().height = desireWidth / 3;
		mIVExam.getLayoutParams().height = desireWidth / 5;
		mIVSurvey.getLayoutParams().height = desireWidth / 5;
		mIVWork.getLayoutParams().height = desireWidth / 5;
		mIVCount.getLayoutParams().height = desireWidth / 5;
	}

	@Override
	public void onClick(View v) {
		// Each tile id maps to one activity; any other id falls through without action.
		switch (v.getId()) {
		case R.id.theme_course:
			startActivity(new Intent(getActivity(), MicroCourseActivity.class));
			break;
		case R.id.theme_space:
			startActivity(new Intent(getActivity(), SpaceActivity.class));
			break;
		case R.id.theme_exam:
			startActivity(new Intent(getActivity(), MicroExamActivity.class));
			break;
		case R.id.theme_survey:
			startActivity(new Intent(getActivity(), MicroSurveyActivity.class));
			break;
		case R.id.theme_homework:
			startActivity(new Intent(getActivity(), AssignmentActivity.class));
			break;
		case R.id.theme_count:
			startActivity(new Intent(getActivity(), MicroStatisticsActivity.class));
			break;
			default:
				break;
		}
	}

}
