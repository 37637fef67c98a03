/*
 * Shows one submitted answer fetched from the server by the id in the "Id" extra: the user's name,
 * time, text, avatar and a grid of attached images. onCreate sets the layout, then initView binds
 * the views and reads the id, then initData reads the image cell size and starts the
 * getTaskAnswerById request. initData depends on the id already read by initView. The response
 * fills imageData, which backs both the grid adapter and the tap handler. Tapping a cell opens
 * ShowImageActivity with every image name and the tapped position.
 */
package com.melrotro.microclassroom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.customview.MyGridView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.ConstantUtil;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 做作业详情页面
 */
public class DoAssignmentDetailActivity extends BaseActivity implements View.OnClickListener {

    private NetworkImageView ivPicture;
    private TextView tvName;
    private TextView tvTime;
    private TextView tvContent;
    private MyGridView gridView;
    private ImageView ivBack;
    private String answerId;
    /**
     * One map per picture, holding its server name under "image". The adapter and the tap handler
     * both read from this list.
     */
    private ArrayList<HashMap<String, Object>> imageData;
    private MySimpleAdapter simpleAdapter;
    private ImageLoader mImageLoader;
    /**
     * Static, set in initData from dimension resources, and used by the adapter for every cell.
     */
    private static int IMAGE_WIDTH;
    private static int IMAGE_HEIGHT;
    private LayoutInflater layoutInflater;

    @Override
    public void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivPicture = (NetworkImageView) findViewById(R.id.do_assignment_detail_picture);
        tvName = (TextView) findViewById(R.id.do_assignment_detail_name);
        tvTime = (TextView) findViewById(R.id.do_assignment_detail_time);
        tvContent = (TextView) findViewById(R.id.do_assignment_detail_content);
        gridView = (MyGridView) findViewById(R.id.do_assignment_detail_images);
        imageData = new ArrayList<HashMap<String, Object>>();
        mImageLoader = application.getImageLoader();
        // Read here and used by initData, so initView must run first.
        answerId = getIntent().getStringExtra("Id");
        ivBack.setOnClickListener(this);
        gridView.setFocusable(false);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the arrays from imageData on every tap, so they match what the grid
                // shows.
                String[] fileNames = new String[imageData.size()];
                boolean[] isLocal = new boolean[imageData.size()];
                for (int i = 0; i < imageData.size(); i++) {
                    fileNames[i] = imageData.get(i).get("image").toString();
                    // Every entry is marked not local because the names come from the server.
                    isLocal[i] = false;
                }
                Intent intent = new Intent();
                intent.putExtra("imagesName", fileNames);
                intent.putExtra("isLocal", isLocal);
                intent.putExtra("index", position);
                intent.setClass(DoAssignmentDetailActivity.this, ShowImageActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void initData() {
        // Set before the request starts, so the sizes exist before the adapter is created in the
        // response.
        IMAGE_WIDTH = getResources().getDimensionPixelSize(R.dimen.image_width);
        IMAGE_HEIGHT = getResources().getDimensionPixelSize(R.dimen.image_height);
        Map<String, String> param = new HashMap<String, String>();
        param.put("method", "getTaskAnswerById");
        param.put("id", answerId);
        // loadData shows no loading dialog. The text fields stay empty until the response arrives.
        loadData(param);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_assignment_detail);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        initView();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    public void loadData(Map<String, String> param) {
        // Requests made with this activity are cancelled with the same key in onDestroy.
        NetService.getInstance().request(this, "ServiceHandler/TaskHandler.ashx", param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    LogUtil.i("dbz", response.toString());
                    // getString throws when a key is missing. Fields set before that key keep
                    // their values, and the catch shows the load failure toast.
                    tvName.setText(response.getString("UserName"));
                    tvContent.setText(response.getString("Content"));
                    tvTime.setText(response.getString("CreateTime"));
                    // The default picture shows while the avatar loads and again if it fails.
                    ivPicture.setDefaultImageResId(R.drawable.default_picture);
                    ivPicture.setErrorImageResId(R.drawable.default_picture);
                    ivPicture.setImageUrl(ConstantUtil.IMAGE_BASE_URL + response.getString("UserPicName"), mImageLoader);
                    // Splits the same ';' format that DoAssignmentActivity builds. An empty
                    // "Pictures" value adds no entry.
                    String[] images = TextUtils.isEmpty(response.getString("Pictures")) ? new String[0]
                            : response.getString("Pictures").split(";");
                    // Entries are appended to imageData without clearing it first.
                    for (int i = 0; i < images.length; i++) {
                        HashMap<String, Object> hashmap = new HashMap<String, Object>();
                        hashmap.put("image", images[i]);
                        imageData.add(hashmap);
                    }
                    // A new adapter over the same list is created for every response.
                    simpleAdapter = new MySimpleAdapter(imageData);
                    gridView.setAdapter(simpleAdapter);
                } catch (JSONException e) {
                    ToastUtil.show(DoAssignmentDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(DoAssignmentDetailActivity.this, R.string.load_fail, Toast.LENGTH_SHORT);
                Log.e("dbz", "NormalPostRequest getMessage =" + error.getMessage());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetService.getInstance().cancleRequest(this);
    }

    class MySimpleAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, Object>> simpData;
        /**
         * Holder of the row currently being bound. It is only meaningful inside a single getView
         * call.
         */
        private ViewCache vc;


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view already carries its holder as a tag, so findViewById is skipped.
            if (convertView != null) {
                vc = (ViewCache) convertView.getTag();
            } else {
                vc = new ViewCache();
                // Inflated without a parent, so the layout params are set in code just below.
                convertView = layoutInflater.inflate(R.layout.net_image, null);
                vc.imageView = (NetworkImageView) convertView.findViewById(R.id.space_net_image);
                convertView.setTag(vc);
            }

            // Each cell gets the fixed size from dimens regardless of the image's own size.
            vc.imageView.setLayoutParams(new RelativeLayout.LayoutParams(IMAGE_WIDTH, IMAGE_HEIGHT));
            // The URL is the image base URL plus the stored name. For example, a name of a.jpg is
            // appended directly after the base.
            vc.imageView.setImageUrl(ConstantUtil.IMAGE_BASE_URL + simpData.get(position).get("image"), mImageLoader);
            return convertView;
        }

        public MySimpleAdapter(ArrayList<HashMap<String, Object>> simpData) {
            this.simpData = simpData;
        }

        @Override
        public int getCount() {
            return simpData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the map. Callers needing data read imageData
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewCache {
            NetworkImageView imageView;

        }


    }

}
