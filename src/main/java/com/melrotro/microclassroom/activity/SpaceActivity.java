/*
 * Shows a paged feed of shared posts loaded from a server handler, each row with the poster's
 * avatar, text, up to a few images and a short preview of its comments, and lets the user comment,
 * delete posts or comments and insert emoji. loadData asks for a page with method getInfo,
 * parseData turns the returned JSON array into maps appended to shareData, and ViewAdapter renders
 * that same list, creating a CommentAdapter and an ImageAdapter for each row. The field index
 * records which row a user action targeted; row click handlers set it before sending, deleting or
 * opening details, and the network callbacks and onActivityResult read it later. pageIndex is the
 * row offset of the next request: onRefresh resets it to 0 and onLoad moves it forward by 20.
 * Pending requests are cancelled in onDestroy.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.melrotro.microclassroom.bean.Comment;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.AutoListView;
import com.melrotro.microclassroom.customview.MyListView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.CompressImageUtil;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.ImageUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：空间全部分享类
 */
public class SpaceActivity extends BaseActivity implements View.OnClickListener, AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener {
	/**
	 * Pull-to-refresh and load-more list; its refresh and load callbacks are this activity's
	 * onRefresh and onLoad, and its page size is set to 20 in initData to match the pageSize
	 * request parameter.
	 */
	private AutoListView lvShares;
	/**
	 * One map per post with keys id, userId, name, picture, title, time, personNo, department,
	 * speaks (ArrayList of Comment) and images (ArrayList of String). ViewAdapter holds this same
	 * list, so changing it and calling notifyDataSetChanged updates the screen.
	 */
	private ArrayList<HashMap<String, Object>> shareData;
	private EditText edtContent;
	private Button butSend;
	private ImageView picture, ivBack;
	private ImageView ibShare;// 分享
	private ViewAdapter viewAd;
	private User user;
	/**
	 * Row offset sent as the pageIndex parameter; it moves in steps of 20, the page size sent with
	 * each request.
	 */
	private int pageIndex = 0;// 用于存储数据库查询的位置
	/**
	 * Sent to the server as the number of comments to return per post, and also used as the cap
	 * for appending new comments locally and as the threshold for showing the "more" link.
	 */
	public static int evalCount = 5;//显示的评论数
	/**
	 * Sent to the server as the imageCount parameter of each page request.
	 */
	private int imageCount = 3; //显示的图片数
	private LayoutInflater layoutInflater;
	/**
	 * Request codes paired with the result codes that onActivityResult accepts for them; any other
	 * result code is ignored.
	 */
	private static final int SPACE_REQUEST_NEW = 1, SPACE_RESULT_NEW = 2,
			SPACE_REQUEST_DETAIL = 3, SPACE_RESULT_DETAIL = 4 ;
	/**
	 * Read by network callbacks when they run, not when the request was sent, so they act on
	 * whatever row the latest row action selected.
	 */
	private int index;//记录当前操作的分享位置
	private RelativeLayout mRelativeLayout;
	private Dialog expressionDialog;
	private String content;
	/**
	 * Computed in send and read again in addComment's success callback to build the local Comment.
	 */
	private String department;//发表评论用户的部门
	private TextView tvName;
	private RelativeLayout commentBar;
	private LinearLayout layout;
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initData: initData reads user, lvShares, tvName and shareData,
		// which initView sets, and the adapters need layoutInflater set just before.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_space);

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
		initData();
	}

	@Override
	public void initData() {
		// Matches the pageSize of 20 sent by loadData.
		lvShares.setPageSize(20);
		mImageLoader = application.getImageLoader();
		// Wraps the list created in initView, so later changes to shareData show through this
		// adapter.
		viewAd = new ViewAdapter(shareData);
		tvName.setText(user.getUserName());
		// 设置用户头像
		if (!TextUtils.isEmpty(user.getPicture())) {
			//检查是否存在本地
			File file = new File(ImageUtil.picturesPath(this).getAbsoluteFile() + File.separator + user.getPicture());
			if (file.exists()) {
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
					picture.setImageBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				//到服务器去下载图片
				downloadPicture(user.getPicture());
			}
		}

		lvShares.setAdapter(viewAd);
		//载入数据
		loadData("refresh");
	}

	@Override
	public void initView() {
		// Current user from the application; its name, picture, identity, power and id drive the
		// header, comment posting and delete permissions.
		user = application.getCurrentUser();
		mRelativeLayout = (RelativeLayout) findViewById(R.id.space_share_image_show);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ibShare = (ImageView) findViewById(R.id.space_share);// 分享按钮
		lvShares = (AutoListView) findViewById(R.id.space_share_list);
		butSend = (Button) findViewById(R.id.space_share_speak_send);
		edtContent = (EditText) findViewById(R.id.space_share_speak_content);
		tvName = (TextView) findViewById(R.id.space_user_name);
		picture = (ImageView) findViewById(R.id.space_user_picture);
		shareData = new ArrayList<HashMap<String, Object>>();
		commentBar = (RelativeLayout) findViewById(R.id.space_mylayout_1);
		layout = (LinearLayout) findViewById(R.id.space_no_content);
		// Touching the comment bar hides the keyboard, hides the bar and discards the unsent text;
		// returning false leaves the touch unconsumed.
		commentBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  // 隐藏输入法面板
				commentBar.setVisibility(View.GONE);
				edtContent.setText("");
				return false;
			}
		});

		// 手机分辨率
		MyApplication application = (MyApplication) getApplicationContext();
		// Header height is a fixed share of the screen height, e.g. 1920 / 7.5 = 256 pixels.
		mRelativeLayout.getLayoutParams().height = (int) (application
				.getScreenHeight() / 7.5);

		ibShare.setOnClickListener(this);
		butSend.setOnClickListener(this);
		lvShares.setOnRefreshListener(this);
		lvShares.setOnLoadListener(this);
		ivBack.setOnClickListener(this);
		findViewById(R.id.space_share_expression).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A new post reloads the feed from offset 0; a return from the detail screen only patches
		// the row at index.
		switch (requestCode) {
			case SPACE_REQUEST_NEW:
				switch (resultCode) {
					case SPACE_RESULT_NEW:
						pageIndex = 0;
						loadData("refresh");
						break;
				}
				break;
			case SPACE_REQUEST_DETAIL:
				switch (resultCode) {
					case SPACE_RESULT_DETAIL:
						// The detail screen's comment list replaces this row's preview list, and
						// its count replaces personNo. Here personNo is stored as an int, while
						// parseData and addComment store a String; every reader calls toString, so
						// both forms work.
						ArrayList<Comment> com = data.getParcelableArrayListExtra("spaceComment");
						shareData.get(index).put("speaks", com);
						shareData.get(index).put("personNo", data.getIntExtra("commentSize", 0));
						viewAd.notifyDataSetChanged();
						break;
				}

				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the share branch uses this intent.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.space_share:// 分享
				intent.setClass(this, NewSpeakingActivity.class);
				startActivityForResult(intent, SPACE_REQUEST_NEW);
				break;
			case R.id.space_share_speak_send:
				// send copies the text into the field content before this line clears the box, so
				// clearing it does not affect the request.
				send();
				edtContent.setText("");
				break;
			case R.id.space_share_expression:// 表情
				createExpressionDialog();
				break;
		}
	}

	/**
	 * Posts the typed text as a comment on the row at index, the row whose comment button last
	 * opened the bar.
	 */
	private void send() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  // 隐藏输入法面板
		content = edtContent.getText().toString();
		// An empty box only shows a toast and sends nothing.
		if (TextUtils.isEmpty(content)) {
			ToastUtil.show(this, R.string.input_inform_comment_null_tip, 1);
		} else {
			// The commenter's label is the class name for one identity value, the department for
			// the other, and empty for any other identity.
			department = "";
			if ("学生".equals(user.getIdentity())) {
				department = user.getClassName();
			} else if ("老师".equals(user.getIdentity())) {
				department = user.getDepartment();
			}

			Map<String, String> params = new HashMap<String, String>();
            params.put("method", "addEvaluate");
            params.put("content", content);
            // The post id comes from the row at index, set when the comment bar was opened from
            // that row.
            params.put("spaceId", shareData.get(index).get("id").toString());
            params.put("userId", user.getUserId());
            
			addComment(params);
		}
	}

	/**
	 * Sends an addEvaluate request and, on success, updates the row at index locally instead of
	 * reloading the feed.
	 */
	public void addComment(Map<String, String> params) {
		// The send button stays disabled until either callback runs, so a second tap cannot send
		// the same comment twice meanwhile.
		butSend.setEnabled(false);
		NetService.getInstance().request(this, "ServiceHandler/MiniSpaceHandler.ashx", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
				butSend.setEnabled(true);
                try {
                    // An empty returned Id counts as a failure; a missing Id key throws and lands
                    // in the catch below.
                    if (TextUtils.isEmpty(response.getString("Id"))) {
						ToastUtil.show(SpaceActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
					} else {
						@SuppressWarnings("unchecked")
						ArrayList<Comment> listSpeaks = (ArrayList<Comment>) shareData.get(index).get("speaks");
						// The new comment is shown only while the preview holds fewer than
						// evalCount entries. With evalCount 5 and 5 comments already shown, it is
						// not added, but the count below still goes from 5 to 6, so getView then
						// shows the "more" link.
						if (listSpeaks.size() < Integer.valueOf(evalCount)) {
							Comment c = new Comment(response.getString("Id"), user.getUserName(), department, content, user.getUserId());
							listSpeaks.add(c);
						}
						// personNo is parsed from its string form and stored back as a String.
						int num = Integer.valueOf(shareData.get(index).get("personNo").toString()) + 1;
						shareData.get(index).put("personNo", String.valueOf(num));
						viewAd.notifyDataSetChanged();
					}
                } catch (JSONException e) {
                    ToastUtil.show(SpaceActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
            }
        } , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(SpaceActivity.this, R.string.send_fail, Toast.LENGTH_SHORT);
				butSend.setEnabled(true);
                Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
            }
        });
	}

	/**
	 * Asks for confirmation before deleting the post at index; the id is read when the confirm
	 * button is pressed.
	 */
	public void alertDelDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.is_delete))
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String id = shareData.get(index).get("id")
										.toString();
								delSpace(id);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	/**
	 * Sends a delSpace request; only a result value of "success" removes the row, and any other
	 * value, a missing key or a network error shows the failure toast.
	 */
	public void delSpace(String id) {
		Map<String, String> params = new HashMap<String, String>();
        params.put("method", "delSpace");
        params.put("id", id);
        
        NetService.getInstance().request(this, "ServiceHandler/MiniSpaceHandler.ashx", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!TextUtils.isEmpty(response.getString("result")) && response.getString("result").equals("success")) {
                        // Removes by position at index, not by looking up the id that was sent.
                        shareData.remove(index);
                        viewAd.notifyDataSetChanged();
                    } else {
                        ToastUtil.show(SpaceActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    ToastUtil.show(SpaceActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
            }
        } , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(SpaceActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
                Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
            }
        });
	}

	/**
	 * position is the comment's place in the preview list of the row at index, which the
	 * long-click handler sets before calling this.
	 */
	public void alertDelEvaluateDialog(final int position) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.is_delete))
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								@SuppressWarnings("unchecked")
								ArrayList<Comment> evaluate = (ArrayList<Comment>) shareData.get(index).get("speaks");
								delEvaluate(position, evaluate.get(position).getId());
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).show();
	}

	/**
	 * On success removes the comment from the row's preview list and lowers the row's personNo by
	 * one, keeping the count in step without reloading.
	 */
	public void delEvaluate(final int position, String id) {
		Map<String, String> params = new HashMap<String, String>();
        params.put("method", "delEvaluate");
        params.put("id", id);
        
        NetService.getInstance().request(this, "ServiceHandler/MiniSpaceHandler.ashx", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!TextUtils.isEmpty(response.getString("result")) && response.getString("result").equals("success")) {
                        @SuppressWarnings("unchecked")
						ArrayList<Comment> evaluate = (ArrayList<Comment>) shareData.get(index).get("speaks");
						evaluate.remove(position);
						int num = Integer.valueOf(shareData.get(index).get("personNo").toString()) - 1;
						shareData.get(index).put("personNo", String.valueOf(num));
						viewAd.notifyDataSetChanged();
                    } else {
                        ToastUtil.show(SpaceActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    ToastUtil.show(SpaceActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
            }
        } , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(SpaceActivity.this, R.string.del_fail, Toast.LENGTH_SHORT);
                Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
            }
        });
	}

	/**
	 * Renders one post per row; the comment and image lists inside each row get fresh adapters on
	 * every bind.
	 */
	class ViewAdapter extends BaseAdapter {

		/**
		 * Holds only the holder of the row currently being bound; each getView call overwrites it.
		 */
		private ViewHolder viewHolder;
		private ArrayList<HashMap<String, Object>> data;

		public ViewAdapter(ArrayList<HashMap<String, Object>> data) {
			this.data = data;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// A recycled row keeps its holder in the view tag, so the lookups below run only when
			// a row is first inflated.
			if (view != null)
				viewHolder = (ViewHolder) view.getTag();
			else {
				viewHolder = new ViewHolder();
				view = layoutInflater.inflate(R.layout.space_share_item, null);
				viewHolder.picture = (NetworkImageView) view.findViewById(R.id.space_share_img);
				viewHolder.name = (TextView) view.findViewById(R.id.space_share_name);
				viewHolder.title = (TextView) view.findViewById(R.id.space_share_title);
				viewHolder.time = (TextView) view.findViewById(R.id.space_share_time);
				viewHolder.personNo = (TextView) view.findViewById(R.id.space_share_personno);
				viewHolder.linkDetail = (TextView) view.findViewById(R.id.space_share_content_all);
				// This tag is stored only on first inflation; the click handler below uses the
				// captured position instead.
				viewHolder.linkDetail.setTag(Integer.valueOf(position));
				viewHolder.layoutImages = (GridView) view.findViewById(R.id.space_share_images);
				viewHolder.more = (TextView) view.findViewById(R.id.space_more);
				viewHolder.layoutSpeaks = (MyListView) view.findViewById(R.id.space_share_speaks);
				viewHolder.ibShowSend = (ImageView) view.findViewById(R.id.space_share_show_content);
				viewHolder.mDel = (ImageView) view.findViewById(R.id.space_delete);
				view.setTag(viewHolder);
			}
			// 显示图片
			@SuppressWarnings("unchecked")
			ArrayList<String> imageList = (ArrayList<String>) data.get(position).get("images");
			// The image grid is hidden when the post has no images.
			if (imageList.size() > 0) {
				viewHolder.layoutImages.setVisibility(View.VISIBLE);
				ImageAdapter imageAdapter = new ImageAdapter(imageList);
				viewHolder.layoutImages.setAdapter(imageAdapter);
				MyApplication application = (MyApplication) getApplicationContext(); //获取到我们自定义的application类
				if (viewHolder.layoutImages.getLayoutParams() != null) {
					// Grid width is five ninths of the screen width, e.g. 1080 * 5 / 9 = 600
					// pixels.
					viewHolder.layoutImages.getLayoutParams().width = application.getScreenWidth() * 5 / 9;
				}
			} else {
				viewHolder.layoutImages.setVisibility(View.GONE);
			}

			// 显示评论
			@SuppressWarnings("unchecked")
			CommentAdapter comAdapter = new CommentAdapter((ArrayList<Comment>) data.get(position).get("speaks"));
			viewHolder.layoutSpeaks.setAdapter(comAdapter);
            //删除评论
            viewHolder.layoutSpeaks.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    index = position;
                    @SuppressWarnings("unchecked")
                    ArrayList<Comment> comList = (ArrayList<Comment>) data.get(position).get("speaks");
                    Comment com = comList.get(pos);
                    String userId = com.getUserId();
                    if (user.getPower().contains(ConstantUtil.POWER_DEL_SPACE)
                            || user.getUserId().equals(userId)) {
                        alertDelEvaluateDialog(pos);
                    }
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });

			//显示用户头像
			viewHolder.picture.setDefaultImageResId(R.drawable.default_picture);
			// The default picture shows while loading and also when loading fails.
			viewHolder.picture.setErrorImageResId(R.drawable.default_picture);
			viewHolder.picture.setImageUrl(ConstantUtil.IMAGE_BASE_URL + data.get(position).get("picture").toString(), mImageLoader);

			// The name line reads "name | department" when a department or class is known,
			// otherwise just the name.
			if (!TextUtils.isEmpty(data.get(position).get("department").toString())) {
				String depart = data.get(position).get("department").toString();
				viewHolder.name.setText(data.get(position).get("name").toString() + " | " + depart);
			} else {
				viewHolder.name.setText(data.get(position).get("name").toString());
			}

			viewHolder.title.setText(data.get(position).get("title").toString());
			String personNum = data.get(position).get("personNo").toString();
			viewHolder.time.setText(data.get(position).get("time").toString());
			viewHolder.personNo.setText(personNum + getString(R.string.space_comment_num));

			// The "more" link appears only when the post has more comments than the preview holds:
			// with evalCount 5, a count of 7 shows it and 5 hides it.
			if (Integer.valueOf(personNum) > Integer.valueOf(evalCount)) {
				viewHolder.more.setVisibility(View.VISIBLE);
			} else {
				viewHolder.more.setVisibility(View.GONE);
			}

			// 打开评论
			viewHolder.more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					index = position;
					String id = shareData.get(position).get("id").toString();
					Intent intent = new Intent();
					intent.setClass(SpaceActivity.this, SpaceDetailActivity.class);
					intent.putExtra("shareId", id);
					startActivityForResult(intent, SPACE_REQUEST_DETAIL);
				}
			});

			// Same action as the "more" link, bound to the full-text link.
			viewHolder.linkDetail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					index = position;
					String id = shareData.get(position).get("id").toString();
					Intent intent = new Intent();
					intent.setClass(SpaceActivity.this, SpaceDetailActivity.class);
					intent.putExtra("shareId", id);
					startActivityForResult(intent, SPACE_REQUEST_DETAIL);
				}
			});

			// Opens the comment bar with the keyboard and marks this row as the target for send.
			viewHolder.ibShowSend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					commentBar.setVisibility(View.VISIBLE);
					edtContent.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) edtContent.getContext() .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(edtContent, 0);
					index = position;
				}
			});

			// The delete icon is visible to users with POWER_DEL_SPACE and to the post's owner,
			// hidden for everyone else.
			if (user.getPower().contains(ConstantUtil.POWER_DEL_SPACE)) {
				viewHolder.mDel.setVisibility(View.VISIBLE);
			} else if (user.getUserId().equals(shareData.get(position).get("userId").toString())) {
				viewHolder.mDel.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mDel.setVisibility(View.GONE);
			}

			viewHolder.mDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// alertDelDialog reads index, so it must be set before the dialog opens.
					index = position;
					alertDelDialog();
				}
			});

			return view;
		}

		@Override
		public int getCount() {
			// getItem and getItemId below both return the position rather than the row's map.
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			NetworkImageView picture;
			ImageView ibShowSend;
			TextView name;
			TextView title;
			TextView time;
			TextView personNo;
			MyListView layoutSpeaks;
			TextView more;
			ImageView mDel;
			GridView layoutImages;
			TextView linkDetail;
		}
	}

	/**
	 * Renders each comment as a coloured "name | department" label followed by " : " and the text,
	 * with emoji tokens in the text drawn as images by CompressImageUtil.getExpressionString.
	 */
	class CommentAdapter extends BaseAdapter {
		private ViewHolder viewHolder;
		private ArrayList<Comment> data;

		public CommentAdapter(ArrayList<Comment> data) {
			this.data = data;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view != null)
				viewHolder = (ViewHolder) view.getTag();
			else {
				viewHolder = new ViewHolder();
				view = layoutInflater.inflate(R.layout.space_comment_detail, null);
				viewHolder.content = (TextView) view.findViewById(R.id.space_comment_detail_content);
				view.setTag(viewHolder);
			}
			
			String dept;
			Comment com = data.get(position);
			// Without a department the label is just the commenter's name.
			if (TextUtils.isEmpty(com.getDepartment())) {
				dept = com.getCommenter();
			} else {
				dept = com.getCommenter() + " | " + com.getDepartment();
			}
			try {
                String content = " : " + com.getContent();
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                SpannableString spannableString = CompressImageUtil.getExpressionString(SpaceActivity.this, content, ConstantUtil.EXPRESSION_REG);
                SpannableString spannableDept = new SpannableString(dept);
                // The colour spans the whole label only; SPAN_EXCLUSIVE_EXCLUSIVE keeps text
                // appended after it from taking the colour.
                spannableDept.setSpan(new ForegroundColorSpan(Color.parseColor("#00c6ff")), 0, dept.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append(spannableDept);
                ssb.append(spannableString);
                // If one of the caught exceptions is thrown above, this line is skipped and a
                // recycled row keeps its previous text.
                viewHolder.content.setText(ssb);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
			return view;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView content;
		}
	}

	/**
	 * Shows a post's images in its grid; tapping any one opens ShowImageActivity with every file
	 * name of this post, all marked as remote, starting at the tapped image.
	 */
	class ImageAdapter extends BaseAdapter {
		private ViewHolder viewHolder;
		private ArrayList<String> data;

		public ImageAdapter(ArrayList<String> data) {
			this.data = data;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view != null)
				viewHolder = (ViewHolder) view.getTag();
			else {
				viewHolder = new ViewHolder();
				view = layoutInflater.inflate(R.layout.net_image, null);
				viewHolder.image = (NetworkImageView) view.findViewById(R.id.space_net_image);
				view.setTag(viewHolder);
			}
			// 加载网络图片
			viewHolder.image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The arrays are rebuilt on each tap from the post's current list, so the
                    // viewer gets the images in the same order as the grid.
                    String[] fileNames = new String[data.size()];
                    boolean[] isLocal = new boolean[data.size()];
                    for (int i = 0; i < data.size(); i++) {
                        fileNames[i] = data.get(i);
                        isLocal[i] = false;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("imagesName", fileNames);
                    intent.putExtra("isLocal", isLocal);
                    intent.putExtra("index", position);
                    intent.setClass(SpaceActivity.this, ShowImageActivity.class);
                    startActivity(intent);
                }
            });
			viewHolder.image.setDefaultImageResId(R.drawable.default_icon);
			viewHolder.image.setErrorImageResId(R.drawable.error_icon);
			// Image URL is the base URL plus the stored file name.
			viewHolder.image.setImageUrl(ConstantUtil.IMAGE_BASE_URL + data.get(position).toString(), mImageLoader);
			return view;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			NetworkImageView image;
		}
	}

	/**
	 * Builds a new dialog with an emoji grid on each call; choosing a cell appends that emoji's
	 * token to the comment box and closes the dialog.
	 */
	private void createExpressionDialog() {
		expressionDialog = new Dialog(this);
		GridView gridView = createGridView();
		expressionDialog.setContentView(gridView);
		expressionDialog.setTitle(getString(R.string.default_expression));
		expressionDialog.show();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StringBuffer edit = new StringBuffer();
				edit.append(edtContent.getText().toString());
				// The modulo keeps the index inside IMAGE_IDS even if the grid had more cells than
				// the array.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), ConstantUtil.IMAGE_IDS[position % ConstantUtil.IMAGE_IDS.length]);
				ImageSpan imageSpan = new ImageSpan(SpaceActivity.this, bitmap);
				String str;
				// Token names are zero-padded to three digits: 7 gives emoji007, 42 gives
				// emoji042, 123 gives emoji123.
				if (position < 10) {
					str = "emoji00" + position;
				} else if (position < 100) {
					str = "emoji0" + position;
				} else {
					str = "emoji" + position;
				}
				SpannableString spannableString = new SpannableString(str);
				spannableString.setSpan(imageSpan, 0,
						4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// StringBuffer keeps only the characters of the SpannableString, so the image span
				// set above does not survive; the picture comes from setEdtData matching the token
				// text against EXPRESSION_REG.
				edit.append(spannableString);
				setEdtData(edit.toString());
				expressionDialog.dismiss();
				// Puts the cursor at the end of the text, measured by the length of the plain text
				// including the new token.
				edtContent.setSelection(edit.length());
			}
		});
	}

	/**
	 * Replaces the box's text with a version whose tokens matching EXPRESSION_REG are turned into
	 * images; if a caught exception is thrown, the box keeps its old text.
	 */
	public void setEdtData(String msg) {
		LogUtil.i("setEdtData", msg);
		try {
            SpannableString spannableString = CompressImageUtil.getExpressionString(SpaceActivity.this,
                    msg, ConstantUtil.EXPRESSION_REG);
            edtContent.setText(spannableString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
	}

	/* 创建表情GridView的方法 */
	private GridView createGridView() {
		// Fills the static ConstantUtil.IMAGE_IDS by looking up drawable fields named emoji000
		// upward, the same names createExpressionDialog builds, and the click handler then reads
		// these ids.
		GridView view = new GridView(this);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

		// add the data to listItems
		for (int i = 0; i < ConstantUtil.IMAGE_IDS.length; i++) {
			try {
				if (i < 10) {
					// The static field's value is read by reflection and turned into an int
					// resource id through its string form; when the field is missing, the entry
					// keeps its previous value.
					int id = Integer.parseInt(R.drawable.class.getDeclaredField("emoji00" + i).get(null).toString());
					ConstantUtil.IMAGE_IDS[i] = id;
				} else if (i < 100) {
					int id = Integer.parseInt(R.drawable.class.getDeclaredField("emoji0" + i).get(null).toString());
					ConstantUtil.IMAGE_IDS[i] = id;
				} else {
					int id = Integer.parseInt(R.drawable.class.getDeclaredField("emoji" + i).get(null).toString());
					ConstantUtil.IMAGE_IDS[i] = id;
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
			// SimpleAdapter binds each cell's resource id under this key to the expressionImage
			// view of the cell layout.
			listItem.put("expressionImage", ConstantUtil.IMAGE_IDS[i]);
			listItems.add(listItem);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.team_layout_single_expression_cell, new String[]{
				"expressionImage"}, new int[]{R.id.expressionImage});

		view.setAdapter(simpleAdapter);
		// Six columns, with one-pixel gaps over a grey background that show as grid lines.
		view.setNumColumns(6);
		view.setBackgroundColor(Color.rgb(214, 211, 214));
		view.setHorizontalSpacing(1);
		view.setVerticalSpacing(1);
		view.setLayoutParams(new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);
		return view;
	}

	/**
	 * Requests one page of posts with method getInfo; "refresh" replaces the rows and "load"
	 * appends to them, and both end the list's matching loading state.
	 */
	public void loadData(final String loadType) {
		Map<String, String> params = new HashMap<String, String>();
        params.put("method", "getInfo");
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(20));
        params.put("evalCount", String.valueOf(evalCount));
        params.put("imageCount", String.valueOf(imageCount));
        
        NetService.getInstance().request(this, "ServiceHandler/MiniSpaceHandler.ashx", params, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                try {
                    LogUtil.i("dbz", response.toString());

                    if (TextUtils.isEmpty(response.toString())) {
                        ToastUtil.show(SpaceActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
                    } else {
                        JSONArray jsonArr = response.getJSONArray("DataList");
                        if ("load".equals(loadType)) {
                            lvShares.onLoadComplete();
                        } else if ("refresh".equals(loadType)) {
                            lvShares.onRefreshComplete();
                            // Old rows are cleared only once a response arrives, so they stay on
                            // screen while a refresh is in progress and after one fails.
                            shareData.clear();
                        }

                        parseData(jsonArr);
                        viewAd.notifyDataSetChanged();
                        // Tells the list how many rows this response returned.
                        lvShares.setResultSize(jsonArr.length());
                        // The empty-state layout replaces the list when there are no rows at all.
                        if (shareData.size() > 0) {
                            layout.setVisibility(View.GONE);
                            lvShares.setVisibility(View.VISIBLE);
                        } else {
                            layout.setVisibility(View.VISIBLE);
                            lvShares.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    ToastUtil.show(SpaceActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
            }
        } , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(SpaceActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
                // The failed page is asked for again by the next load, and the list leaves its
                // loading state as it does after a response.
                if ("load".equals(loadType)) {
                    // e.g. an offset of 40 set by onLoad returns to 20.
                    pageIndex -= 20;
                    lvShares.onLoadComplete();
                } else if ("refresh".equals(loadType)) {
                    lvShares.onRefreshComplete();
                    // The old rows stay, so the offset goes back to the last page they hold.
                    pageIndex = shareData.size() - 20;
                }
                Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
            }
        });
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests made with this activity as the context, so their callbacks do
        // not update views after it is gone.
        NetService.getInstance().cancleRequest(this);
    }

    /**
     * Appends one map per JSON item to shareData; a JSONException stops the loop, and rows parsed
     * before it stay in the list.
     */
    public void parseData(JSONArray jsonArr) {
		try {
			for (int i = 0; i < jsonArr.length(); i++) {
				HashMap<String, Object> hashmap = new HashMap<String, Object>();
				hashmap.put("id", jsonArr.getJSONObject(i).getString("Id"));
				hashmap.put("userId", jsonArr.getJSONObject(i).getString("UserId"));
				hashmap.put("name", jsonArr.getJSONObject(i).getString("UserName"));
				hashmap.put("picture", jsonArr.getJSONObject(i).getString("UserPicName"));
				hashmap.put("title", jsonArr.getJSONObject(i).getString("Content"));
				hashmap.put("time", jsonArr.getJSONObject(i).getString("CreateTime"));
				// The comment count is kept in its string form; readers parse it with
				// Integer.valueOf.
				hashmap.put("personNo", jsonArr.getJSONObject(i).getString("Num"));
				// When the poster has no class, the department is used. Otherwise the class is used,
				// as for commenters below.
				if (TextUtils.isEmpty(jsonArr.getJSONObject(i).getString("UserClass"))) {
					hashmap.put("department", jsonArr.getJSONObject(i).getString("UserDepartment"));
				} else {
					hashmap.put("department", jsonArr.getJSONObject(i).getString("UserClass"));
				}
				
				ArrayList<Comment> listSpeaks = new ArrayList<Comment>();
				ArrayList<String> listImages = new ArrayList<String>();
				// A missing Evaluate or PicName array throws, ending the parse at this item.
				JSONArray commentArr = jsonArr.getJSONObject(i).getJSONArray("Evaluate");
				JSONArray picArr = jsonArr.getJSONObject(i).getJSONArray("PicName");
				for (int j = 0; j < commentArr.length(); j++) {
					String depart = "";
					// Commenter label: class when present, else department when present, else an
					// empty string.
					if (TextUtils.isEmpty(commentArr.getJSONObject(j).getString("UserClass"))) {
						if (!TextUtils.isEmpty(commentArr.getJSONObject(j).getString("UserDepartment"))) {
							depart = commentArr.getJSONObject(j).getString("UserDepartment");
						}
					} else {
						depart = commentArr.getJSONObject(j).getString("UserClass");
					}
					Comment c = new Comment();
					c.setCommenter(commentArr.getJSONObject(j).getString("UserName"));
					c.setContent(commentArr.getJSONObject(j).getString("EvaluateContent"));
					c.setDepartment(depart);
					c.setId(commentArr.getJSONObject(j).getString("Id"));
					c.setUserId(commentArr.getJSONObject(j).getString("UserId"));
					listSpeaks.add(c);
				}
				
				for (int m = 0; m < picArr.length(); m++) {
					// Each element of PicName is an object whose own PicName field holds the file
					// name.
					listImages.add(picArr.getJSONObject(m).getString("PicName"));
				}

				hashmap.put("speaks", listSpeaks);
				hashmap.put("images", listImages);

				// The map is added only after every field is read, so an item that throws is never
				// half added.
				shareData.add(hashmap);
			}
		} catch (JSONException e) {
			ToastUtil.show(this, R.string.load_fail, Toast.LENGTH_SHORT);
			e.printStackTrace();
		}
	}

	@Override
	public void onLoad() {
		// Requests the next page only when the offset is less than 20 past the rows held: with
		// offset 0 and 20 rows, -20 passes and the offset becomes 20; with offset 40 and 15 rows,
		// 25 fails and nothing is sent.
		if ((pageIndex - shareData.size() < 20)) {
			pageIndex = pageIndex + 20;
			loadData("load");
		}
	}

	@Override
	public void onRefresh() {
		// Back to the first page; loadData clears the old rows once the response arrives.
		pageIndex = 0;
		loadData("refresh");
	}
	
	/**
	 * 下载用户头像
	 * */
	private void downloadPicture(String fileName) {
		// Downloads the avatar into the local pictures folder only when it is not there yet, then
		// shows it.
		File file = new File(ImageUtil.picturesPath(this).getAbsoluteFile() + File.separator + fileName);
		LogUtil.i("dbz/downloadPicture", file.getAbsolutePath());
		if (!file.exists()) {
			HttpUtils http = new HttpUtils();
			
			http.download(ConstantUtil.IMAGE_BASE_URL + fileName, file.getAbsolutePath(), true, false, new RequestCallBack<File>() {

				@Override
				public void onStart() {
					LogUtil.i("dbz", "conn...");
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					LogUtil.i("dbz", current + "/" + total);
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					LogUtil.i("dbz", "downloaded:" + responseInfo.result.getPath());
					
					Bitmap bitmap = BitmapFactory.decodeFile(responseInfo.result.getPath());
					// A file that does not decode as an image is deleted, so the next start
					// downloads it again instead of reading it locally.
					if (bitmap != null) {
						picture.setImageBitmap(bitmap);
					} else {
						File file = new File(ImageUtil.picturesPath(SpaceActivity.this).getAbsoluteFile() + File.separator + user.getPicture());
						if (file.exists()) {
							file.delete();
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					LogUtil.i("dbz", msg); 
					// On download failure the header shows the default avatar.
					picture.setImageResource(R.drawable.default_picture);
				}
			});
		}
	}
}
