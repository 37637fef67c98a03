/*
 * Loads a survey's questions from the server and shows one question per ViewPager page: radio
 * buttons for single-choice questions and check boxes for multiple-choice ones. It then posts the
 * chosen option ids back. The survey comes from the fragment arguments. initData attaches the
 * adapter and calls loadMoreData, whose response goes through parseData into list and then
 * refreshes the adapter. Answers are stored in each Subject's selected-option list, which is
 * shared by the page listeners and handIn. The host activity must implement
 * OnSubjectSelectedListener. It receives the page index and count, and is told when "next" may be
 * enabled; it drives paging through updateViewPager and submission through handIn.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.melrotro.microclassroom.bean.DataPacket;
import com.melrotro.microclassroom.bean.Subject;
import com.melrotro.microclassroom.bean.Survey;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.customview.MyViewPager;
import com.melrotro.microclassroom.service.NetService;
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
 * 当前类注释:问卷调查界面
 */
public class SurveyFragment extends Fragment implements CompoundButton.OnCheckedChangeListener{

	//试卷题目列表
	private List<Subject> list = new ArrayList<Subject>();
	//试卷详情
	private Survey survey;
	private Bundle bundle;

	//单项选择和多项选择选项框的背景
	private static final int[] options = new int[]{R.drawable.option_a_bg,R.drawable.option_b_bg,
	R.drawable.option_c_bg,R.drawable.option_d_bg,R.drawable.option_e_bg,
	R.drawable.option_f_bg,R.drawable.option_g_bg};
	//当前题目索引
	private int currentPosition = 0;

	/**
	 * Set from the host activity in onAttach; used by page changes, parseData, the adapter and the
	 * answer listeners.
	 */
	private OnSubjectSelectedListener listener;
	/**
	 * Kept as a field so the hand-in response and error callbacks can dismiss the dialog that
	 * handIn showed.
	 */
	private LoadingDialog loadingDialog;

	//ViewPager适配器
	private ExamPagerAdapter mAdapter;
	/**
	 * Captured in onCreateView before initData runs, because initData passes it to the adapter.
	 */
	private LayoutInflater mInflater;
	private MyViewPager mVpSurvey;
	private String[] optionsName;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// OnSubjectSelectedListener.
		listener = (OnSubjectSelectedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.i("whw","ExamFragment onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		LogUtil.i("whw","ExamFragment onDestroy");
		super.onDestroy();
		// Each request in this class is passed this fragment as its first argument, and the same
		// object is given here when the fragment is destroyed.
		NetService.getInstance().cancleRequest(this);
	}

	/**
	 * Cached for the fragment's lifetime, so the view, adapter and loaded questions are built only
	 * on the first onCreateView call.
	 */
	private View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_vp_custom,container, false);
			mInflater = inflater;
			initView(rootView);
			initData();
		}

		// On later calls the cached view may still be attached to its old container; it is
		// detached first because a view can have only one parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		LogUtil.i("whw","ExamFragment onCreateView");
		return rootView;
	}

	@Override
	public void onDestroyView() {
		LogUtil.i("whw", "ExamFragment onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		LogUtil.i("whw", "ExamFragment onDetach");
		super.onDetach();
	}

	private void initView(View view) {
		mVpSurvey = (MyViewPager) view.findViewById(R.id.my_vp);
	}

	public void initData() {
		optionsName = getResources().getStringArray(R.array.options);
		bundle = getArguments();
		// Requires a Survey parcel under "survey" in the arguments, which SurveyingActivity
		// supplies.
		survey = bundle.getParcelable("survey");
		mAdapter = new ExamPagerAdapter(mInflater);
		mVpSurvey.setAdapter(mAdapter);
		mVpSurvey.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Kept in step with the shown page, so updateViewPager advances from wherever the
				// pager currently is.
				currentPosition = position;
				LogUtil.i("whw", "onPageSelected position=" + position);
				listener.onSubjectSelected(position, list.size());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
		mVpSurvey.setEnabled(false);
		loadMoreData();
	}

	private Map<Integer,List<Integer>> map = new HashMap<Integer, List<Integer>>();

	public Map<Integer, List<Integer>> getMap(){
		return map;
	}

	/**
	 * Builds one SubjectAnswer per question in list order, then posts them as JSON. If any
	 * question has no selection, a toast is shown and the method returns before anything is sent.
	 * For example, with three questions and the second unanswered, no request is made.
	 */
	public void handIn(){
		DataPacket data = new DataPacket();
		data.setPaperId(survey.getId());
		// The current user's id string is parsed to an int; a non-numeric id throws
		// NumberFormatException.
		data.setUserId(Integer.parseInt(((MyApplication)getActivity().getApplication()).getCurrentUser().getUserId()));
		for (Subject subject : list) {
			if(subject.getSelectedOptionId() == null || subject.getSelectedOptionId().size()<=0){
				ToastUtil.show(getActivity(),R.string.answer_all_toast);
				return;
			}
			DataPacket.SubjectAnswer subAnswer = new DataPacket.SubjectAnswer();
			subAnswer.setId(subject.getId());
			subAnswer.setList(subject.getSelectedOptionId());
			data.add(subAnswer);
		}

		Gson gson = new Gson();
		// The whole packet, with survey id, user id and answers, travels as one JSON string in the
		// SubjectAnswer parameter of the insertSurveyAnswer call.
		String strs = gson.toJson(data);
		LogUtil.i("whw", "strs=" + strs);
		loadingDialog  = new LoadingDialog(getActivity(),"");
		loadingDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "insertSurveyAnswer");
		params.put("SubjectAnswer", strs);
		NetService.getInstance().request(this, "ServiceHandler/SurveyHandler.ashx", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				loadingDialog.dismiss();
				try {
					// A Status of 1 opens the success screen; any other value only shows the
					// failure toast. In both cases the host activity is then finished.
					if (response.getInt("Status") == 1) {
						startActivity(new Intent(getActivity(), SurveySuccessActivity.class));
						ToastUtil.show(getActivity(),R.string.commit_exam_success);
					}else{
						ToastUtil.show(getActivity(),R.string.commit_exam_fail);
					}
					getActivity().finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.i("whw","NormalPostRequest1 getMessage =" + error.getMessage());
				// On a network error only the dialog is dismissed; the activity stays open, so
				// hand-in can be tried again.
				loadingDialog.dismiss();
			}
		});
	}



	/**
	 * 点击下一题跟新ViewPager
	 */
	public void updateViewPager(int id){
		switch (id) {
		case R.id.iv_survey_next_subject: //下一题
				// Moves only if another page follows. With 5 questions on page index 4, 4 + 1 < 5
				// is false, so nothing happens.
				if(currentPosition + 1 < list.size()){
					// Pre-increment updates currentPosition before the page switch; onPageSelected
					// then stores the same value.
					mVpSurvey.setCurrentItem(++currentPosition);
				}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置ViewPager的position的条目显示
	 */
	public void setSelectedViewPager(int position) {
		mVpSurvey.setCurrentItem(position);
	}

	/**
	 * This request is tagged with the fragment, so onDestroy cancels it. The dialog is dismissed on
	 * both success and error.
	 */
	private void loadMoreData(){
		final LoadingDialog lDialog  = new LoadingDialog(getActivity(),getString(R.string.loading_data));
		lDialog.show();

		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getSurveyById");
		params.put("surveyId", String.valueOf(survey.getId()));
		NetService.getInstance().request(this, "ServiceHandler/SurveyHandler.ashx", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LogUtil.i("whw","survey response=" + response.toString());
				// Parsing runs before the dialog is dismissed, so the first page is ready when the
				// loading dialog disappears.
				parseData(response);
				lDialog.dismiss();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.i("whw"," getMessage =" + error.getMessage());
				lDialog.dismiss();
			}
		});
	}

	private void parseData(JSONObject response){
		try {
			// Each DataList entry becomes a Subject, with option titles and ids kept in parallel
			// arrays at the same index. If a JSONException occurs partway through, subjects
			// already added stay in list and the code after the catch still runs.
			JSONArray subArray = response.getJSONArray("DataList");
			int length = subArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject subObj = subArray.getJSONObject(i);
				Subject sub = new Subject();
				sub.setId(subObj.getInt("Id"));
				sub.setQuestion(subObj.getString("Title"));
				sub.setType(subObj.getString("SubjectType"));
				JSONArray optionArray = subObj.getJSONArray("OptList");
				int optionLength = optionArray.length();
				String[] strs = new String[optionLength];
				int[] ids = new int[optionLength];
				for(int j=0;j<optionLength;j++){
					JSONObject optObj = optionArray.getJSONObject(j);
					strs[j] = optObj.getString("Title");
					ids[j] = optObj.getInt("Id");
				}
				sub.setOptions(strs);
				sub.setOptionIds(ids);
				list.add(sub);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}

		int size =  list.size();
		// The host is told about question 1 only when at least one question was parsed; with none,
		// the index display stays unchanged.
		if(size >0){
			listener.onSubjectSelected(0,size);
		}
		// Needed so the adapter's getCount picks up the new list size and creates pages.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only radio buttons register this listener, and their tag is "questionIndex/optionId".
		// For example, "2/17" means question index 2 and option id 17.
		String[] strs = ((String) buttonView.getTag()).split("/");
		int subjectIndex = Integer.parseInt(strs[0]);
		int optionId = Integer.parseInt(strs[1]);
		// Only the newly checked button is handled. Its single-element list is replaced, so
		// picking option 7 after option 5 turns [5] into [7].
		if(isChecked){
			Subject subject = list.get(subjectIndex);
			List<Integer> tmpList = subject.getSelectedOptionId();
			if(tmpList!= null){
				tmpList.clear();
			}else{
				tmpList = new ArrayList<Integer>();
				subject.setSelectedOptionId(tmpList);
			}
			tmpList.add(optionId);
			listener.enableButton(true);
		}
	}

	private class ExamPagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;

		public ExamPagerAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Every newly built page first disables "next"; an answer the user then makes
			// re-enables it.
			listener.enableButton(false);
			final Subject subject = list.get(position);
			final ScrollView view = (ScrollView) inflater.inflate(R.layout.survey_question, null);
			final LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_question_container);
			TextView tvType = (TextView) view.findViewById(R.id.tv_question_type);
			TextView tvQuestion = (TextView) view.findViewById(R.id.tv_question);
			int length = subject.getOptions().length;

				// The server's type string is compared with the one_option and more_options
				// resource texts. A type matching neither produces a page with a question but no
				// options.
				if(subject.getType().equals(getString(R.string.one_option))){//是单选
					tvType.setText(getString(R.string.one_option));
					RadioGroup rg = new RadioGroup(getActivity());
					for(int i=0;i<length;i++) {
						RadioButton rb = new RadioButton(getActivity());
						// The page position is encoded with the option id so onCheckedChanged can
						// find the Subject in list.
						rb.setTag(position +"/"+subject.getOptionIds()[i]);
						rb.setOnCheckedChangeListener(SurveyFragment.this);
						rb.setText(subject.getOptions()[i]);
						rb.setTextColor(getResources().getColor(R.color.shallow_balck));
						rb.setTextSize(TypedValue.COMPLEX_UNIT_PX ,getResources().getDimensionPixelSize(R.dimen.theme_text_size));
						// Option position i picks the i-th background from options, which holds
						// seven drawables.
						rb.setButtonDrawable(options[i]);
						List<Integer> tmpList = subject.getSelectedOptionId();
						RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						params.bottomMargin = 20;
						params.leftMargin = getResources().getDimensionPixelSize(R.dimen.theme_margin_top_2);
						rg.addView(rb,params);
						if(tmpList != null && tmpList.size()>0){
							LogUtil.i("whw","adapter subjectId=" + subject.getId() +  "   tmpList size=" + tmpList.size());
							for(Integer optionId:tmpList){
								if(optionId == subject.getOptionIds()[i]){
									// check runs after addView because RadioGroup assigns a
									// generated id to a child added without one; before that,
									// rb.getId() has no usable id.
									rg.check(rb.getId());
									break;
								}
							}
						}
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					ll.addView(rg,params);
				}else if(subject.getType().equals(getString(R.string.more_options))){//是多选
					tvType.setText(getString(R.string.more_options));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					for(int i=0;i<length;i++) {
						CheckBox cb = new CheckBox(getActivity());
						// Check boxes have no group; each one holds its own checked state and
						// records its id in the shared list.
						cb.setButtonDrawable(options[i]);
						cb.setTag(subject.getOptionIds()[i]);
						List<Integer> tmpList = subject.getSelectedOptionId();
						if(tmpList != null && tmpList.size()>0){
							for(Integer optionId:tmpList){
								if(optionId == subject.getOptionIds()[i]){
									// setChecked is called before the listener is attached, so
									// restoring a saved answer does not add its id to the list a
									// second time.
									cb.setChecked(true);
									break;
								}
							}
						}
						cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// Unlike the radio tag, the check-box tag is the bare Integer
								// option id.
								int optionId = (Integer)buttonView.getTag();
								List<Integer> tmpList = subject.getSelectedOptionId();
								if(isChecked){
									if(tmpList==null){
										tmpList = new ArrayList<Integer>();
										subject.setSelectedOptionId(tmpList);
									}
									tmpList.add(optionId);
								}else{
									if(tmpList != null){
										// indexOf boxes optionId and searches by value;
										// remove(int) then removes by position. Calling
										// remove(optionId) with the int directly would treat the
										// id as an index.
										int index = tmpList.indexOf(optionId);
										if(index >= 0){
											tmpList.remove(index);
										}
									}
								}
								// "Next" stays enabled only while at least one box on this
								// question is checked; unchecking the last one disables it.
								if(tmpList != null && tmpList.size() >0){
									listener.enableButton(true);
								}else{
									listener.enableButton(false);
								}
							}
						});
						cb.setText(subject.getOptions()[i]);
						cb.setTextColor(getResources().getColor(R.color.shallow_balck));
						cb.setTextSize(TypedValue.COMPLEX_UNIT_PX ,getResources().getDimensionPixelSize(R.dimen.theme_text_size));
						// One LayoutParams object is shared by every check box, with the same
						// margins set on each pass.
						params.bottomMargin = 20;
						params.leftMargin = getResources().getDimensionPixelSize(R.dimen.theme_margin_top_2);
						ll.addView(cb,params);
					}
				}
			

			// Numbering is one-based: page 0 shows "1." before the question text.
			tvQuestion.setText(new StringBuilder().append(position+1).append(".").append(subject.getQuestion()).toString());
			container.addView(view);
			return view;
		}
	}

	/**
	 * Implemented by the host activity. onSubjectSelected receives a zero-based page index and the
	 * question count, and enableButton says whether "next" may be pressed.
	 */
	public interface OnSubjectSelectedListener{
		public void onSubjectSelected(int position,int count);
		public void enableButton(boolean isSelectNext);//判断是否可以选择下一题，如果没有选择，就不能点击下一题
	}

}
