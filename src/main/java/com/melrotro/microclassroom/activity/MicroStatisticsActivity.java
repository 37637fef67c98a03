/*
 * Shows a fixed menu of statistics screens. Each row takes its icon from icons and its label from
 * the statistics_list string array at the same position, and tapping a row starts the activity
 * matched to that position. The adapter reads user in getCount, so initView, which fetches the
 * user, must run before initData attaches the adapter. When the identity equals 老师 the last row is
 * left out. A runnable posted 10 ms after setup calls notifyDataSetChanged once more.
 */
package com.melrotro.microclassroom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.bean.User;

/**
 * @func 统计界面
 */
public class MicroStatisticsActivity extends BaseActivity {
    private ImageView mIvBack;
    private TextView mTvTitle;
    private LayoutInflater mInflater;
    private StatisticsAdapter mAdapter;
    /**
     * The order here must match the statistics_list array and the positions handled in the item
     * click switch: 0 to 4.
     */
    private final int[] icons = new int[]{ //
            R.drawable.icon_statistics_hot, //
            R.drawable.icon_statistics_attention, //
            R.drawable.icon_statistics_score, //
            R.drawable.icon_statistics_missing, //
            R.drawable.icon_statistics_exam//
    };
    private ListView mListView;

    private String[] names;
    private Handler handler;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_micro_statistics);

        // The runnable reads mAdapter, which initData sets before the post fires 10 ms later.
        handler = new Handler();

        //postDelayed方法可以延时处理一些事情
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        };

        initView();
        initData();


        handler.postDelayed(r, 10);
    }

    @Override
    public void initView() {
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mListView = (ListView) findViewById(R.id.lv_exam_type);
        // The user is fetched here because the adapter's getCount depends on its identity.
        user = application.getCurrentUser();

        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                    case 1:
                        Intent intent = new Intent(MicroStatisticsActivity.this, CourseStatisticsActivity.class);
                        // Positions 0 and 1 open the same activity, told apart only by the
                        // statistcs extra: 1 for the first row and 2 for the second.
                        intent.putExtra("statistcs", position == 0 ? 1 : 2);
                        startActivity(intent);
                        break;
                    case 2:
                        startActivity(new Intent(MicroStatisticsActivity.this, ExamListStatisticsActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(MicroStatisticsActivity.this, MissingListStatisticsActivity.class));
                        break;
                    case 4:
                        // Position 4 is never shown to the 老师 identity, because getCount then
                        // returns 4 and drops the last row.
                        startActivity(new Intent(MicroStatisticsActivity.this, PersonalExamStatisticsActivity.class));
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void initData() {
        names = getResources().getStringArray(R.array.statistics_list);
        mAdapter = new StatisticsAdapter();
        mListView.setAdapter(mAdapter);
        mTvTitle.setText(R.string.micro_statistics);
    }

    private class StatisticsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Five icons give 5 rows, or 4 for the 老师 identity. The names array must hold at least
            // as many entries as rows shown, since getView indexes it by position.
            return "老师".equals(user.getIdentity()) ? icons.length - 1 : icons.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.lv_item_statistics, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_statistics_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.tv_statistics_name);
                convertView.setTag(viewHolder);
            }
            // Rows get a tenth of the screen height, for example 128 on a 1280-pixel screen. This
            // happens only once the list has set layout params on the view.
            if (null != convertView.getLayoutParams()) {
                MyApplication application = (MyApplication) getApplicationContext();
                int screenHeight = application.getScreenHeight();
                convertView.getLayoutParams().height = screenHeight / 10;
            }

            viewHolder.icon.setBackgroundResource(icons[position]);
            viewHolder.name.setText(names[position]);
            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView name;
        }
    }
}
