/*
 * Lists exams in one of two layouts, picked by the current user's identity. If the identity equals
 * 老师, a paged AutoListView shows exams fetched from PaperHandler.ashx with method getexambyteach,
 * 20 rows at a time, and supports pull-to-refresh and load-more. Otherwise two tabs each host a
 * CommonExamFragment in one container. The list field is shared by parseData, the adapter, onLoad
 * and onItemClick. The pageIndex field is a row offset that onLoad, onRefresh and the error
 * callback move in steps of 20. Tapping a row opens ExaminingActivity, and tapping a row's rake
 * icon opens RakingListActivity.
 */
package com.melrotro.microclassroom.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.Exam;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.AutoListView;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicroExamActivity extends BaseActivity implements View.OnClickListener,
        AutoListView.OnRefreshListener, AutoListView.OnLoadListener, AdapterView.OnItemClickListener {

    private RelativeLayout mTabLayout;
    private ImageView mIvBack;
    private CommonExamFragment takeFragment;
    private CommonExamFragment searchFragment;
    private FragmentManager manager;
    private FragmentTransaction transaction;
    private TextView mTabTake;
    private TextView mTabSearch;
    private User user;
    private AutoListView mListView;
    private Handler handler;
    /**
     * Holds every row loaded so far. Loads append to it, and it is emptied only when a refresh
     * response arrives, so its size is the number of rows on screen.
     */
    List<Exam> list = new ArrayList<Exam>();
    /**
     * A row offset, not a page number: the first page is 0, the second 20, the third 40. It is
     * sent unchanged as the pageIndex request parameter.
     */
    private int pageIndex = 0;
    private ExamAdapter mAdapter;

    @Override
    public void initView() {

        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mTabTake = (TextView) findViewById(R.id.exam_tap1);
        mTabSearch = (TextView) findViewById(R.id.exam_tap2);

        mListView = (AutoListView) findViewById(R.id.micro_exam_list);

        mTabLayout = (RelativeLayout) findViewById(R.id.micro_exam_layout1);

        mIvBack.setOnClickListener(this);
        mTabTake.setOnClickListener(this);
        mTabSearch.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Only the identity comparison below decides which layout is used. The list view and the
        // tabs are never shown together.
        user = application.getCurrentUser();
        if ("老师".equals(user.getIdentity())){
            mTabLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            // The 20 here matches the pageSize sent in loadMoreData and the step used by onLoad
            // and the error path.
            mListView.setPageSize(20);

            mAdapter = new ExamAdapter();

            mListView.setAdapter(mAdapter);
            mListView.setOnRefreshListener(this);
            mListView.setOnLoadListener(this);
            mListView.setOnItemClickListener(this);

            // The first fetch uses pageIndex 0 and runs in refresh mode, so the list is emptied
            // when the answer arrives.
            loadMoreData("refresh");
        }else{
            mTabLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);

            // Non-teacher users start on the first tab, which is built with isSearchAnswer false.
            onTabSelected(R.id.exam_tap1);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments are added again by onTabSelected, not restored.
        super.onCreate(null);
        setContentView(R.layout.activity_micro_exam);

        initView();
        initData();

        // Each successful response sends message 0. That schedules a second notifyDataSetChanged
        // 100 ms later, on top of the immediate one in parseData.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        //postDelayed方法可以延时处理一些事情
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        };
                        handler.postDelayed(r, 100);
                        break;
                }
            }
        };
    }

    /**
     * loadType picks the mode. "load" ends the footer loading state and appends to the list.
     * "refresh" ends the pull refresh and clears the list first. Any other value does neither.
     */
    private void loadMoreData(final String loadType) {

        Map<String, String> map = new HashMap<String, String>();

        // The request always carries the same three keys: the fixed method name, the current
        // offset and a page size of 20.
        map.put("method","getexambyteach");
        map.put("pageIndex",String.valueOf(pageIndex));
        map.put("pageSize", String.valueOf(20));

        NetService.getInstance().request(MicroExamActivity.this,
                "ServiceHandler/PaperHandler.ashx",
                map,
                new Response.Listener<JSONObject>() {

                    public void onResponse(JSONObject response) {
                    if ("load".equals(loadType)) {
                        mListView.onLoadComplete();
                    }else if("refresh".equals(loadType)){
                        mListView.onRefreshComplete();
                        // The old items are cleared only once a response arrives, so they stay on
                        // screen until then.
                        list.clear();
                    }

                    // The parse runs after the refresh branch has emptied the list, so refresh
                    // data replaces the rows and load data is added after them.
                    parseData(response);

                    handler.sendEmptyMessage(0);
                    }
                },
                new Response.ErrorListener() {

                    public void onErrorResponse(VolleyError error) {
                        LogUtil.i("whw", "getExamPaperList getMessage =" + error.getMessage());
                        // A failed load takes back its step of 20, so the next load asks for the
                        // same rows again.
                        if ("load".equals(loadType)) {
                            pageIndex -= 20;
                            mListView.onLoadComplete();
                        }else if("refresh".equals(loadType)){
                            mListView.onRefreshComplete();
                            // The old rows stay, so the offset goes back to the last page they hold.
                            pageIndex = list.size() - 20;
                        }
                    }
                });
    }

    private void parseData(JSONObject response) {
        LogUtil.i("whw", "response=" + response.toString());
        try {
            // Each DataList element must have Id as an int and StartDate, EndDate and Name. If any
            // of these is missing, a JSONException ends the loop: rows added before it stay, and
            // setResultSize is skipped.
            JSONArray array = response.getJSONArray("DataList");

            int length = array.length();

            for (int i = 0; i < length; i++) {
                Exam exam = new Exam();

                JSONObject obj = array.getJSONObject(i);

                    exam.setId(obj.getInt("Id"));
                    exam.setStartDate(obj.getString("StartDate"));
                    exam.setEndDate(obj.getString("EndDate"));
                    exam.setName(obj.getString("Name"));
                    list.add(exam);
            }

            // Passes the number of rows in this response only, not the total held in list.
            mListView.setResultSize(length);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a parse failure. A refresh whose reply cannot be parsed therefore leaves
        // an empty list on screen.
        mAdapter.notifyDataSetChanged();
    }

    private void onTabSelected(int tabId) {
        // Every switch starts a fresh transaction in the field that hideFragment also writes to.
        // Each fragment is created once, kept in its field and later only shown or hidden, so
        // returning to a tab shows the same instance.
        manager = getFragmentManager();
        transaction = manager.beginTransaction();
        switch (tabId) {
            case R.id.exam_tap1:
                mTabTake.setBackgroundResource(R.drawable.tap_left);
                mTabTake.setTextColor(getResources().getColor(R.color.white));
                mTabSearch.setBackgroundResource(R.drawable.tap_not_right);
                mTabSearch.setTextColor(getResources().getColor(R.color.text_color));

                // Both fragments are hidden inside the same transaction before the chosen one is
                // added or shown, so only one stays visible after the commit.
                hideFragment();
                if (takeFragment == null) {
                    takeFragment = new CommonExamFragment();
                    Bundle bundle = new Bundle();

                    bundle.putBoolean("isSearchAnswer",false);
                    // Only the second tab also gets methdoNameAnswer and isSearchAnswer true.
                    bundle.putString("methdoNameExam","getexambyexamid");

                    takeFragment.setArguments(bundle);
                    transaction.add(R.id.common_container, takeFragment);
                } else {
                    transaction.show(takeFragment);
                }
                transaction.commit();
                break;
            case R.id.exam_tap2:
                mTabTake.setBackgroundResource(R.drawable.tap_not_left);
                mTabTake.setTextColor(getResources().getColor(R.color.text_color));
                mTabSearch.setBackgroundResource(R.drawable.tap_right);
                mTabSearch.setTextColor(getResources().getColor(R.color.white));

                hideFragment();

                if (searchFragment == null) {
                    searchFragment = new CommonExamFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSearchAnswer", true);
                    bundle.putString("methdoNameExam","getexambyexamid");
                    bundle.putString("methdoNameAnswer","getAnswerBypaperUser");
                    searchFragment.setArguments(bundle);
                    transaction.add(R.id.common_container, searchFragment);
                } else {
                    transaction.show(searchFragment);
                }
                transaction.commit();
                break;
            default:
                break;
        }
    }

    // 隐藏所有Fragment
    private void hideFragment() {
        // Works only while onTabSelected has just assigned transaction. It queues hide steps that
        // take effect with that transaction's commit.
        if (takeFragment != null) {
            transaction.hide(takeFragment);
        }
        if (searchFragment != null) {
            transaction.hide(searchFragment);
        }
    }

    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.exam_tap1:
                onTabSelected(R.id.exam_tap1);
                break;

            case R.id.exam_tap2:
                onTabSelected(R.id.exam_tap2);
                break;
        }
    }

    public void onLoad() {
        // Example: after the first page, pageIndex is 0 and the list holds 20, so 0 - 20 < 20 and
        // the offset moves to 20. If that load adds nothing, 20 - 20 = 0 still passes and the
        // offset becomes 40. Then 40 - 20 = 20 stops further loads until a refresh.
        if (pageIndex - list.size() < 20) {
            pageIndex += 20;

            loadMoreData("load");
        }
    }

    public void onRefresh() {
        // The offset goes back to the first page. The rows themselves stay until the response
        // clears them.
        pageIndex = 0;

        loadMoreData("refresh");
    }

    private class ExamAdapter extends BaseAdapter{

        public int getCount() {
            return list.size();
        }

        /**
         * Returns the position rather than the Exam, so callers read list directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A recycled row already has its ViewHolder in the tag, so the child views are looked
            // up only when a row is first inflated.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolder();

                convertView = getLayoutInflater().inflate(
                        R.layout.lv_item_exam_teacher, null);
                viewHolder.rake = (ImageView) convertView.findViewById(R.id.lv_exam_teacher_rake);
                viewHolder.name = (TextView) convertView.findViewById(R.id.lv_exam_teacher_name);
                viewHolder.start = (TextView) convertView.findViewById(R.id.lv_exam_teacher_start);
                viewHolder.end = (TextView) convertView.findViewById(R.id.lv_exam_teacher_end);

                convertView.setTag(viewHolder);
            }

            // A view inflated with a null root has no layout params yet, so the height is set only
            // on views the list has already given params. For example, a screen height of 1280
            // gives a row of 200.
            if (null != convertView.getLayoutParams()) {
                MyApplication application = (MyApplication) getApplicationContext();
                int screenHeight = application.getScreenHeight();
                convertView.getLayoutParams().height = (int) (screenHeight / 6.4);
            }
            final Exam exam = list.get(position);

            // A fresh listener is set on each bind and captures this position's exam, so a
            // recycled view opens the exam it now shows.
            viewHolder.rake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(MicroExamActivity.this, RakingListActivity.class);
                    Bundle bundle = new Bundle();
                    // The name is sent twice: as a title extra on the intent and as title inside
                    // the bundle extra.
                    intent.putExtra("title", exam.getName());
                    bundle.putBoolean("isPractice", false);
                    bundle.putString("title", exam.getName());
                    bundle.putInt("examId", exam.getId());
                    bundle.putString("name", "examId");
                    bundle.putInt("value",exam.getId() );
                    bundle.putString("methdoNameExam","getpaperbyresid");
                    bundle.putString("methdoNameAnswer","getAnswerBypaperUser");
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                }
            });

            viewHolder.name.setText(exam.getName());
            viewHolder.start.setText(String.format(getString(R.string.exam_start_date), exam.getStartDate()));
            viewHolder.end.setText(String.format(getString(R.string.exam_end_date), exam.getEndDate()));

            return convertView;
        }

        private class ViewHolder {

            ImageView rake;
            TextView name;
            TextView start;
            TextView end;
        }
    }


    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position is one ahead of the list index: position 1 opens list.get(0). A position equal
        // to list.size() + 1 is ignored.
        if (position > 0 && position - 1 < list.size()) {

            Exam exam = list.get(position - 1);

            // The exam id is stored twice: under value, which the name entry labels as examId, and
            // under examId itself.
            Bundle bundle = new Bundle();
            bundle.putString("name", "examId");
            bundle.putInt("value", exam.getId());
            bundle.putString("title", exam.getName());
            bundle.putBoolean("isPractice", false);
            bundle.putBoolean("isSearchAnswer", true);
            bundle.putString("methdoNameExam", "getexambyexamid");
            bundle.putInt("examId", exam.getId());

            Intent intent = new Intent(MicroExamActivity.this, ExaminingActivity.class);
            intent.putExtra("bundle", bundle);
            startActivity(intent);
        }
    }
}
