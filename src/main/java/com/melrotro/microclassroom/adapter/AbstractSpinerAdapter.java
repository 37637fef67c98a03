/*
 * Supplies rows for the dropdown list of a spinner popup: each row is a single-line TextView
 * created in code, and the row at mSelectItem is drawn in the highlight color. Callers replace the
 * content and the highlighted index together through refreshData. IOnItemSelectListener is the
 * callback type that reports a clicked row by position.
 */
package com.melrotro.microclassroom.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 下拉选择框(SpinerPopWindow)的列表适配器：每行一个文字，当前选中项高亮。
 * 行视图在代码中创建，子类只需提供构造方法。
 */
public abstract class AbstractSpinerAdapter extends BaseAdapter {

	/**
	 * 下拉项被点击
	 */
	public interface IOnItemSelectListener {
		/**
		 * pos is the row position in the adapter.
		 */
		void onItemClick(int pos);
	}

	private static final int SELECTED_COLOR = Color.parseColor("#00c6ff");
	private static final int NORMAL_COLOR = Color.parseColor("#333333");

	protected Context mContext;
	private List<String> mObjects = new ArrayList<String>();
	/**
	 * Starts at 0, so the first row is highlighted until refreshData supplies an index.
	 */
	private int mSelectItem = 0;

	public AbstractSpinerAdapter(Context context) {
		mContext = context;
	}

	/**
	 * 替换全部数据，selIndex 为高亮显示的选中项
	 */
	public void refreshData(String[] objects, int selIndex) {
		// The list is replaced, not merged, and a null array leaves it empty.
		mObjects.clear();
		if (objects != null) {
			mObjects.addAll(Arrays.asList(objects));
		}
		// selIndex is not range-checked, and a value such as -1 highlights no row.
		mSelectItem = selIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		// Only a TextView is reused, because rows are built here rather than inflated from a
		// layout.
		if (convertView instanceof TextView) {
			textView = (TextView) convertView;
		} else {
			textView = new TextView(mContext);
			float density = mContext.getResources().getDisplayMetrics().density;
			// Converts 10 dp to pixels: density 2.0 gives 20 px on every side.
			int padding = (int) (10 * density);
			textView.setPadding(padding, padding, padding, padding);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			textView.setSingleLine(true);
			textView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		}
		textView.setText(mObjects.get(position));
		// The color is set on every bind, since a recycled view may still carry the highlight from
		// another row.
		textView.setTextColor(position == mSelectItem ? SELECTED_COLOR : NORMAL_COLOR);
		return textView;
	}
}
