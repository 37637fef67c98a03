/*
 * Subclass of RefreshLoadListView used for the latest-course list. It declares its own listener
 * interfaces and passes the base class's notifyRefresh and notifyLoad calls on to them.
 */
package com.melrotro.microclassroom.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 首页最新课程列表：下拉刷新、上拉加载更多。第0行是刷新头部，点击位置要减1才是数据下标。
 */
public class IndexListView extends RefreshLoadListView {

	/**
	 * 下拉刷新
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * 加载更多
	 */
	public interface OnLoadListener {
		void onLoad();
	}

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;

	public IndexListView(Context context) {
		super(context);
	}

	public IndexListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A non-null listener enables the pull gesture and null disables it, so a pull never fires
	 * without someone to receive it.
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
		setRefreshEnable(onRefreshListener != null);
	}

	/**
	 * setLoadEnable refreshes the footer straight away, so the footer text matches whether a load
	 * listener is present.
	 */
	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
		setLoadEnable(onLoadListener != null);
	}

	@Override
	protected void notifyRefresh() {
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	@Override
	protected void notifyLoad() {
		if (onLoadListener != null) {
			onLoadListener.onLoad();
		}
	}
}
