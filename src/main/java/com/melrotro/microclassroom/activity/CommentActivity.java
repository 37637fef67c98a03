/*
 * Lets the user rate a course from one to five stars, write a text comment, and post both to the
 * course comment handler. onCreate binds the views and reads the course id passed in the intent.
 * As the user types, a remaining-character counter and the submit button's colour update, and a
 * tap on submit checks the text before sending. Either server answer shows a toast and closes the
 * page, and leaving the page cancels requests made for it.
 */
package com.melrotro.microclassroom.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明: 课程评价页面
 */
public class CommentActivity extends BaseActivity implements OnClickListener,
        TextWatcher{

    private TextView mTvTitle;
    private TextView mTvCommitComment;
    private TextView mTvCancleComment;
    private RatingBar mRbStarNum;
    private EditText mEtCommentContent;
    private TextView mTextNum;
    /**
     * Read from the "courseId" intent extra in initData and sent unchanged as the course
     * parameter; it is null if the extra is absent.
     */
    private String courseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        // initView must run before initData, which writes into the title view that initView looks
        // up.
        initView();
        initData();
    }

    @Override
    public void initView() {
        mTvCancleComment = (TextView) findViewById(R.id.tv_cancle);
        mTvCommitComment = (TextView) findViewById(R.id.tv_commit);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mRbStarNum = (RatingBar) findViewById(R.id.rb_star_num);
        // The bar holds five whole stars and starts full, so a user who never touches it submits a
        // rating of 5.
        mRbStarNum.setMax(5);
        mRbStarNum.setStepSize(1);
        mRbStarNum.setRating(5);
        mEtCommentContent = (EditText) findViewById(R.id.et_content);
        mTextNum = (TextView) findViewById(R.id.comment_input_num);
        LogUtil.i("whw", "mRbStarNum getRating="+mRbStarNum.getRating());
        mTvCancleComment.setOnClickListener(this);
        mTvCommitComment.setOnClickListener(this);
        mEtCommentContent.addTextChangedListener(this);
        mRbStarNum.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                    boolean fromUser) {
                LogUtil.i("whw", "onRatingChanged Rating="+rating);
                //最小一星
                if(rating<1.0){
                    // Dragging the bar to zero stars fires this listener with 0.0; the bar is
                    // reset to its step size, 1, so the lowest rating that can be sent is one
                    // star.
                    ratingBar.setRating(ratingBar.getStepSize());
                }
            }
        });
    }

    @Override
    public void initData() {
        mTvTitle.setText(R.string.title_course_comment);
        courseId = this.getIntent().getStringExtra("courseId");
    }
    
    /**
     * 提交评论内容至服务器
     */
    private void commit(){
        final String comment = mEtCommentContent.getText().toString();
        // Empty text and text under six characters each get their own toast and send nothing; for
        // example, "great" has five characters and is refused.
        if(TextUtils.isEmpty(comment)){
            ToastUtil.show(this, R.string.not_null_comment_content);
        }else if(comment.length()<6){
            ToastUtil.show(this, R.string.less_comment_content);
        }else{
            // The button is disabled while the request is in flight so repeated taps cannot post
            // the same comment twice; both callbacks enable it again.
            mTvCommitComment.setEnabled(false);
            Map<String, String> params = new HashMap<String, String>();
            params.put("method", "addCourseComment");
            params.put("courseId", courseId);
            params.put("userId", application.getCurrentUser().getUserId()+"");
            params.put("comment", "" + comment);
            // getRating returns a float, so the star value goes out as text like "4.0", not "4".
            params.put("star", "" + mRbStarNum.getRating());
            LogUtil.i("whw", "star ="+mRbStarNum.getRating());
            // The same activity object is later passed to cancleRequest in onStop.
            NetService.getInstance().request(this, "ServiceHandler/CourseCommentHandler.ashx", params, new Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    parseData(response);
                    mTvCommitComment.setEnabled(true);
                    // The page closes after any reply, whether or not Status reported success.
                    finish();
                }
            }, new ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastUtil.show(CommentActivity.this, R.string.commit_failure);
                    mTvCommitComment.setEnabled(true);
                    // A failed request also closes the page, and the typed comment is not kept.
                    finish();
                }
            });
        }
    }
    
    /**
     * 解析数据
     * @param response
     */
    private void parseData(JSONObject response){
        LogUtil.i("whw", "response="+response.toString());
        try {
            // Only Status 1 counts as success, and any other number shows the failure toast. A
            // missing or non-numeric Status throws and shows no toast at all.
            final int status = response.getInt("Status");
            if(status == 1){
                ToastUtil.show(this, R.string.commit_success);
            }else{
                ToastUtil.show(this, R.string.commit_failure);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_cancle:
                finish();
                break;
            case R.id.tv_commit:
                commit();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the whole field rather than the count argument, so pastes and deletions are
        // counted the same way.
        int num = mEtCommentContent.getText().length();
        // The limit comes from the no200 string resource, parsed as a number; for example, with 12
        // characters typed the counter shows that number minus 12.
        int totalnum = Integer.parseInt(getString(R.string.no200));
        // Six characters, the same minimum that commit checks, switch the submit label to opaque
        // white; below that it uses the partly transparent colour with alpha aa.
        if (num >= 6) {
            mTvCommitComment.setTextColor(Color.parseColor("#ffffff"));
        }else{
            mTvCommitComment.setTextColor(Color.parseColor("#aaffffff"));
        }
        mTextNum.setText(totalnum-num+"");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels requests NetService made for this activity, the object passed to request in
        // commit.
        NetService.getInstance().cancleRequest(this);
    }
}
