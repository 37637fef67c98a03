/*
 * Lets the user point the app at another server by host, API port and video port, or restore the
 * built-in URLs. Both paths overwrite ConstantUtil's static URL fields and rebuild every derived
 * URL from BASE_URL. All eight values are then stored in the "ip_info" preferences. BASE_URL must
 * therefore be assigned before the derived fields. initView fills the inputs from the current URLs
 * only when they differ from the ones the back-to-common button restores.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrotro.microclassroom.util.ConstantUtil;

public class SetNetWorkActivity extends Activity implements View.OnClickListener{

	EditText etHost,etPort,etVideoPort;
	ImageView iv_back;
	Button btn_save,btn_back_to_common;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_net_work);
		initView();
		setListener();
	}
	private void setListener() {
		iv_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_back_to_common.setOnClickListener(this);
	}
	private void initView() {
		etHost = (EditText) findViewById(R.id.et_network_set1);
		etPort = (EditText) findViewById(R.id.et_network_set2);
		etVideoPort = (EditText) findViewById(R.id.et_network_set3);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		btn_back_to_common = (Button) findViewById(R.id.btn_back_to_network_common);
		btn_save = (Button) findViewById(R.id.btn_save_network_setting);
		
		//只有前一个测试的，将之前的IP设置显示出来
		if(!"http://microclassroom.example:2008/".equals(ConstantUtil.BASE_URL) || 
				!"http://microclassroom.example:2010/hls/".equals(ConstantUtil.VIDEO_WATCH_URL)){
			etHost.setText(ConstantUtil.BASE_URL.split("//")[1].split(":")[0]);
			etPort.setText(ConstantUtil.BASE_URL.split(":")[2].split("/")[0]);
			etVideoPort.setText(ConstantUtil.VIDEO_WATCH_URL.split(":")[2].split("/")[0]);
		}
	}
	@Override
	public void onClick(View v) {
	
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_back_to_network_common:
			AlertDialog backToCommonDialog = new AlertDialog
					.Builder(this)
					.setMessage(getString(R.string.network_setting_back))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// Runs only when OK is pressed; the activity stays open
									// afterwards, unlike a successful save, which calls finish().
									SharedPreferences sp = SetNetWorkActivity.this.getSharedPreferences(
											"ip_info", MODE_PRIVATE);
									ConstantUtil.BASE_URL = "http://microclassroom.example:2008/";
									ConstantUtil.VIDEO_WATCH_URL = "http://microclassroom.example:2010/hls/";
									
									// Built from the BASE_URL just assigned above, so it must come
									// after that assignment.
									ConstantUtil.IMAGE_BASE_URL = ConstantUtil.BASE_URL + "FetchFile/temporary/0/";

									ConstantUtil.VIDEO_BASE_URL = ConstantUtil.BASE_URL + "FileDown/";

									ConstantUtil.APK_BASE_URL = ConstantUtil.BASE_URL + "FetchFile/AndroidPak/android/";
									
									ConstantUtil.UPLOADPIC = ConstantUtil.BASE_URL + "ServiceHandler/UploadFile.ashx?filetype=-9";
									ConstantUtil.UPLOADVIDEO = ConstantUtil.BASE_URL + "ServiceHandler/UploadFile.ashx?filetype=-12";
									ConstantUtil.VIDEO_URL = ConstantUtil.BASE_URL + "FetchFile/phonevideo/0/";
									
									// The keys and the "ip_info" file must match wherever these
									// settings are read back. The mode is MODE_PRIVATE, and commit()
									// writes synchronously.
									SharedPreferences.Editor edt = sp.edit();
									edt.putString("BASE_URL", ConstantUtil.BASE_URL);
									edt.putString("VIDEO_WATCH_URL", ConstantUtil.VIDEO_WATCH_URL);
									edt.putString("IMAGE_BASE_URL", ConstantUtil.IMAGE_BASE_URL);
									edt.putString("VIDEO_BASE_URL", ConstantUtil.VIDEO_BASE_URL);
									edt.putString("APK_BASE_URL", ConstantUtil.APK_BASE_URL);
									edt.putString("UPLOADPIC", ConstantUtil.UPLOADPIC);
									edt.putString("UPLOADVIDEO", ConstantUtil.UPLOADVIDEO);
									edt.putString("VIDEO_URL", ConstantUtil.VIDEO_URL);
									edt.commit();
									Toast.makeText(SetNetWorkActivity.this,R.string.network_setting_back_success, Toast.LENGTH_SHORT).show();
								}
							}).setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).create();
			backToCommonDialog.show();
			break;
		case R.id.btn_save_network_setting:
			// Only emptiness is checked; the text goes into the URLs exactly as typed.
			if(!"".equals(etHost.getText().toString()) && !"".equals(etPort.getText().toString()) && !"".equals(etVideoPort.getText().toString())){
				ConstantUtil.BASE_URL = "http://"+etHost.getText().toString()+":"+etPort.getText().toString()+"/";
				// The video URL shares the host but uses its own port (etVideoPort).
				ConstantUtil.VIDEO_WATCH_URL = "http://"+etHost.getText().toString()+":"+etVideoPort.getText().toString()+"/hls/";
				
				// Derived from the new BASE_URL in the same way as the restore path, so both paths
				// produce matching sets.
				ConstantUtil.IMAGE_BASE_URL = ConstantUtil.BASE_URL + "FetchFile/temporary/0/";

				ConstantUtil.VIDEO_BASE_URL = ConstantUtil.BASE_URL + "FileDown/";

				ConstantUtil.APK_BASE_URL = ConstantUtil.BASE_URL + "FetchFile/AndroidPak/android/";
				
				ConstantUtil.UPLOADPIC = ConstantUtil.BASE_URL + "ServiceHandler/UploadFile.ashx?filetype=-9";
				ConstantUtil.UPLOADVIDEO = ConstantUtil.BASE_URL + "ServiceHandler/UploadFile.ashx?filetype=-12";
				ConstantUtil.VIDEO_URL = ConstantUtil.BASE_URL + "FetchFile/phonevideo/0/";
				
				// Uses the same file and keys as the restore path, so a later save overwrites the
				// earlier values.
				SharedPreferences sp = getSharedPreferences("ip_info", MODE_PRIVATE);
				SharedPreferences.Editor edt = sp.edit();
				edt.putString("BASE_URL", ConstantUtil.BASE_URL);
				edt.putString("VIDEO_WATCH_URL", ConstantUtil.VIDEO_WATCH_URL);
				edt.putString("IMAGE_BASE_URL", ConstantUtil.IMAGE_BASE_URL);
				edt.putString("VIDEO_BASE_URL", ConstantUtil.VIDEO_BASE_URL);
				edt.putString("APK_BASE_URL", ConstantUtil.APK_BASE_URL);
				edt.putString("UPLOADPIC", ConstantUtil.UPLOADPIC);
				edt.putString("UPLOADVIDEO", ConstantUtil.UPLOADVIDEO);
				edt.putString("VIDEO_URL", ConstantUtil.VIDEO_URL);
				edt.commit();
				Toast.makeText(this, R.string.network_setting_success, Toast.LENGTH_SHORT).show();
				// Closes only after a successful save; an empty field keeps the screen open with a
				// toast.
				finish();
			}else{
				Toast.makeText(this, R.string.network_setting_empty, Toast.LENGTH_SHORT).show();
			}
		
			break;

		default:
			break;
		}
	}
}
