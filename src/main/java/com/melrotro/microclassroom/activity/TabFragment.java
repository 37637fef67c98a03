/*
 * Bottom tab bar with four image buttons. A tap on a button that is not already selected records
 * its view id, tells the host activity through onItemSelected, and swaps the icons so only that
 * button shows its pressed image. The host activity must implement OnItemSelectedListener, because
 * every notification casts getActivity() to it.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrotro.microclassroom.util.LogUtil;

/**
 * @描述 底部菜单栏Fragment
 */
public class TabFragment extends Fragment implements View.OnClickListener{

	/**
	 * 底部工具栏位置
	 */
	private int currentIndex;
	private ImageView index;
	private ImageView info;
	private ImageView other;
	private ImageView my;

	/**
	 * 按下状态时的图标
	 */
	private int[] pressed = {R.drawable.index_pressed, R.drawable.info_pressed, 
			R.drawable.other_pressed, R.drawable.my_pressed };

	/**
	 * 抬起状态时的图标
	 */
	private int[] unpressed = { R.drawable.index_unpressed, R.drawable.info_unpressed, 
			R.drawable.other_unpressed, R.drawable.my_unpressed };

	/**
	 * 底部菜单按钮
	 */
	private ImageView[] button = new ImageView[4];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab, container,false);
		// initView wires the listeners and at once reports the index tab to the host, so the host
		// shows that page before any tap.
		initView(view);
		return view;
	}

	/**
	 * 初始化视图
	 * @param view View
	 */
	private void initView(View view) {
		index = (ImageView) view.findViewById(R.id.index);
		info = (ImageView) view.findViewById(R.id.info);
		other = (ImageView) view.findViewById(R.id.other);
		my = (ImageView) view.findViewById(R.id.my);
		button[0] = index;
		button[1] = info;
		button[2] = other;
		button[3] = my;
		index.setOnClickListener(this);
		info.setOnClickListener(this);
		other.setOnClickListener(this);
		my.setOnClickListener(this);
		((OnItemSelectedListener)getActivity()).onItemSelected(R.id.index);
		// Holds a view id, not an array position, so a tap on the index button right after
		// creation is ignored.
		currentIndex = R.id.index;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.index:
			// A tap on the already selected button does nothing, so the host is never asked to
			// switch to the page it already shows.
			if (currentIndex != R.id.index) {
				currentIndex = R.id.index;
				LogUtil.i("whw", "R.id.index");
				((OnItemSelectedListener)getActivity()).onItemSelected(R.id.index);
				updateBackground(0);
			}
			break;

		case R.id.info:
			if (currentIndex != R.id.info) {
				currentIndex = R.id.info;
				((OnItemSelectedListener)getActivity()).onItemSelected(R.id.info);
				updateBackground(1);
				LogUtil.i("whw", "R.id.info");
			}
			break;

		case R.id.other:
			if (currentIndex != R.id.other) {
				currentIndex = R.id.other;
				((OnItemSelectedListener)getActivity()).onItemSelected(R.id.other);
				updateBackground(2);
				LogUtil.i("whw", "R.id.other");
			}
			break;

		case R.id.my:
			if (currentIndex != R.id.my) {
				currentIndex = R.id.my;
				((OnItemSelectedListener)getActivity()).onItemSelected(R.id.my);
				updateBackground(3);
				LogUtil.i("whw", "R.id.my");
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Positions 0 to 3 must follow the same order in button, pressed and unpressed as the onClick
	 * cases use; e.g. checkedIndex 2 gives other its pressed image and the other three their
	 * unpressed ones.
	 */
	private void updateBackground(int checkedIndex) {
		for (int i = 0; i < pressed.length; i++) {
			// 按下状态
			if(checkedIndex == i) {
				button[i].setImageResource(pressed[i]);
			} 
			// 抬起状态
			else {
				button[i].setImageResource(unpressed[i]);
			} 
		}
	}

}
