/*
 * Shows a list of course categories, with three fixed entries (all, new, hot) followed by
 * categories loaded from the server, and opens a course screen for the tapped entry. onCreateView
 * builds the view only once and keeps it. On that first build it wires the list, creates the
 * adapter and sends one request. The adapter's constructor fills the shared list field. parseData
 * then inserts the server categories after the fixed entries and puts the overall count on the
 * first entry. onDestroy cancels requests tagged with this fragment.
 */
package com.melrotro.microclassroom.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrotro.microclassroom.bean.Category;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllCategoryFragment extends Fragment {
	private LayoutInflater mInflater;
	private ListView mLvAllCategory;
	private View rootView;
	private CategoryAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept across view recreation, so inflating, wiring and the network
		// request happen only the first time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_all_category,
					container, false);
			mInflater = inflater;
			initView(rootView);
			initData();
		}
		// A reused root view may still be attached to its old container, and a view can have only
		// one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	private void initView(View view) {

		mLvAllCategory = (ListView) view.findViewById(R.id.lv_all_category);
		mLvAllCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent(getActivity(), OneCourseActivity.class);
				// Indexes the fragment's list field, the same list the adapter draws, because
				// getItem returns only the position; the cast works only if Category implements
				// Parcelable.
				intent.putExtra("category", (Parcelable) list.get(position));
				startActivity(intent);
			}
		});
	}

	private void initData() {
		mAdapter = new CategoryAdapter();
		mLvAllCategory.setAdapter(mAdapter);
		// The dialog is dismissed in both the success and error callbacks, so it never outlives
		// the request.
		final LoadingDialog lDialog=new LoadingDialog(getActivity(), getString(R.string.loading_data));
		lDialog.show();
		// 从服务器获取所有类型和数目
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getcategoryall");

		NetService.getInstance().request(
				this,
				"ServiceHandler/CategoryHandler.ashx",
				params,
				new com.android.volley.Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						lDialog.dismiss();
						parseData(response);
						LogUtil.i("whw", "getcategoryall response="
								+ response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw",
								"onErrorResponse=" + error.getMessage());
						lDialog.dismiss();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void parseData(JSONObject response) {
		LogUtil.i("whw", "response=" + response.toString());
		List<Category> list = new ArrayList<Category>();
		try {
			// Any missing key (DataList, Id, Name, Total, Count) throws JSONException before add
			// runs, so nothing is appended and only the three fixed entries stay visible.
			JSONArray array = response.getJSONArray("DataList");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				Category category = new Category();
				JSONObject obj = array.getJSONObject(i);
				category.setId(obj.getString("Id"));
				category.setName(obj.getString("Name"));
				category.setTotal(obj.getString("Total"));
				list.add(category);
			}
			mAdapter.add(list, response.getString("Count"));
			mAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This initializer runs when the fragment is constructed, before initData creates the adapter,
	 * so the constructor below always finds a non-null list.
	 */
	private List<Category> list = new ArrayList<Category>();

	private class CategoryAdapter extends BaseAdapter {
		private class ViewHolder {
			TextView tvTypeName;
			ImageView ivTag;
		}

		/**
		 * Seeds indices 0, 1 and 2 with ids all, new and hot; add and getView rely on these fixed
		 * positions.
		 */
		public CategoryAdapter() {
			String[] titles = new String[] { getString(R.string.all_courses),
					getString(R.string.new_courses),
					getString(R.string.hot_course) };
			String[] ids = new String[] { "all", "new", "hot" };
			for (int i = 0; i < titles.length; i++) {
				Category category = new Category();
				category.setId(ids[i]);
				category.setName(titles[i]);
				list.add(category);
			}

		}

		/**
		 * The parameter shadows the field, hence the qualified name; inserting at index 3 places
		 * server categories right after the three fixed entries and needs those three to exist.
		 */
		public void add(List<Category> list, String count) {
			AllCategoryFragment.this.list.get(0).setTotal(count);
			AllCategoryFragment.this.list.addAll(3, list);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row already carries its ViewHolder, set as its tag when the row was first
			// inflated.
			if (convertView != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.lv_item_all_category,
						null);
				viewHolder.tvTypeName = (TextView) convertView
						.findViewById(R.id.tv_type_name);
				viewHolder.ivTag = (ImageView) convertView
						.findViewById(R.id.iv_hot_new_tag);
				convertView.setTag(viewHolder);
			}

			// Positions 1 and 2 (new, hot) show a tag icon and no count; every other row appends
			// its total through the bracket format string, with row 0 showing the response's
			// Count.
			if (position == 1) {
				viewHolder.tvTypeName.setText(list.get(position).getName());
				viewHolder.ivTag.setVisibility(View.VISIBLE);
				viewHolder.ivTag.setBackgroundResource(R.drawable.new_icon);

			} else if (position == 2) {
				viewHolder.tvTypeName.setText(list.get(position).getName());
				viewHolder.ivTag.setVisibility(View.VISIBLE);
				viewHolder.ivTag.setBackgroundResource(R.drawable.hot_icon);
			} else {
				String bracket = String.format(
						getString(R.string.bracket),
						list.get(position).getTotal());
				viewHolder.tvTypeName.setText(list.get(position).getName()
						+ bracket);
				// Hiding the tag resets recycled rows that earlier showed the new or hot icon.
				viewHolder.ivTag.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Requests were tagged with this fragment, so cancelling by the same tag stops callbacks
		// from reaching a destroyed fragment.
		NetService.getInstance().cancleRequest(this);
	}
}
