/*
 * Posts local files to the server as multipart form data through a singleton, and each upload
 * skips any file that is missing or empty after telling the user with a toast. Both uploadFile
 * overloads send to the picture upload endpoint, while uploadVideo sends one file to the video
 * endpoint with the caller's query text appended. Every call first checks connectivity and returns
 * silently if offline, after checkNet has shown its own toast. The server's reply goes to the
 * caller's AsyncHttpResponseHandler.
 */
package com.melrotro.microclassroom.service;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melrotro.microclassroom.activity.R;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUploadService {
	
	/**
	 * Created lazily by getInstance; the class keeps no other state, so every call builds its own
	 * client and parameters.
	 */
	private static FileUploadService fileUploadService;
	
	private FileUploadService() {
		
	}
	
	/**
	 * synchronized so two threads calling at once cannot both create an instance.
	 */
	public static synchronized FileUploadService getInstance() {
		if (fileUploadService == null)
			fileUploadService = new FileUploadService();
		return fileUploadService;
	}
	
	public void uploadFile(Context context, List<String> fileNames,
			AsyncHttpResponseHandler res) throws Exception {
		if (!NetService.checkNet(context)) {
			return;
		}			
		int len = fileNames.size();
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < len; i++) {
			File file = new File(fileNames.get(i));
			// A file is skipped when it does not exist or has length 0; the toast formats the path
			// into the file_not_exists string and the loop goes on with the remaining paths.
			if ((!file.exists()) || (file.length() <= 0)) {
				ToastUtil.show(context, String.format(context.getString(R.string.file_not_exists), fileNames.get(i)));
		    } else {
		    	files.add(file);
		    }
		}

		AsyncHttpClient client = new AsyncHttpClient(); 
		RequestParams params = new RequestParams();
		int i = 0;
		// Parts are numbered by position among the files that passed the check, so for inputs a,
		// missing, c the parts are filename0 for a and filename1 for c. If none pass, the post is
		// still sent, with no file parts.
		for (File file : files)
			params.put("filename" + i++, file, "application/octet-stream", file.getName());
		// A repeatable entity lets the body be sent again if the client retries; JSON streaming is
		// off so the files go as multipart.
		params.setHttpEntityIsRepeatable(true);
		params.setUseJsonStreamer(false);
		client.post(ConstantUtil.UPLOADPIC, params, res);
	}
	
	public void uploadFile(Context context, String fileName,
			AsyncHttpResponseHandler res) throws Exception {
		if (!NetService.checkNet(context)) {
			return;
		}			
		List<File> files = new ArrayList<File>();
		File file = new File(fileName);
		// Same check as the list overload; with a single path, a failed check leaves the request
		// without file parts.
		if ((!file.exists()) || (file.length() <= 0)) {
			ToastUtil.show(context, String.format(context.getString(R.string.file_not_exists), fileName));
	    } else {
	    	files.add(file);
	    }

		AsyncHttpClient client = new AsyncHttpClient(); 
		RequestParams params = new RequestParams();
		int i = 0;
		for (File item : files)
			params.put("filename" + i++, item, "application/octet-stream", item.getName());
		params.setHttpEntityIsRepeatable(true);
		params.setUseJsonStreamer(false);
		client.post(ConstantUtil.UPLOADPIC, params, res);
	}
	
	public void uploadVideo(Context context, String fileName,
			String str_params, AsyncHttpResponseHandler res) throws Exception {
		if (!NetService.checkNet(context)) {
			return;
		}			
		List<File> files = new ArrayList<File>();
		File file = new File(fileName);
		if ((!file.exists()) || (file.length() <= 0)) {
			ToastUtil.show(context, String.format(context.getString(R.string.file_not_exists), fileName));
	    } else {
	    	files.add(file);
	    }

		AsyncHttpClient client = new AsyncHttpClient(); 
		RequestParams params = new RequestParams();
		int i = 0;
		for (File item : files)
			params.put("filename" + i++, item, "application/octet-stream", item.getName());
		params.setHttpEntityIsRepeatable(true);
		params.setUseJsonStreamer(false);
		// str_params is joined directly onto a URL that already carries a query string, so the
		// caller supplies any separator it needs.
		client.post(ConstantUtil.UPLOADVIDEO + str_params, params, res);
	}
}
