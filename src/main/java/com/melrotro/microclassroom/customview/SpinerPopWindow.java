/*
 * PopupWindow holding a white ListView fed by an AbstractSpinerAdapter. Clicking a row dismisses
 * the popup, asks the adapter to move its highlight to that row, then passes the position to the
 * select listener. The caller sets the size and shows it, for example with showAsDropDown.
 */
package com.melrotro.microclassroom.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.melrotro.microclassroom.adapter.AbstractSpinerAdapter;

/**
 * 下拉选择框：PopupWindow 中一个列表，点中一项后关闭并回调 IOnItemSelectListener。
 * 宽高由调用方 setWidth/setHeight 后 showAsDropDown 显示。
 */
public class SpinerPopWindow extends PopupWindow implements
		AdapterView.OnItemClickListener {
	private ListView mListView;
	private AbstractSpinerAdapter mAdapter;
	private AbstractSpinerAdapter.IOnItemSelectListener mItemSelectListener;

	public SpinerPopWindow(Context context) {
		super(context);
		mListView = new ListView(context);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setBackgroundColor(Color.WHITE);
		mListView.setDivider(new ColorDrawable(Color.parseColor("#E0E0E0")));
		// A 1px divider, not scaled by density.
		mListView.setDividerHeight(1);
		mListView.setVerticalScrollBarEnabled(true);
		mListView.setOnItemClickListener(this);
		mListView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mListView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take key input such as back. Outside-touchable lets taps
		// outside it dismiss the window, together with the background set below.
		setFocusable(true);
		setOutsideTouchable(true);
		// 需要背景，点外部和返回键才能关闭
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	public void setItemListener(
			AbstractSpinerAdapter.IOnItemSelectListener listener) {
		mItemSelectListener = listener;
	}

	/**
	 * 设置列表适配器
	 */
	public void setAdapter(AbstractSpinerAdapter adapter) {
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismissed first, so the listener below runs with the popup already closed.
		dismiss();
		if (mAdapter != null) {
			// 数据不变，高亮移到点中的一项
			String[] items = new String[mAdapter.getCount()];
			for (int i = 0; i < items.length; i++) {
				items[i] = String.valueOf(mAdapter.getItem(i));
			}
			mAdapter.refreshData(items, position);
		}
		if (mItemSelectListener != null) {
			// The list has no header rows, so the position is the data index.
			mItemSelectListener.onItemClick(position);
		}
	}
}
