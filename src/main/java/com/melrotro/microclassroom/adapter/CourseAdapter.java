/*
 * Supplies course rows to a list view, each showing a course's icon, name, teacher name, click
 * count and resource total from the shared Course list. getView reuses recycled rows through a
 * ViewHolder kept in the view's tag, so findViewById runs only when a row is first inflated. Row
 * and icon sizes are scaled from the screen height held by MyApplication. The icon is fetched over
 * the network through the Volley ImageLoader passed in. New pages of courses are appended with
 * add, which changes the same list object the caller handed to the constructor.
 */
package com.melrotro.microclassroom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.melrotro.microclassroom.activity.MyApplication;
import com.melrotro.microclassroom.activity.R;
import com.melrotro.microclassroom.bean.Course;
import com.melrotro.microclassroom.util.ConstantUtil;

import java.util.List;

public class CourseAdapter extends BaseAdapter{
	private List<Course> list;
	
	private Context context;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	
	public CourseAdapter(List<Course> courses,LayoutInflater mInflater,ImageLoader mImageLoader,Context context) {
		this.list = courses;
		this.mInflater = mInflater;
		this.mImageLoader = mImageLoader;
		this.context = context;
	}

	/**
	 * Appends to the shared list without notifying observers, so call notifyDataSetChanged
	 * afterwards for getCount and the list view to pick up the new rows.
	 */
	public void add(List<Course> courses){
		this.list.addAll(courses);
	}
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
    	NetworkImageView netImageView;
    	TextView name;
    	TextView teachName;
    	TextView clickCount;
    	TextView resTotal;
    } 

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (CourseAdapter.ViewHolder) convertView.getTag();
        } else {
        	 holder = new CourseAdapter.ViewHolder();
             convertView = mInflater.inflate(R.layout.lv_item_index, parent, false);
             holder.netImageView = (NetworkImageView) convertView.findViewById(R.id.course_icon);
             holder.name = (TextView) convertView.findViewById(R.id.course_name);
             holder.teachName = (TextView) convertView.findViewById(R.id.teach_name);
             holder.clickCount = (TextView) convertView.findViewById(R.id.click_count);
             holder.resTotal = (TextView) convertView.findViewById(R.id.res_total);
             convertView.setTag(holder);
        }
        MyApplication application = (MyApplication) context.getApplicationContext();
	    // All sizes come from the screen height: on a 1920-pixel-high screen the row is 256 px
	    // tall and the icon is 240 px tall and 342 px wide.
	    if(convertView.getLayoutParams()!=null){
		    convertView.getLayoutParams().height = (int)(((MyApplication) context.getApplicationContext()).getScreenHeight()/7.5);
		    
		    holder.netImageView.getLayoutParams().height = ((MyApplication) context.getApplicationContext()).getScreenHeight()/8;
		    holder.netImageView.getLayoutParams().width = (int)(((MyApplication) context.getApplicationContext()).getScreenHeight()/5.6);
		}

        Course course = list.get(position);
        // The icon URL is the image base URL followed by the course's icon name; the default icon
        // shows while loading and also replaces the image if loading fails.
        String iconUrl = ConstantUtil.IMAGE_BASE_URL + course.getIconName();
        holder.netImageView.setDefaultImageResId(R.drawable.course_default_icon);
        holder.netImageView.setErrorImageResId(R.drawable.course_default_icon);
        holder.netImageView.setImageUrl(iconUrl, mImageLoader);
        holder.name.setText(course.getName());
        holder.teachName.setText(course.getTeachName());
        holder.clickCount.setText(course.getClickCount());
        holder.resTotal.setText(course.getResTotal());
        return convertView;
    }
}
