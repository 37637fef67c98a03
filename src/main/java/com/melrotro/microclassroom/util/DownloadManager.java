/*
 * Keeps the app's download queue as two index-aligned lists, download records and the resources
 * they belong to, stored as two tables in an xUtils database. The constructor loads and pairs the
 * saved rows. addNewDownload and resumeDownload go through start, which hands the transfer to
 * HttpUtils with a ManagerCallBack; that callback records each state and progress change before
 * passing events on to the UI callback. stopDownload and removeAt cancel the HttpHandler, and
 * removeAt also detaches it so that late events are dropped. Every list change touches both lists
 * at the same index.
 */
package com.melrotro.microclassroom.util;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.melrotro.microclassroom.activity.MyApplication;
import com.melrotro.microclassroom.bean.DownloadInfo;
import com.melrotro.microclassroom.bean.ResourceDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用唯一的下载列表（通过 service.DownloadService.getDownloadManager 取得）。
 * 
 * <p>两个列表按下标一一对应：getDownloadInfo(i) 是 getResourceInfo(i) 这个资源的下载记录。
 * 增删都成对进行，removeDownload 和 removeResource 任一个都会删掉整对，另一个再调用时不做处理。</p>
 * 
 * <p>保存：两者都存在 xUtils 数据库 ConstantUtil.DB_NAME 中（DownloadInfo、ResourceDownload 两张表），
 * 新增时先存 DownloadInfo 取得 id，资源用同一个 id 保存。启动时读出两张表，按文件名配对：
 * 下载记录的保存路径的文件名等于资源的 resName（四处调用都以 外部files目录/resName 为保存路径）。
 * 没有配对的行留在库里，不进列表。</p>
 * 
 * <p>状态：新增或继续下载时为 WAITING，之后按下载回调变为 STARTED、LOADING，
 * 结束于 SUCCESS、FAILURE 或 CANCELLED（stopDownload 立即置为 CANCELLED）。
 * 每次状态变化都写库，LOADING 期间的进度最多每秒写一次。
 * 启动时库里仍是 WAITING、STARTED、LOADING 的记录（进程结束时中断的下载）改为 CANCELLED，
 * 不自动继续，由界面调用 resumeDownload 继续。同一资源（resId 相同）再次新增时先删除旧的一对。</p>
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";
	/** 下载中进度写库的最短间隔（毫秒） */
	private static final long SAVE_INTERVAL_MS = 1000;

	private final Context mContext;
	private final DbUtils db;
	private final HttpUtils httpUtils = new HttpUtils();
	/**
	 * Index-aligned with resourceList: entry i in both lists describes the same download.
	 */
	private final List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
	private final List<ResourceDownload> resourceList = new ArrayList<ResourceDownload>();

	public DownloadManager(Context appContext) {
		mContext = appContext;
		db = DbUtils.create(appContext, ConstantUtil.DB_NAME);
		// load runs inside the constructor, so both lists are filled before any caller can read
		// them.
		load();
	}

	/**
	 * 读出库中的下载记录并与资源配对
	 */
	private void load() {
		List<DownloadInfo> infos;
		List<ResourceDownload> resources;
		try {
			infos = db.findAll(DownloadInfo.class);
			// The results are copied into an ArrayList because takeResourceFor removes each
			// matched entry, so one resource can pair with only one record.
			resources = new ArrayList<ResourceDownload>(
					db.<ResourceDownload> findAll(ResourceDownload.class));
		} catch (DbException e) {
			e.printStackTrace();
			return;
		}
		// Records are visited in table order, so when two records could match one resource, the
		// earlier record takes it.
		for (DownloadInfo info : infos) {
			ResourceDownload res = takeResourceFor(info, resources);
			if (res == null) {
				LogUtil.i(TAG, "no resource for " + info.getFileSavePath());
				continue;
			}
			HttpHandler.State state = info.getState();
			// A null state is treated like an unfinished one. After a restart no handler exists
			// for it, so it is marked CANCELLED and saved.
			if (state == null || isRunning(state)) {
				info.setState(HttpHandler.State.CANCELLED);
				saveState(info);
			}
			downloadInfoList.add(info);
			resourceList.add(res);
		}
	}

	/**
	 * 从 resources 中取出（并移除）与下载记录配对的资源：保存路径的文件名等于 resName，
	 * 或下载地址以 "/"+resName 结尾。
	 */
	private static ResourceDownload takeResourceFor(DownloadInfo info,
			List<ResourceDownload> resources) {
		String fileName = info.getFileSavePath() == null ? null : new File(
				info.getFileSavePath()).getName();
		String url = info.getDownloadUrl();
		// This is a linear scan where the first match wins. For example, a record saved as
		// …/files/lesson1.mp4 pairs with resName lesson1.mp4, and so does a record whose URL ends
		// in /lesson1.mp4 even if its save path differs.
		for (int i = 0; i < resources.size(); i++) {
			String resName = resources.get(i).getResName();
			// Resources without a name are never paired.
			if (resName == null || resName.length() == 0) {
				continue;
			}
			if (resName.equals(fileName)
					|| (url != null && url.endsWith("/" + resName))) {
				return resources.remove(i);
			}
		}
		return null;
	}

	private static boolean isRunning(HttpHandler.State state) {
		return state == HttpHandler.State.WAITING
				|| state == HttpHandler.State.STARTED
				|| state == HttpHandler.State.LOADING;
	}

	public int getDownloadInfoListCount() {
		return downloadInfoList.size();
	}

	public DownloadInfo getDownloadInfo(int index) {
		return downloadInfoList.get(index);
	}

	/**
	 * 全部下载记录（只读，随列表变化）
	 */
	public List<DownloadInfo> getDownloadInfoList() {
		// This is a live read-only view: it reflects later adds and removes, and iterating it
		// while the manager changes the list can throw ConcurrentModificationException.
		return Collections.unmodifiableList(downloadInfoList);
	}

	public ResourceDownload getResourceInfo(int index) {
		return resourceList.get(index);
	}

	/**
	 * 全部资源（只读，随列表变化），第 i 个对应 getDownloadInfo(i)
	 */
	public List<ResourceDownload> getResourceList() {
		return Collections.unmodifiableList(resourceList);
	}

	/**
	 * 新增下载并立即开始（同时最多3个，其余为 WAITING）。同一资源已在列表中时先删除旧的一对。
	 * 
	 * @param resource 资源，与下载记录一起保存
	 * @param url 下载地址
	 * @param fileName 显示名称，可为空串
	 * @param target 保存路径
	 * @param autoResume 目标文件已存在时从断点继续
	 * @param autoRename 按服务器返回的文件名重命名
	 * @param callback 下载事件的回调，可为null（之后可用 ManagerCallBack.setBaseCallBack 设置）
	 * @throws DbException 写库失败，此时不加入列表、不开始下载
	 */
	public void addNewDownload(ResourceDownload resource, String url,
			String fileName, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callback)
			throws DbException {
		// The loop walks backwards because removeAt shifts later entries down. A pair is dropped
		// when it has the same resId or the same save path, so the new add replaces any record
		// writing to that file.
		for (int i = downloadInfoList.size() - 1; i >= 0; i--) {
			if (resourceList.get(i).getResId() == resource.getResId()
					|| (target != null && target.equals(downloadInfoList
							.get(i).getFileSavePath()))) {
				removeAt(i);
			}
		}
		DownloadInfo info = new DownloadInfo();
		info.setDownloadUrl(url);
		info.setFileName(fileName);
		info.setFileSavePath(target);
		info.setAutoResume(autoResume);
		info.setAutoRename(autoRename);
		info.setState(HttpHandler.State.WAITING);
		// saveBindingId writes the row and copies the generated id back into info. The resource
		// then reuses that id, so the two rows share a key.
		db.saveBindingId(info);
		resource.setId(info.getId());
		try {
			db.saveOrUpdate(resource);
		} catch (DbException e) {
			db.delete(info);
			throw e;
		}
		// The lists change only after both rows are saved, and the transfer starts last.
		downloadInfoList.add(info);
		resourceList.add(resource);
		start(info, callback);
	}

	/**
	 * 继续（或重新）下载第 index 条
	 */
	public void resumeDownload(int index, RequestCallBack<File> callback)
			throws DbException {
		resumeDownload(downloadInfoList.get(index), callback);
	}

	/**
	 * 继续下载：已在下载中时只更换回调；否则重新开始传输（autoResume 时从已下载的部分接着下）。
	 * 
	 * @param callback 下载事件的回调；为null时沿用原来的回调
	 */
	public void resumeDownload(DownloadInfo downloadInfo,
			RequestCallBack<File> callback) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		// The transfer is left alone only when both the handler and the record report unfinished;
		// otherwise a fresh transfer replaces it.
		if (handler != null && isRunning(handler.getState())
				&& isRunning(downloadInfo.getState())) {
			if (callback != null
					&& handler.getRequestCallBack() instanceof ManagerCallBack) {
				((ManagerCallBack) handler.getRequestCallBack())
						.setBaseCallBack(callback);
			}
			return;
		}
		// Reusing the old ManagerCallBack's UI callback keeps the screen updating when a resume
		// passes null.
		if (callback == null && handler != null
				&& handler.getRequestCallBack() instanceof ManagerCallBack) {
			callback = ((ManagerCallBack) handler.getRequestCallBack())
					.getBaseCallBack();
		}
		downloadInfo.setState(HttpHandler.State.WAITING);
		// WAITING is saved before the transfer starts, so a process that dies in between is turned
		// into CANCELLED on the next load.
		db.update(downloadInfo);
		start(downloadInfo, callback);
	}

	/**
	 * 暂停第 index 条
	 */
	public void stopDownload(int index) throws DbException {
		stopDownload(downloadInfoList.get(index));
	}

	/**
	 * 暂停下载：停止传输（已下载的部分保留），未结束的记录置为 CANCELLED。
	 * 已成功或已失败的记录不变。
	 */
	public void stopDownload(DownloadInfo downloadInfo) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null && isRunning(handler.getState())) {
			handler.cancel();
		}
		// A null state counts as unfinished here, as it does in load.
		if (downloadInfo.getState() == null || isRunning(downloadInfo.getState())) {
			downloadInfo.setState(HttpHandler.State.CANCELLED);
			db.update(downloadInfo);
		}
	}

	/**
	 * 暂停全部未结束的下载
	 */
	public void stopAllDownload() throws DbException {
		// stopDownload never adds or removes entries, so iterating the live list here is not
		// disturbed.
		for (DownloadInfo info : downloadInfoList) {
			stopDownload(info);
		}
	}

	/**
	 * 删除下载记录及其资源（停止传输、删除库中的两行；不删除已下载的文件）。不在列表中时不做处理。
	 */
	public void removeDownload(DownloadInfo downloadInfo) throws DbException {
		int index = indexOf(downloadInfoList, downloadInfo);
		if (index >= 0) {
			removeAt(index);
		}
	}

	/**
	 * 删除资源及其下载记录，同 removeDownload。不在列表中时不做处理。
	 */
	public void removeResource(ResourceDownload resource) throws DbException {
		int index = indexOf(resourceList, resource);
		if (index >= 0) {
			removeAt(index);
		}
	}

	private static int indexOf(List<?> list, Object item) {
		for (int i = 0; i < list.size(); i++) {
			// The comparison is by identity, so only the exact object held in the list matches,
			// not an equal copy.
			if (list.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 删除第 index 对：先从列表移除（保持下标对应），再删库
	 */
	private void removeAt(int index) throws DbException {
		// Both lists lose the same index before any database call, so a DbException from the
		// deletes still leaves the lists aligned.
		DownloadInfo info = downloadInfoList.remove(index);
		ResourceDownload resource = resourceList.remove(index);
		HttpHandler<File> handler = info.getHandler();
		// 先解除，之后到达的回调不再改写这条已删除的记录
		info.setHandler(null);
		if (handler != null && isRunning(handler.getState())) {
			handler.cancel();
		}
		db.delete(info);
		db.delete(resource);
	}

	/**
	 * 开始传输，下载事件先由 ManagerCallBack 记录状态，再交给 callback
	 */
	private void start(DownloadInfo info, RequestCallBack<File> callback) {
		// Each transfer gets its own ManagerCallBack, so a resumed download gets fresh isCurrent
		// tracking and save timing.
		ManagerCallBack managerCallBack = new ManagerCallBack(info, callback);
		HttpHandler<File> handler = httpUtils.download(info.getDownloadUrl(),
				info.getFileSavePath(), info.isAutoResume(),
				info.isAutoRename(), managerCallBack);
		// 回调都在主线程，晚于这里执行，所以此时设置不会漏掉事件
		managerCallBack.handler = handler;
		info.setHandler(handler);
	}

	/**
	 * 写入状态、进度；失败时只记日志
	 */
	private void saveState(DownloadInfo info) {
		try {
			db.update(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载事件的处理：更新下载记录的状态和进度并写库，再转给界面的回调（getBaseCallBack）。
	 * 界面设在本对象上的 userTag 在每次转发前交给界面的回调。
	 * 记录已被删除或已换成新的传输时，事件被忽略。
	 */
	public class ManagerCallBack extends RequestCallBack<File> {
		private final DownloadInfo downloadInfo;
		private RequestCallBack<File> baseCallBack;
		/**
		 * start sets this right after download returns. Until then it is null, which isCurrent
		 * treats as current.
		 */
		private HttpHandler<File> handler;
		private long lastSaveTime;

		private ManagerCallBack(DownloadInfo downloadInfo,
				RequestCallBack<File> baseCallBack) {
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
		}

		public RequestCallBack<File> getBaseCallBack() {
			return baseCallBack;
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		/** 事件属于当前这次传输 */
		private boolean isCurrent() {
			// Once removeAt sets the record's handler to null, or a resume replaces it, the stored
			// handler no longer matches and the event is ignored.
			return handler == null || downloadInfo.getHandler() == handler;
		}

		private void changeState(HttpHandler.State state) {
			downloadInfo.setState(state);
			// Resets the save clock, so the next periodic LOADING write waits a full interval.
			lastSaveTime = System.currentTimeMillis();
			saveState(downloadInfo);
		}

		/** 转发前把 userTag 交给界面的回调 */
		private RequestCallBack<File> base() {
			// userTag is the field inherited from RequestCallBack; copying it before each forward
			// lets the UI callback read a tag that was set on this wrapper.
			if (baseCallBack != null && userTag != null) {
				baseCallBack.setUserTag(userTag);
			}
			return baseCallBack;
		}

		@Override
		public void onStart() {
			if (!isCurrent()) {
				return;
			}
			changeState(HttpHandler.State.STARTED);
			if (base() != null) {
				baseCallBack.onStart();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			if (!isCurrent()) {
				return;
			}
			downloadInfo.setFileLength(total);
			downloadInfo.setProgress(current);
			// The first onLoading switches to LOADING and saves. After that, a save happens only
			// when 1000 ms have passed: events at 400 ms and 1100 ms after that save write only at
			// 1100 ms.
			if (downloadInfo.getState() != HttpHandler.State.LOADING) {
				changeState(HttpHandler.State.LOADING);
			} else if (System.currentTimeMillis() - lastSaveTime >= SAVE_INTERVAL_MS) {
				lastSaveTime = System.currentTimeMillis();
				saveState(downloadInfo);
			}
			if (base() != null) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			if (!isCurrent()) {
				return;
			}
			// The final file length is written as both length and progress, so a finished record
			// shows progress equal to its length.
			if (responseInfo != null && responseInfo.result != null) {
				long length = responseInfo.result.length();
				downloadInfo.setFileLength(length);
				downloadInfo.setProgress(length);
			}
			changeState(HttpHandler.State.SUCCESS);
			// The toast is shown only when the manager was built with the MyApplication instance.
			if (mContext instanceof MyApplication) {
				((MyApplication) mContext).showDownloadToast(downloadInfo
						.getFileName());
			}
			if (base() != null) {
				baseCallBack.onSuccess(responseInfo);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			if (!isCurrent()) {
				return;
			}
			changeState(HttpHandler.State.FAILURE);
			if (base() != null) {
				baseCallBack.onFailure(error, msg);
			}
		}

		@Override
		public void onCancelled() {
			if (!isCurrent()) {
				return;
			}
			changeState(HttpHandler.State.CANCELLED);
			if (base() != null) {
				baseCallBack.onCancelled();
			}
		}
	}
}
