/*
 * Shows a paged list of exams fetched from the paper handler, twenty rows per request. The
 * "isSearchAnswer" argument picks the mode. With it off, the fragment lists exam papers and a tap
 * opens ExaminingActivity; with it on, it lists papers already taken with score, time and finished
 * flag, and a tap opens ExamResultActivity. pageIndex is a row offset: refresh and onResume set it
 * to 0 and replace the list, while each load-more adds 20 and appends. Parsed rows go into the
 * shared list that the adapter reads, and a handler message asks the adapter to redraw once more
 * shortly after each reply.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.Exam;
import com.melrotro.microclassroom.customview.AutoListView;
import com.melrotro.microclassroom.customview.AutoListView.OnLoadListener;
import com.melrotro.microclassroom.customview.AutoListView.OnRefreshListener;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonExamFragment extends Fragment implements OnRefreshListener,
        OnLoadListener {
    /**
     * Row offset sent as pageIndex; it moves in steps of 20, the page size, not by one.
     */
    private int pageIndex = 0;
    /**
     * Kept across onCreateView calls, so the list, adapter and parsed rows survive while the
     * fragment's view is recreated.
     */
    private View rootView;
    private AutoListView mListView;
    private ExamAdapter mAdapter;
    /**
     * Starts as a copy of the fragment arguments and is reused for every tap, so keys written for
     * one exam stay until the next tap overwrites them. The same object goes into each launch
     * intent.
     */
    private final Bundle bundle = new Bundle();
    private boolean isSearchAnswer;
    private LayoutInflater mInflater;
    private Handler handler;
    /**
     * Shared by the adapter, the click handler and both reply paths; refresh clears it and load
     * appends to it.
     */
    List<Exam> list = new ArrayList<Exam>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated and set up only once; later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.lv_load_refresh, container,
                    false);
            mInflater = inflater;
            initView(rootView);
            initData();
        }
        // Unlike the view, the handler is rebuilt on every call; it is created on the main thread,
        // so its messages run there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        };
                        // A second redraw, 100 ms after the one parseData does.
                        handler.postDelayed(r, 100);
                        break;
                }
            }

        };
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A reused view may still be attached to its old container, and a view that has a parent
        // cannot be added again, so it is detached first.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initView(View view) {
        mListView = (AutoListView) view.findViewById(R.id.lv_load_refresh);
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView,
                    int position, long id) {
                // Position 0 is not a data row, so list rows sit one place lower; for example, a
                // tap at position 3 opens list.get(2). Positions past the end of the list are
                // ignored.
                if (position > 0 && position - 1 < list.size()) {
                    Exam exam = list.get(position - 1);
                    // IsShow 0 marks an exam that cannot be opened; the adapter draws it with the
                    // unselected icon.
                    if(exam.getIsShow() == 0){
                        return;
                    }
                    if (!isSearchAnswer) {
                        // The exam is passed as a name/value pair, with "examId" naming the key
                        // and the id as the value.
                        bundle.putString("name", "examId");
                        bundle.putInt("value", exam.getId());
                        bundle.putString("title", exam.getName());
                        bundle.putBoolean("isPractice", false);
                        Intent intent = new Intent(getActivity(),
                                ExaminingActivity.class);
                        intent.putExtra("bundle", bundle);
                        startActivity(intent);
                    } else {
                        // Answer mode passes the result fields as plain extras, and also the same
                        // bundle the exam screen would get.
                        Intent intent = new Intent(getActivity(),
                                ExamResultActivity.class);
                        intent.putExtra("paperId", exam.getPaperId());
                        intent.putExtra("title", exam.getName());
                        intent.putExtra("score", exam.getScore());
                        intent.putExtra("seconds", exam.getSeconds());
                        intent.putExtra("isOver", exam.getIsOver());
                        bundle.putBoolean("isPractice", false);
                        bundle.putString("title", exam.getName());
                        bundle.putInt("examId", exam.getId());
                        bundle.putString("name", "examId");
                        bundle.putInt("value", exam.getId());
                        intent.putExtra("bundle", bundle);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    private void initData() {
        mListView.setPageSize(20);
        // Arguments are copied into the bundle before isSearchAnswer is read from it.
        bundle.putAll(getArguments());
        isSearchAnswer = bundle.getBoolean("isSearchAnswer");
        mAdapter = new ExamAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(this);
        mListView.setOnLoadListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mListView.setEnabled(true);
        // Each return to the fragment reloads from row 0, so results changed on another screen
        // show up.
        reInit();
    }

    private void reInit() {
        pageIndex = 0;
        loadMoreData("refresh");
    }

    private void loadMoreData(final String loadType) {
        Map<String, String> params = new HashMap<String, String>();
        // The mode picks the server method: taken papers in answer mode, all papers otherwise.
        params.put("method",
                isSearchAnswer ? "getExamedPaperList" : "getExamPaperList");
        params.put("pageIndex", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(20));
        NetService.getInstance().request(this, "ServiceHandler/PaperHandler.ashx", params, new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Load only ends the footer spinner and keeps the rows. Refresh ends the header
                // spinner and clears the rows just before the new ones are parsed, so old rows
                // stay visible until the reply comes.
                if("load".equals(loadType)){
                    mListView.onLoadComplete();
                }else if("refresh".equals(loadType)){
                    mListView.onRefreshComplete();
                    list.clear();
                }
                parseData(response);
                // Message 0 makes the handler schedule the delayed redraw.
                handler.sendEmptyMessage(0);
            }
        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.i("whw", "getExamPaperList getMessage =" + error.getMessage());
                // A failed load takes back its step of 20, so the next load asks for the same rows.
                if("load".equals(loadType)){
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
            // A missing DataList or field throws and stops the loop; rows parsed before it stay in
            // the list, and the adapter is still told to redraw.
            JSONArray array = response.getJSONArray("DataList");
            int num = array.length();
            for (int i = 0; i < num; i++) {
                Exam e = new Exam();
                JSONObject obj = array.getJSONObject(i);
                e.setId(obj.getInt("Id"));
                e.setPaperId(obj.getInt("PaperId"));
                e.setStartDate(obj.getString("StartDate"));
                e.setEndDate(obj.getString("EndDate"));
                e.setPaperName(obj.getString("PaperName"));
                e.setName(obj.getString("Name"));
                e.setIsShow(obj.getInt("IsShow"));
                if(isSearchAnswer){
                    // Score arrives as a string and is parsed, while TotalTime and IsOver are read
                    // as numbers; all three are read only in answer mode.
                    e.setScore(Integer.parseInt(obj.getString("Score")));
                    e.setSeconds(obj.getInt("TotalTime"));
                    e.setIsOver(obj.getInt("IsOver"));
                }
                list.add(e);
            }
            // Tells the list how many rows this reply held.
            mListView.setResultSize(num);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }

    private class ExamAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Exam; the click handler and getView read the
            // list directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view != null) {
                viewHolder = (ViewHolder) view.getTag();
            } else {
                viewHolder = new ViewHolder();
                // Inflated without a parent, so a new row has no layout params until the list adds
                // it.
                view = mInflater.inflate(R.layout.lv_item_exam, null);
                viewHolder.examStatus = (ImageView) view
                        .findViewById(R.id.iv_exam_status);
                viewHolder.name = (TextView) view
                        .findViewById(R.id.tv_exam_name);
                viewHolder.start = (TextView) view
                        .findViewById(R.id.tv_exam_start);
                viewHolder.end = (TextView) view.findViewById(R.id.tv_exam_end);
                view.setTag(viewHolder);
            }
            if(view.getLayoutParams() != null){
                // Only rows that already carry layout params are resized, to a seventh of the
                // screen height; for example, on a 1400 px screen a row is 200 px tall.
                view.getLayoutParams().height = ((MyApplication) getActivity().getApplicationContext()).getScreenHeight()/7;
            }
            final Exam exam = list.get(position);
            if (exam.getIsShow() == 0) {
                viewHolder.examStatus
                        .setBackgroundResource(R.drawable.exam_unselected);
            } else {
                viewHolder.examStatus
                        .setBackgroundResource(R.drawable.exam_selected);
            }
            viewHolder.name.setText(exam.getName());
            // The start and end strings are format patterns that take the date text from the
            // server.
            viewHolder.start.setText(String.format(
                    getString(R.string.exam_start_date), exam.getStartDate()));
            viewHolder.end.setText(String.format(
                    getString(R.string.exam_end_date), exam.getEndDate()));
            return view;
        }

        private class ViewHolder {
            ImageView examStatus;
            TextView name;
            TextView start;
            TextView end;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels requests made for this fragment, the object passed to request in loadMoreData.
        NetService.getInstance().cancleRequest(this);
    }

    @Override
    public void onLoad() {
        // Caps how far the offset can run ahead of the rows held. For example, with 20 rows and
        // pageIndex 0 the gap is -20, so the offset becomes 20 and a load starts. If onLoad fires
        // again before the reply, the gap is 0 and the offset goes to 40; a third call sees a gap
        // of 20 and sends nothing.
        if (pageIndex - list.size() < 20) {
          pageIndex = pageIndex+20;
          loadMoreData("load");
        }
    }

    @Override
    public void onRefresh() {
        // A pull to refresh starts again from row 0, and the reply replaces the list.
        pageIndex = 0;
        loadMoreData("refresh");
    }
}
