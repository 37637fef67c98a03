/*
 * Shows a course's content text and teacher description, read from the Parcelable "course"
 * argument each time the view is created.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrotro.microclassroom.bean.Course;

/**
 * 课件详情Fragment
 */
public class CourseAbstractFragment extends Fragment implements
		View.OnClickListener {

	private TextView mTvContent;

	private TextView mTvTeacher;

	private Course course;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_course_abstract,
				container, false);
		initView(view);
		initData();
		return view;
	}

	private void initView(View view) {
		mTvContent = (TextView) view.findViewById(R.id.tv_content_abstract);
		mTvTeacher = (TextView) view.findViewById(R.id.tv_teacher_abstract);
	}

	private void initData() {
		// The arguments must hold "course"; both texts are prefixed with the two_space string
		// resource.
		course = getArguments().getParcelable("course");
		mTvContent.setText(getString(R.string.two_space) + course.getContent());
		mTvTeacher.setText(getString(R.string.two_space)
				+ course.getTeachDetail());
	}

	@Override
	public void onClick(View view) {
		// There is only a default branch, so clicks are ignored.
		int id = view.getId();
		switch (id) {
		default:
			break;
		}
	}

	public interface OnItemSelectedListener {
		public void onItemSelected(int id);
	}
}
