/*
 * ListView base with a hidden pull-down header and a load-more footer, driven by this view's touch
 * events and scroll state. It reports through the abstract notifyRefresh and notifyLoad hooks. A
 * header state machine (NONE, PULL, RELEASE, REFRESHING) runs beside the footer flags isLoading
 * and isLoadFull, and neither action starts while the other is running. Each cycle must be closed:
 * onRefreshComplete after a refresh, and setResultSize or onLoadComplete after a load. Otherwise
 * the flags stay set and later gestures are ignored. The list is its own scroll listener and
 * relays events to the app's listener.
 */
package com.melrotro.microclassroom.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrotro.microclassroom.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新、滑到底部自动加载更多的 ListView（AutoListView、IndexListView 共用）。
 * 
 * 第0行是下拉刷新的头部（平时隐藏），所以点击位置比数据下标大1；最后一行是加载更多的底部。
 * 头部和底部都不可点选，不会触发 OnItemClickListener。
 * 
 * 分页：setPageSize 设每页条数，每次数据返回后调用 setResultSize(本页条数)，
 * 少于一页时底部显示"没有更多数据了"，不再加载；刷新/加载结束时调用 onRefreshComplete/onLoadComplete。
 */
abstract class RefreshLoadListView extends ListView implements
		AbsListView.OnScrollListener {
	/** 手指移动距离与头部露出距离之比 */
	private static final float RATIO = 2f;

	/**
	 * NONE means the header is hidden and PULL means it is partly shown but not yet far enough.
	 * RELEASE means it is pulled past its full height, so lifting the finger refreshes. REFRESHING
	 * keeps it pinned open until onRefreshComplete.
	 */
	private static final int NONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private static final String TIP_PULL = "下拉刷新";
	private static final String TIP_RELEASE = "松开刷新";
	private static final String TIP_UPDATE_TIME = "最近更新：";

	private LinearLayout header;
	private TextView headerTip;
	private TextView headerTime;
	private ProgressBar headerProgress;
	/**
	 * Measured once in init. A top padding of -headerHeight hides the header and 0 shows it fully.
	 */
	private int headerHeight;

	private LinearLayout footer;
	private TextView footerTip;
	private ProgressBar footerProgress;
	/**
	 * Kept so updateFooter can restore the footer's padding after it has collapsed it to zero.
	 */
	private int footerPadding;
	/**
	 * Keeps the footer in step with the adapter. For example, clearing the data hides the footer
	 * text, and filling it shows the text again.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateFooter();
		}

		@Override
		public void onInvalidated() {
			updateFooter();
		}
	};
	private ListAdapter dataAdapter;

	/**
	 * The list must stay the real scroll listener for auto-loading to work. The app's listener is
	 * stored here and called afterwards.
	 */
	private OnScrollListener userScrollListener;

	private int state = NONE;
	/**
	 * True when startY belongs to the current gesture. It is set on DOWN or the first MOVE at the
	 * top and cleared on UP or CANCEL.
	 */
	private boolean isRecorded;
	private float startY;

	private boolean refreshEnable = false;
	private boolean loadEnable = false;
	private boolean isLoading = false;
	/**
	 * Only setResultSize changes this. Once true, startLoad does nothing until a later
	 * setResultSize reports a full page.
	 */
	private boolean isLoadFull = false;
	private int pageSize = 10;

	RefreshLoadListView(Context context) {
		super(context);
		init(context);
	}

	RefreshLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	RefreshLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/** 通知刷新监听器 */
	protected abstract void notifyRefresh();

	/** 通知加载监听器 */
	protected abstract void notifyLoad();

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (10 * density);

		// 头部：进度圈 + 提示文字 + 更新时间
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, 0, 0, padding);
		headerProgress = new ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(View.GONE);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		headerTip = newText(context, 15);
		headerTip.setText(TIP_PULL);
		headerTime = newText(context, 12);
		// 第一次刷新后才显示，先占位，头部高度不变
		headerTime.setVisibility(View.INVISIBLE);
		texts.addView(headerTip);
		texts.addView(headerTime);
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.rightMargin = padding;
		header.addView(headerProgress, progressParams);
		header.addView(texts);
		header.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// UNSPECIFIED specs give the header's natural height before any layout, bottom padding
		// included. That height is what hiding and the pull threshold depend on.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		// Starts hidden, pulled up by its own height.
		setHeaderTop(-headerHeight);

		// 底部：进度圈 + 提示文字，可点击加载
		footer = new LinearLayout(context);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		footer.setGravity(Gravity.CENTER);
		footerPadding = padding;
		footerProgress = new ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		footerProgress.setVisibility(View.GONE);
		footerTip = newText(context, 14);
		LinearLayout.LayoutParams footerProgressParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		footerProgressParams.rightMargin = padding;
		footer.addView(footerProgress, footerProgressParams);
		footer.addView(footerTip);
		footer.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Tapping the footer is a manual load trigger. startLoad's guards still apply.
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoad();
			}
		});

		// Added as non-selectable, so they never fire item clicks. This shifts data positions by
		// one and puts the footer at getCount() - 1. Adding them here puts them in place before
		// any setAdapter call.
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		updateFooter();
		// Calls super directly because this class's own setOnScrollListener only records the app's
		// listener.
		super.setOnScrollListener(this);
	}

	private TextView newText(Context context, int sp) {
		TextView tv = new TextView(context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(Color.GRAY);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	/**
	 * Only the top padding changes. Values between -headerHeight and 0 show part of the header,
	 * which is how the header follows the finger.
	 */
	private void setHeaderTop(int top) {
		header.setPadding(header.getPaddingLeft(), top,
				header.getPaddingRight(), header.getPaddingBottom());
	}

	/**
	 * 每页条数，用于判断是否已加载完全部数据
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 本次返回的条数。少于一页说明没有更多数据。
	 */
	public void setResultSize(int resultSize) {
		// Example with pageSize 10: a page of 7 sets isLoadFull and shows "no more". A page of
		// exactly 10 leaves loading enabled even if nothing remains, so the next load returns 0
		// and then marks the list as full.
		isLoading = false;
		isLoadFull = resultSize < pageSize;
		updateFooter();
	}

	/**
	 * 下拉刷新结束：收起头部，可以再加载下一页
	 */
	public void onRefreshComplete() {
		// The time is stamped only when a real refresh finished. Until then headerTime stays
		// INVISIBLE but still takes up space.
		if (state == REFRESHING) {
			SimpleDateFormat format = new SimpleDateFormat("HH:mm",
					Locale.getDefault());
			headerTime.setText(TIP_UPDATE_TIME + format.format(new Date()));
			headerTime.setVisibility(View.VISIBLE);
		}
		state = NONE;
		// Also clears isLoading, and the footer is redrawn to match.
		isLoading = false;
		refreshHeader();
		updateFooter();
	}

	/**
	 * 加载更多结束
	 */
	public void onLoadComplete() {
		isLoading = false;
		updateFooter();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Stores the listener instead of installing it, so the list keeps receiving scroll events
		// itself.
		userScrollListener = l;
	}

	void setRefreshEnable(boolean enable) {
		// No view update is needed, because the header only changes while a pull is in progress.
		refreshEnable = enable;
	}

	void setLoadEnable(boolean enable) {
		loadEnable = enable;
		updateFooter();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregistering stops a replaced adapter from still driving this footer. The observer is
		// registered on the raw adapter, so counts exclude the header and footer.
		if (dataAdapter != null) {
			dataAdapter.unregisterDataSetObserver(dataObserver);
		}
		dataAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		// ListView wraps the adapter to add the header and footer rows. The footer is updated
		// afterwards to reflect the new data count.
		super.setAdapter(adapter);
		updateFooter();
	}

	/** 底部：没有数据或没有加载监听时不显示内容 */
	private void updateFooter() {
		// The footer is collapsed to zero padding with hidden children, not removed, so its row
		// stays and positions do not shift.
		if (!loadEnable || getAdapterDataCount() <= 0) {
			footerTip.setVisibility(View.GONE);
			footerProgress.setVisibility(View.GONE);
			footer.setPadding(0, 0, 0, 0);
			return;
		}
		footer.setPadding(0, footerPadding, 0, footerPadding);
		footerTip.setVisibility(View.VISIBLE);
		// A full list wins over loading, so a late isLoading flag cannot show a spinner after the
		// last page.
		if (isLoadFull) {
			footerProgress.setVisibility(View.GONE);
			footerTip.setText(getContext().getString(R.string.no_more_data));
		} else if (isLoading) {
			footerProgress.setVisibility(View.VISIBLE);
			footerTip.setText(getContext().getString(R.string.loading_data));
		} else {
			footerProgress.setVisibility(View.GONE);
			footerTip.setText(getContext().getString(R.string.load_more_data));
		}
	}

	/** 数据行数（不含头部、底部） */
	private int getAdapterDataCount() {
		// Data rows only. ListView.getCount() would also include the header and footer rows.
		return dataAdapter == null ? 0 : dataAdapter.getCount();
	}

	private void startLoad() {
		// Blocks a second concurrent load, a load after the last page, a load during a refresh and
		// a load on an empty list.
		if (!loadEnable || isLoading || isLoadFull || state == REFRESHING
				|| getAdapterDataCount() == 0) {
			return;
		}
		// The flag is set before notifyLoad, so a listener that calls back at once, or another
		// trigger, sees the load already running.
		isLoading = true;
		updateFooter();
		notifyLoad();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount() includes the header and footer, so the last position is the footer. Example:
		// 10 data rows give getCount 12 and the footer at 11, and a load starts when scrolling
		// stops with it in view.
		if (scrollState == SCROLL_STATE_IDLE
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoad();
		}
		if (userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
	}

	private boolean atTop() {
		// An empty list counts as at the top. The 1px tolerance absorbs rounding in the first
		// child's position.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop() - 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The pull is tracked before super handles the event, so the list still scrolls normally
		// along with it.
		if (refreshEnable && isEnabled()) {
			handlePull(ev);
		}
		return super.onTouchEvent(ev);
	}

	private void handlePull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (atTop()) {
				isRecorded = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Fallback for when DOWN went to a child view or happened away from the top. Measuring
			// starts from the first MOVE at the top.
			if (!isRecorded && atTop()) {
				// 按下时被行内控件拿走了事件，从第一次移动开始计算
				isRecorded = true;
				startY = ev.getY();
			}
			// No pull while a refresh or load is running, so the header cannot start a second
			// action.
			if (!isRecorded || state == REFRESHING || isLoading) {
				break;
			}
			// Example: a 200px drag gives space = 100. With headerHeight 80, the top padding
			// becomes 20 and the state becomes RELEASE.
			int space = (int) ((ev.getY() - startY) / RATIO);
			// Dragging back above the start point hides the header and resets the state, so
			// lifting the finger then does nothing.
			if (space <= 0) {
				if (state != NONE) {
					state = NONE;
					refreshHeader();
				}
				break;
			}
			setHeaderTop(space - headerHeight);
			int newState = space >= headerHeight ? RELEASE : PULL;
			if (newState != state) {
				state = newState;
				refreshHeaderText();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only RELEASE starts a refresh, and the header snaps fully open. A short PULL snaps
			// the header shut.
			if (state == RELEASE) {
				state = REFRESHING;
				refreshHeader();
				notifyRefresh();
			} else if (state == PULL) {
				state = NONE;
				refreshHeader();
			}
			isRecorded = false;
			break;
		default:
			break;
		}
	}

	/** 按当前状态设置头部位置和文字 */
	private void refreshHeader() {
		// PULL and RELEASE keep whatever top padding handlePull set from the finger position.
		if (state == REFRESHING) {
			setHeaderTop(0);
		} else if (state == NONE) {
			setHeaderTop(-headerHeight);
		}
		refreshHeaderText();
	}

	private void refreshHeaderText() {
		switch (state) {
		case RELEASE:
			headerProgress.setVisibility(View.GONE);
			headerTip.setText(TIP_RELEASE);
			break;
		case REFRESHING:
			headerProgress.setVisibility(View.VISIBLE);
			headerTip.setText(getContext().getString(R.string.loading_data));
			break;
		default:
			headerProgress.setVisibility(View.GONE);
			headerTip.setText(TIP_PULL);
			break;
		}
	}
}
