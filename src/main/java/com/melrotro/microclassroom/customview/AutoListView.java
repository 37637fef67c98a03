/*
 * Thin subclass of RefreshLoadListView. It defines its own refresh and load listener interfaces
 * and forwards the base class's notifyRefresh and notifyLoad hooks to them.
 */
package com.melrotro.microclassroom.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新、上拉加载更多的列表。第0行是刷新头部，点击位置要减1才是数据下标。
 */
public class AutoListView extends RefreshLoadListView {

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

	public AutoListView(Context context) {
		super(context);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Setting a listener also turns the pull gesture on. Passing null turns it off, so no gesture
	 * can reach a missing listener.
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
		setRefreshEnable(onRefreshListener != null);
	}

	/**
	 * setLoadEnable also updates the footer at once, so the load-more row appears or collapses as
	 * soon as the listener changes.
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
