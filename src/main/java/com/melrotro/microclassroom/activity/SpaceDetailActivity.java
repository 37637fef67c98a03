/*
 * Shows one posted item with its author, text, images and comments, and lets the current user add
 * or delete comments. onCreate binds the views, then loadData fetches the post; its callback fills
 * the header, adds one image view per picture and builds the list that CommentAdapter draws. The
 * comments list and the num counter are the shared state: addComment appends and increments,
 * delEvaluate removes and decrements. The back button returns the first comments and the total
 * count to the caller. Emoji travel as text names and are turned into images by CompressImageUtil
 * wherever text is shown.
 */
package com.melrotro.microclassroom.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.bean.Comment;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.MyListView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.CompressImageUtil;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 空间详情界面
 */
public class SpaceDetailActivity extends BaseActivity implements OnClickListener{
	
	private User user;
	private ImageView ivBack;
    private NetworkImageView ivpicture;
    private ImageLoader mImageLoader;
    private ImageView ivShow;//发表评论按钮
    private TextView tvName; //用户名称
    private TextView tvContent;//内容
    private TextView tvTime;//时间
    private TextView tvNo;//评论数目
    private LinearLayout layoutImages;//图片
    private EditText edtContent;
    private Button butSend;
    /**
     * Result code handed to setResult when the back button closes the screen, so the caller can
     * tell this result apart.
     */
    private static final int SPACE_RESULT_DETAIL = 4;
    private RelativeLayout commentBar; 
    private MyListView listView;
    /**
     * Backs the list view. Filled by createComment, extended by addComment, shrunk by delEvaluate,
     * and read by the back button to build the result.
     */
    private ArrayList<Comment> comments;
    private CommentAdapter commentAdapter;
    /**
     * Post id taken from the "shareId" extra; sent with the detail, add and delete-comment
     * requests.
     */
    private String id; //记录说说id
    private LayoutInflater layoutInflater;
    private Dialog expressionDialog;//表情窗口
    /**
     * Text captured by send before the input is cleared, so addComment's callback can build the
     * local Comment from it after the response arrives.
     */
    private String content;//输入的评论
    /**
     * Set by send for the local Comment only; it is not part of the request parameters.
     */
    private String department;//部门或班级
    /**
     * Comment count shown in tvNo. It starts from the server's "Num" and is then changed by one on
     * each successful add or delete, without re-reading the list size.
     */
    private int num;//评论数
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_space_detail);
		// Must be set before any list row is drawn, because CommentAdapter.getView inflates rows
		// with it.
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
		// initView runs first because the callbacks started by initData write into the views it
		// binds.
		initData();
	}
	
	@Override
	public void initView(){
		ivBack = (ImageView)findViewById(R.id.iv_back);
		ivpicture = (NetworkImageView)findViewById(R.id.space_detail_picture);
		ivShow = (ImageView)findViewById(R.id.space_detail_send_image);
		tvName = (TextView)findViewById(R.id.space_detail_person);
		tvContent = (TextView)findViewById(R.id.space_detail_content);
		tvTime = (TextView)findViewById(R.id.space_detail_time);
		tvNo = (TextView)findViewById(R.id.space_detail_personno);
		edtContent = (EditText)findViewById(R.id.space_detail_send_content);
		butSend = (Button)findViewById(R.id.space_share_detail_send);
		layoutImages = (LinearLayout)findViewById(R.id.space_detail_images);
		listView = (MyListView)findViewById(R.id.space_detail_list);
		commentBar = (RelativeLayout)findViewById(R.id.space_detail_layout2);
		// Shared image loader from the application; the header picture and every post image fetch
		// through it.
		mImageLoader = application.getImageLoader();
		comments = new ArrayList<Comment>();
		// Made here, so sending a comment works even when the detail load failed. createComment
		// makes a new one and sets it on the list once the detail arrives.
		commentAdapter = new CommentAdapter(comments);
		
		ivBack.setOnClickListener(this);
		ivShow.setOnClickListener(this);
		butSend.setOnClickListener(this);
		findViewById(R.id.space_detail_expression).setOnClickListener(this);
	}
	
	@Override
	public void initData(){
		user = application.getCurrentUser();
		//获取说说id
		id = getIntent().getStringExtra("shareId");
		
		// Without a "shareId" extra, id is null and that null is still put into the request
		// parameters.
		loadData();
	}
	
	/**加载说说详情*/
	public void loadData(){
		Map<String, String> params = new HashMap<String,String>();
		params.put("method", "getSpaceDetail");
		params.put("id", id);
		NetService.getInstance().request(this,
				"ServiceHandler/MiniSpaceHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							LogUtil.i("dbz",response.toString());
							// An empty body shows the load-failure toast and leaves the views
							// unfilled.
							if(TextUtils.isEmpty(response.toString())){
								ToastUtil.show(SpaceDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
							}else{
								// Exactly one of department or class being non-empty gives "Name |
								// value"; when both or neither are filled only the name is shown.
								// Example: department "Math", class "" gives "Name | Math".
								if(!TextUtils.isEmpty(response.getString("UserDepartment"))&&TextUtils.isEmpty(response.getString("UserClass"))){
									String depart = response.getString("UserDepartment");
									tvName.setText(response.getString("UserName")+" | "+depart);
								}else if(!TextUtils.isEmpty(response.getString("UserClass"))&&TextUtils.isEmpty(response.getString("UserDepartment"))){
									String depart = response.getString("UserClass");
									tvName.setText(response.getString("UserName")+" | "+depart);
								}else{
									tvName.setText(response.getString("UserName"));
								}
								ivpicture.setDefaultImageResId(R.drawable.default_picture);  
								ivpicture.setErrorImageResId(R.drawable.default_picture);  
								// The picture name from the response is appended to
								// IMAGE_BASE_URL; the default image shows while loading and on
								// error.
								ivpicture.setImageUrl(ConstantUtil.IMAGE_BASE_URL+response.getString("UserPicName"), mImageLoader);
								tvTime.setText(response.getString("CreateTime"));
								// Turns emoji names in the text into image spans using
								// EXPRESSION_REG.
								SpannableString spannableString = CompressImageUtil.getExpressionString(SpaceDetailActivity.this, response.getString("Content"),ConstantUtil.EXPRESSION_REG);
								tvContent.setText(spannableString);
								final JSONArray jsonImage = response.getJSONArray("PicName");
								JSONArray jsonComment = response.getJSONArray("Evaluate");
								// The count arrives as a string and is parsed into num; only
								// JSONException is caught below.
								num = Integer.valueOf(response.getString("Num"));
								tvNo.setText(response.getString("Num"));
								// Images go in before the comments; a missing "PicName" or
								// "Evaluate" array throws before either runs and shows the
								// load-failure toast.
								createImagesView(jsonImage);
								createComment(jsonComment);
								
							}
						} catch (JSONException e) {
							ToastUtil.show(SpaceDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(SpaceDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage ="+error.getMessage());
					}
				});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Requests in this class are started with the activity as their first argument. Cancelling
		// with the same argument on destroy keeps pending listeners from touching this screen's
		// views once it is gone.
		NetService.getInstance().cancleRequest(this);
	}
	
	//加载图片
	 private void createImagesView(final JSONArray jsonImage) {
			// Each image is a square whose side is image_height. This one params object is shared
			// by every image added in the loop.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.image_height),
					getResources().getDimensionPixelSize(R.dimen.image_height));// 获取在布局文件中已经设置好的值
			for (int i =0;i<jsonImage.length();i++) {
				final NetworkImageView iv = new NetworkImageView(this);
				iv.setDefaultImageResId(R.drawable.default_icon);  
				iv.setErrorImageResId(R.drawable.error_icon);  
				iv.setScaleType(ScaleType.CENTER_CROP);
				try {
					// A bad entry only prints the error; the view is still added and shows its
					// default image.
					iv.setImageUrl(ConstantUtil.IMAGE_BASE_URL+jsonImage.getJSONObject(i).get("PicName"), mImageLoader);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A tap opens ShowImageActivity with every image name from the post, not just the
				// tapped one.
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The arrays are rebuilt from jsonImage on each tap. All entries are
						// marked remote, since they are loaded by URL.
						String[] fileNames = new String[jsonImage.length()];
						boolean[] isLocal = new boolean[jsonImage.length()];
						for(int i =0;i<jsonImage.length();i++){
							try {
								fileNames[i] = jsonImage.getJSONObject(i).get("PicName").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							isLocal[i] = false;
							LogUtil.i("dbz/path", fileNames[i]);
						}
						Intent intent = new Intent();
						// 图片名字
						intent.putExtra("imagesName", fileNames);
						// 图片是否是本地
						intent.putExtra("isLocal", isLocal);
						// index of the image in the layout
						intent.putExtra("index", layoutImages.indexOfChild(iv));
						intent.setClass(SpaceDetailActivity.this, ShowImageActivity.class);
						startActivity(intent);

					}
				});

				// The right margin is set on the shared params before each add.
				if (layoutImages.getChildCount() >= 0) {
					LogUtil.i("dbz","/"+ layoutImages.getChildCount());
					params.rightMargin =getResources().getDimensionPixelSize(R.dimen.add_image_margin_xh);
				}
				layoutImages.addView(iv, params);

			}
		}
	
	 /**评论界面加载**/
	 private void createComment(JSONArray jsonComment){

		// Each Comment is read from one array entry; an entry missing a field prints the error and
		// is skipped, so the list can be shorter than the array.
		for(int j =0;j<jsonComment.length();j++){
			Comment comment = new Comment();
			try {
				comment.setId(jsonComment.getJSONObject(j).getString("Id"));
				comment.setUserId(jsonComment.getJSONObject(j).getString("UserId"));
				comment.setCommenter(jsonComment.getJSONObject(j).getString("UserName"));
				String depart = "";
				// Class wins over department: a non-empty class is used; otherwise the department
				// is used if present; otherwise the text stays empty and getView shows the name
				// alone.
				if(TextUtils.isEmpty(jsonComment.getJSONObject(j).getString("UserClass"))){
					if(!TextUtils.isEmpty(jsonComment.getJSONObject(j).getString("UserDepartment"))){
						depart = jsonComment.getJSONObject(j).getString("UserDepartment");
					}
				}else{
					depart = jsonComment.getJSONObject(j).getString("UserClass");
				}
				comment.setDepartment(depart);
				comment.setContent(jsonComment.getJSONObject(j).getString("EvaluateContent"));
				comments.add(comment);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		// The adapter wraps comments itself, not a copy, so later add and remove calls on comments
		// show up after notifyDataSetChanged.
		commentAdapter = new CommentAdapter(comments);
		listView.setAdapter(commentAdapter);
			 
		 
	 }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			//将界面数据回传给spaceactivity
			Intent intent = new Intent();
			ArrayList<Comment> arr = new ArrayList<Comment>();
			// Sends back at most SpaceActivity.evalCount comments but always the full size.
			// Example: evalCount 3 with 5 comments returns the first 3 and commentSize 5; with 2
			// comments the list itself is passed.
			if(comments.size()>SpaceActivity.evalCount){
				for(int i =0;i<SpaceActivity.evalCount;i++){
					arr.add(comments.get(i));
				}
			}else{
				arr = comments;
			}
			intent.putParcelableArrayListExtra("spaceComment", arr);
			intent.putExtra("commentSize", comments.size());
			setResult(SPACE_RESULT_DETAIL, intent);
			SpaceDetailActivity.this.finish();
			break;
		case R.id.space_share_detail_send:
			// send reads edtContent before the two lines below clear it and hide the bar; it
			// returns at once, since the request only completes later.
			send();
			commentBar.setVisibility(View.GONE);
			edtContent.setText("");
			break;
		case R.id.space_detail_send_image:
			//显示软键盘
			commentBar.setVisibility(View.VISIBLE);
            edtContent.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) edtContent
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(edtContent, 0);
			break;
		case R.id.space_detail_expression://表情
			createExpressionDialog();
			break;

		default:
			break;
		}
	}
	
	private void send() {
		content = edtContent.getText().toString();
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses the focused view's window token to hide the keyboard; this runs before the empty
		// check, so the keyboard closes in both cases.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		// Empty input only shows a tip; no request is made and department is left as it was.
		if (TextUtils.isEmpty(content)) {
			ToastUtil.show(SpaceDetailActivity.this,R.string.input_inform_comment_null_tip, Toast.LENGTH_LONG);
		} else {
			department="";
			// The identity is compared with two fixed strings: the first match takes the class
			// name, the second the department, and any other identity leaves department empty.
			if("\u5b66\u751f".equals(user.getIdentity())){
				department = user.getClassName();
			}else if("\u8001\u5e08".equals(user.getIdentity())){
				department = user.getDepartment();
			}
			// 向后台发送数据
			Map<String, String> params = new HashMap<String,String>();
            params.put("method", "addEvaluate");
            params.put("content", content);
            params.put("spaceId", id);
            params.put("userId", user.getUserId());
			// The request sends only method, content, spaceId and userId; name and department
			// exist only on the local Comment.
			addComment(params);
		}
	}

	
	private void createExpressionDialog(){
		// A new dialog is made on every tap, and expressionDialog keeps the latest one for
		// dismissal.
		expressionDialog = new Dialog(SpaceDetailActivity.this);
		// createGridView fills ConstantUtil.IMAGE_IDS, which onItemClick reads, so the grid has to
		// be built before any item can be picked.
		GridView gridView = createGridView();
		expressionDialog.setContentView(gridView);
		expressionDialog.setTitle(getString(R.string.default_expression));
		expressionDialog.show();
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long itemId){
				StringBuffer edit =new StringBuffer();
				edit.append(edtContent.getText().toString());
				Bitmap bitmap = BitmapFactory.decodeResource(
						getResources(), ConstantUtil.IMAGE_IDS[position%ConstantUtil.IMAGE_IDS.length]);
				ImageSpan imageSpan = new ImageSpan(SpaceDetailActivity.this, bitmap);
				//获取选中图片的文本
				String emojiName ;
				// Builds the three-digit emoji name used by the drawable names and matched when
				// text is parsed. Example: position 7 gives "emoji007", 42 gives "emoji042", 105
				// gives "emoji105".
				if(position<10){
				emojiName = "emoji00"+position;
				}else if(position<100){
				emojiName = "emoji0"+position;
				}else{
				emojiName = "emoji"+position;
				}
				SpannableString spannableString = new SpannableString(emojiName);
				spannableString.setSpan(imageSpan, 0,4,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				edit.append(spannableString);
				// edit.toString() keeps only plain text, so the picked emoji appears as its name;
				// setEdtData then re-parses the whole text and turns every name back into an
				// image.
				setEdtData(edit.toString());
				expressionDialog.dismiss();
				// Puts the cursor after the new text. The name's length equals the text length of
				// the spans, so edit.length() is a valid position.
				edtContent.setSelection(edit.length());
				}
		});
		
	}
	/**
	 * Replaces the input with msg, emoji names shown as images. The errors caught here are only
	 * printed, and the field then keeps its old text.
	 */
	public void setEdtData(String msg){
		 LogUtil.i("setEdtData", msg);
		try{
			//将文本中的表情名称替换为表情图片
			SpannableString spannableString = CompressImageUtil.
					  getExpressionString(SpaceDetailActivity.this,
					  msg,ConstantUtil.EXPRESSION_REG);
		  edtContent.setText(spannableString);
		}catch (NumberFormatException e) {
		  e.printStackTrace();
		} catch (SecurityException e) {
		  e.printStackTrace();
		} catch (IllegalArgumentException e) {
		  e.printStackTrace();
		} 
	}
	private GridView createGridView(){
		GridView view = new GridView(this);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// Looks up each emoji drawable by reflection on R.drawable, using the same naming as
		// onItemClick: two zeros below 10, one zero below 100. A missing field is printed and its
		// slot keeps its previous value.
		for (int i = 0; i < ConstantUtil.IMAGE_IDS.length; i++) {
			try {
				if(i<10){
				ConstantUtil.IMAGE_IDS[i] =  Integer.parseInt(R.drawable.class.getDeclaredField("emoji00"+i).get(null).toString());
				}else if(i<100){
				ConstantUtil.IMAGE_IDS[i] = Integer.parseInt(R.drawable.class.getDeclaredField("emoji0"+i).get(null).toString());
				}else{
				ConstantUtil.IMAGE_IDS[i] = Integer.parseInt(R.drawable.class.getDeclaredField("emoji"+i).get(null).toString());
				}
			} catch (NumberFormatException e) {
			  e.printStackTrace();
			} catch (SecurityException e) {
			  e.printStackTrace();
			} catch (IllegalArgumentException e) {
			  e.printStackTrace();
			} catch (NoSuchFieldException e) {
			  e.printStackTrace();
			} catch (IllegalAccessException e) {
			  e.printStackTrace();
			}
			Map<String, Object> listItem = new HashMap<String, Object>();
			// SimpleAdapter binds each resource id to the expressionImage view of one cell.
			listItem.put("expressionImage", ConstantUtil.IMAGE_IDS[i]);
			listItems.add(listItem);
			
			
		}
		
		SimpleAdapter simpleAdapter = new SimpleAdapter(this,listItems,
				R.layout.team_layout_single_expression_cell, 
				new String[] { "expressionImage" },
				new int[] { R.id.expressionImage });
		view.setAdapter(simpleAdapter);
		// Six columns with 1px gaps over a grey background make the gaps show as grid lines.
		view.setNumColumns(6);
		view.setBackgroundColor(Color.rgb(214, 211, 214));
		view.setHorizontalSpacing(1);
		view.setVerticalSpacing(1);
		view.setLayoutParams(
				new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);
		return view;
	}
	
	/**
	 * Draws each comment as one text line; data is the comments list itself, so changes to it
	 * appear after notifyDataSetChanged.
	 */
	class CommentAdapter extends BaseAdapter {
		private ArrayList<Comment> data;
		private ViewHolder viewHolder;

		public CommentAdapter(ArrayList<Comment> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a Comment; nothing here reads it back.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row's holder; otherwise inflates the row and stores its holder as
			// the tag so later reuse skips findViewById.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.space_comment_detail, null);
				viewHolder.content = (TextView) convertView.findViewById(R.id.space_comment_detail_content);
				convertView.setTag(viewHolder);
			}
			String dept = "";
			  // With no department the prefix is the name alone; otherwise "Name | Department".
			  // The content follows after " : " so the emoji parsing also covers the separator
			  // text.
			  if(TextUtils.isEmpty(data.get(position).getDepartment())){
				  dept = data.get(position).getCommenter();
			  }else{
				  dept = data.get(position).getCommenter()+" | "+data.get(position).getDepartment();
			  }
		      SpannableStringBuilder ssb = new SpannableStringBuilder();  
			  SpannableString spannableString = CompressImageUtil.
					  getExpressionString(SpaceDetailActivity.this,
					  " : "+data.get(position).getContent(),ConstantUtil.EXPRESSION_REG);
			  SpannableString spannableDept = new SpannableString(dept);  
		      // Only the name prefix is colored; 33 is the value of
		      // Spannable.SPAN_EXCLUSIVE_EXCLUSIVE.
		      spannableDept.setSpan(new ForegroundColorSpan(Color.parseColor("#00c6ff")), 0, dept.length(), 33);  
		      ssb.append(spannableDept);  
		      ssb.append(spannableString);
		      viewHolder.content.setText(ssb);
		      final String userId = data.get(position).getUserId();
		      		      
		      // The listener is set again on every bind, so a recycled row always carries this
		      // position and user id.
		      viewHolder.content.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						LogUtil.i("dbz", userId);
						//是管理员或者创建人本人
						if(user.getPower().contains(ConstantUtil.POWER_DEL_SPACE)|| user.getUserId().equals(userId)){
							alertDelEvaluateDialog(position);
						}
						return false;
					}
				});

			return convertView;
		} 

		class ViewHolder {
			TextView content;
		}
	}
	
	public void addComment(Map<String, String> params) {
		// 向后台发送数据
		butSend.setEnabled(false);
		NetService.getInstance().request(this,
				"ServiceHandler/MiniSpaceHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						butSend.setEnabled(true);
						try {
							// An empty "Id" in the reply counts as a failed send; a missing key
							// goes to the catch and shows the same toast.
							if(TextUtils.isEmpty(response.getString("Id"))){
								ToastUtil.show(SpaceDetailActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
							}else{
								// Uses content and department as send left them, and the id the
								// server returned, so the comment can be deleted later.
								Comment comment = new Comment(response.getString("Id"),user.getUserName(),department,content,user.getUserId());
								comments.add(comment);
								commentAdapter.notifyDataSetChanged();//发生改变数字也随之改变
								num++;
								tvNo.setText(String.valueOf(num));
							}
						} catch (JSONException e) {
							ToastUtil.show(SpaceDetailActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(SpaceDetailActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
						butSend.setEnabled(true);
						Log.e("dbz", "NormalPostRequest1 getMessage =" + error.getMessage());
					}
				});
	}
	
	/**删除评论的确认对话框**/
	public void alertDelEvaluateDialog(final int position){
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.is_delete))
		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				// The comment is read when the user confirms, using the position captured when the
				// row was long-pressed.
				Comment comment = comments.get(position);
				delEvaluate(position,comment.getId());
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		})
		.show();
	}
	
	public void delEvaluate(final int position , String id) {
		// 向后台发送数据
		Map<String, String> params = new HashMap<String,String>();
		params.put("method", "delEvaluate");
		params.put("id", id);
		NetService.getInstance().request(this,
				"ServiceHandler/MiniSpaceHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							// Only a "result" of exactly "success" removes the comment; anything
							// else, or a missing key, shows the delete-failure toast.
							if(!TextUtils.isEmpty(response.getString("result"))&&response.getString("result").equals("success")){
								num--;
		                        tvNo.setText(String.valueOf(num));
								// Removes by the position captured at long-press; the counter
								// drops first, then the list is refreshed.
								comments.remove(position);
								commentAdapter.notifyDataSetChanged();
							}else{
								ToastUtil.show(SpaceDetailActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
							}
						} catch (JSONException e) {
							ToastUtil.show(SpaceDetailActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
						
					
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(SpaceDetailActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
						Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
					}
				});
	}
	
	
	
	
}
