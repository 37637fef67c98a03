/*
 * Loads one paper and its subjects from the server and shows one subject per ViewPager page. Each
 * page is built from that subject's own state, and checking an option writes the option id into
 * the subject's selected list, which is then used for scoring and for hand-in. On the first view
 * creation, initData reads the fragment arguments and starts loadMoreData; parseData fills paper
 * and list, then either fetches the student's stored answers (answer-viewing mode) or refreshes
 * the pages and enables the host's bottom bar. The host activity must be an ExaminingActivity that
 * implements both OnChangeListener and OnSubjectSelected, because the code casts it to each of
 * these. handIn depends on paper having been loaded.
 */
package com.melrotro.microclassroom.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.melrotro.microclassroom.bean.DataPacket;
import com.melrotro.microclassroom.bean.DataPacket.SubjectAnswer;
import com.melrotro.microclassroom.bean.Paper;
import com.melrotro.microclassroom.bean.Subject;
import com.melrotro.microclassroom.bean.User;
import com.melrotro.microclassroom.customview.LoadingDialog;
import com.melrotro.microclassroom.service.NetService;
import com.melrotro.microclassroom.util.LogUtil;
import com.melrotro.microclassroom.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamFragment extends Fragment implements OnCheckedChangeListener, OnClickListener {
	/**
	 * Check-button drawables indexed by option position. Single-choice and judge pages index this
	 * with no bound check, so those subjects need at most seven options; multi-choice pages give
	 * no drawable to options past the seventh.
	 */
	private static final int [] options = {R.drawable.option_a_bg, R.drawable.option_b_bg, R.drawable.option_c_bg,
		R.drawable.option_d_bg, R.drawable.option_e_bg, R.drawable.option_f_bg, R.drawable.option_g_bg};
	/**
	 * Subjects in page order. A subject's index is its page position, and that index is encoded
	 * into radio button tags.
	 */
	private List<Subject> list = new ArrayList<Subject>();
	/**
	 * Kept in sync by the page-change listener and by updateViewPager, so the previous and next
	 * buttons step from the page actually shown.
	 */
	private int currentPosition = 0;
	private Bundle bundle;
	private ExamPagerAdapter mAdapter;
	private ViewPager mVpExam;
	/**
	 * Key and value sent to load the paper. When the key is "examId", handIn also sends the value
	 * as the exam id, and onClick passes it on for exam papers.
	 */
	private String paramName;
	private int paramValue;
	private LayoutInflater mInflater;
	private LoadingDialog loadingDialog;
	/**
	 * Answer-viewing mode. Options become non-clickable, and each page also shows the answer
	 * detail panel.
	 */
	private boolean isSearchAnswer;
	/**
	 * Option letter names indexed by option position. They are joined to show the correct answer.
	 */
	private String[] optionsName;
	private Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
	private Paper paper;
	private User user;
	/**
	 * Cached so that onCreateView inflates and loads only once per fragment instance.
	 */
	private View rootView;
	
	/**
	 * 宿主Activity实现的页面变化回调
	 */
	private OnChangeListener onChangeListener;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host does not implement OnChangeListener.
		onChangeListener=(OnChangeListener) activity;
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
		// Cancels the requests that this class issued with itself as the first argument to
		// request, namely the paper, answer and hand-in requests.
		NetService.getInstance().cancleRequest(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Later calls reuse the cached view. It must first be detached from its old parent,
		// because a View with a parent cannot be added again.
		if (rootView  == null) {
			rootView = inflater.inflate(R.layout.fragment_vp_common, container, false);
			mInflater = inflater;
			initView(rootView);
			initData();
		}
		ViewGroup parent = (ViewGroup)rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		LogUtil.i("whw","ExamFragment onDestroyView");
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		LogUtil.i("whw","ExamFragment onDetach");
		super.onDetach();
	}
	
	private void initView(View view){
		mVpExam = (ViewPager) view.findViewById(R.id.vp);
	}
	
	public void initData(){
		// Casts the host to ExaminingActivity to reach its application field, so the fragment only
		// works inside that activity.
		ExaminingActivity activity = (ExaminingActivity)getActivity();
		user = activity.application.getCurrentUser();
		optionsName = getResources().getStringArray(R.array.options);
		//获取bundle参数
		bundle = getArguments();
		isSearchAnswer=bundle.getBoolean("isSearchAnswer", false);
		paramName=bundle.getString("name");
		paramValue=bundle.getInt("value");
		mAdapter=new ExamPagerAdapter(mInflater);
		mVpExam.setAdapter(mAdapter);
		// Swipes update currentPosition and report the position and total to the host.
		mVpExam.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				currentPosition=position;
				((OnSubjectSelected)getActivity()).onSubjectSelected(position,list.size());
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		loadMoreData();
	}
	
	/**
	 * 返回回答了的答案的下标，如[true,false,false true,false]，其中值为true,表示已回答
	 * @return
	 */
	public boolean[] getAnswerArray(){
		int size=list.size();
		boolean [] isAnswers=new boolean[list.size()];
		for(int i=0;i<size;i++){
			Subject subject=list.get(i);
			//已回答则将对应下标的值设置为true
			if(subject.getSelectedOptionId()!=null&&subject.getSelectedOptionId().size()>0)
				isAnswers[i]=true;
		}
		return isAnswers;
	}
	
	/**
	 * Each entry is true when the subject's selected ids exactly match its correct ids (see
	 * compare), and false when they differ or nothing was selected. Calling this sorts each
	 * subject's selected list in place.
	 */
	public boolean[] getError(){
		boolean [] isErrorAnswers=new boolean[list.size()];
		for(Subject subject:list){
			List<Integer> correctOptionIdList = new ArrayList<Integer>();
			for(int i=0;i<subject.getCorrectOptions().length;i++){
				if(subject.getCorrectOptions()[i]==1){
					correctOptionIdList.add(subject.getOptionIds()[i]);
				}
			}
			// indexOf returns the first equal subject's slot, so each entry lands at that
			// subject's page position.
			isErrorAnswers[list.indexOf(subject)]=compare(correctOptionIdList,subject.getSelectedOptionId());
		}
		return isErrorAnswers;
	}
	
	public Map<Integer, List<Integer>> getMap() {
		return map;
	}
	
	/** 获取未做的题数 */
	public int getNotDoNum() {
		// Counts answered subjects and subtracts that count from the total. For example, ten
		// subjects with seven answered gives 3.
		int num = 0;
		Iterator<Subject> it = list.iterator();
		while (it.hasNext()) {
			Subject s = it.next();
			if (s.getSelectedOptionId() != null && s.getSelectedOptionId().size() > 0) num++;
		}
		return list.size() - num;
	}
	
	/**
	 * 收卷-提交答案到服务器并计算成绩，并跳转到成绩页面
	 */
	public void handIn(int seconds, String title) {
		final DataPacket data = new DataPacket();
		data.setPaperId(paper.getId());
		// The current user id is a string parsed as an int here, so a non-numeric id throws
		// NumberFormatException.
		data.setUserId(Integer.parseInt(((MyApplication) getActivity().getApplicationContext()).getCurrentUser().getUserId()));
		if ("examId".equals(paramName)) data.setExamId(paramValue);
		int tempScore = 0;
		Iterator<Subject> it = list.iterator();
		while (it.hasNext()) {
			Subject s = it.next();
			// Unanswered subjects are left out of the packet and add nothing to the score.
			if (s.getSelectedOptionId() != null && s.getSelectedOptionId().size() > 0) {
				SubjectAnswer subAnswer = new SubjectAnswer();
				subAnswer.setId(s.getId());
				subAnswer.setList(s.getSelectedOptionId());
				data.add(subAnswer);
				tempScore += getScore(s);
			}
		}
		// Final copy of the score so the response listener can read it.
		final int score = tempScore;
		data.setScore(score);
		// The pass flag is 1 when the score reaches the paper's Regular value. With Regular 60, a
		// score of 58 gives 0 and a score of 60 gives 1.
		data.setIsOver(score < paper.getRegular() ? 0 : 1);
		data.setTotalTime(seconds);
		Gson gson = new Gson();
		final String strs = gson.toJson(data);
		LogUtil.i("whw","strs="+strs);
		loadingDialog = new LoadingDialog(getActivity(), "");
		loadingDialog.show();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "insertAnswer");
		params.put("SubjectAnswer", strs);
		NetService.getInstance().request(this, "ServiceHandler/PaperHandler.ashx", params,
				new Response.Listener<JSONObject>() {
					
					@Override
					public void onResponse(JSONObject response) {
						loadingDialog.dismiss();
						try {
							// Status 1 means the server accepted the answers. Practice papers open
							// the result screen with score, time and pass flag; exams open the
							// success screen.
							if (response.getInt("Status") == 1) {
								boolean isPractice = bundle.getBoolean("isPractice");
								if (isPractice) {
									Intent intent = new Intent(getActivity(), ExamResultActivity.class);
									intent.putExtra("title", title);
									intent.putExtra("score", score);
									intent.putExtra("seconds", seconds);
									intent.putExtra("bundle", bundle);
									intent.putExtra("isOver", data.getIsOver());
									intent.putExtra("paperId", paper.getId());
									startActivity(intent);
								} else {
									Intent intent = new Intent(getActivity(), HandInSuccessActivity.class);
									startActivity(intent);
								}
							} else {
								ToastUtil.show(getActivity(), R.string.commit_exam_fail);
							}
							// Runs on both success and failure. Only a JSONException while reading
							// the response leaves the activity open.
							getActivity().finish();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw","NormalPostRequest1 getMessage ="+error.getMessage());
						// On a network error only the dialog is closed; the activity stays open
						// and nothing is retried.
						loadingDialog.dismiss();
					}
				});
	}
	
	/** 获取单科目得分 */
	private int getScore(Subject s) {
		// All or nothing: the subject's full score is given only when the number selected equals
		// the number correct and every selected id is among the correct ids. With correct ids
		// {11,13}, selecting {13,11} scores full and selecting {11} scores 0. The selected list
		// must be non-null; handIn only calls this for answered subjects.
		int score = 0;
		List<Integer> correctOptionIdList = new ArrayList<Integer>();
		int[] answers = s.getCorrectOptions();
		int[] optionIds = s.getOptionIds();
		for (int i = 0; i < answers.length; i++) {
			if (answers[i] == 1) {
				correctOptionIdList.add(optionIds[i]);
			}
		}
		List<Integer> selectedOptionIdList=s.getSelectedOptionId(); 
		int selectedNum=selectedOptionIdList.size();
		//答案匹配
		if(correctOptionIdList.size()==selectedNum){
			for(int i=0;i<selectedNum;i++){
				if(!correctOptionIdList.contains(selectedOptionIdList.get(i))){
					return score;
				}
			}
			score=s.getScore();
		}
		return score;
	}
	
	/**
	 * 通过上一题/下一题按钮更新viewpager的当前页
	 * @param id 按钮的id,分为pre和next
	 */
	public void updateViewPager(int id){
		// Moves one page within the bounds 0 to list.size()-1. At either end the press does
		// nothing.
		switch (id) {
		case R.id.iv_pre_subject:
			if((currentPosition-1)>=0){
				currentPosition--;
				mVpExam.setCurrentItem(currentPosition);	
			}
			break;	
		case R.id.iv_next_subject:
			if((currentPosition+1)<list.size()){
				currentPosition++;
				mVpExam.setCurrentItem(currentPosition);
			}
			break;
		default:
			break;
		}
	}
	
	public void setSelectedViewPager(int position){
		mVpExam.setCurrentItem(position);
	}
	
	/**
	 * Pages are built from list, so getCount is 0 until parseData fills it and the adapter is
	 * notified.
	 */
	private class ExamPagerAdapter extends PagerAdapter{		
		private LayoutInflater inflater;
		
		public ExamPagerAdapter(LayoutInflater inflater){
			this.inflater=inflater;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}
		 
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Pages are rebuilt from the Subject every time they are instantiated. Selections
			// survive page recycling because they live in the Subject, not in the views.
			final Subject subject = list.get(position);
			View view = inflater.inflate(R.layout.question, null);
			final LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_question_container);
			
			//题型
			final TextView tvType = (TextView) view.findViewById(R.id.tv_question_type);
			
			//题目文字
			final TextView tvQuestion = (TextView) view.findViewById(R.id.tv_question);
			// In answer-viewing mode the detail panel is filled first. It also sets the type label
			// that the code below sets again.
			if (isSearchAnswer) setSearchAnswerDetail(view, subject);
			int length = subject.getOptions().length;
			
			//单选、判断
			if (subject.getType().equals(getString(R.string.one_option)) || subject.getType().equals(getString(R.string.judge))) {
				//题型名称
				String typeName;
				if (subject.getType().equals(getString(R.string.one_option))) {
					typeName = paper.getRadioName();
					tvType.setText(typeName);
				} else {
					typeName = paper.getJudgeName();
					tvType.setText(typeName);
				}
				
				//单选的选项容器
				RadioGroup rg = new RadioGroup(getActivity());

				for (int i = 0; i < length; i++) {
					RadioButton rb = new RadioButton(getActivity());
					//将每个题目的序号和选项id传过去
					rb.setTag(position+"/"+subject.getOptionIds()[i]);
					rb.setText(subject.getOptions()[i]);
					rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.theme_text_size));
					rb.setTextColor(getResources().getColor(R.color.shallow_balck));
					rb.setButtonDrawable(options[i]);
					List<Integer> tmpList = subject.getSelectedOptionId();
					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT);
					params.bottomMargin = 20;
					params.leftMargin = getResources().getDimensionPixelSize(R.dimen.theme_margin_top_2);
					// The button is added before rg.check because the RadioGroup gives children
					// without an id a generated id when they are added, and check needs that id.
					rg.addView(rb, params);
					// Restores the stored selection before the listener is attached at the end of
					// the loop, so restoring does not write the selection again.
					if (tmpList != null && tmpList.size() > 0) {
						Iterator<Integer> it = tmpList.iterator();
						while (it.hasNext()) {
							Integer selectedId = it.next();
							if (selectedId.intValue() == subject.getOptionIds()[i]) {
								rg.check(rb.getId());
								break;
							}
						}
					} 
					rb.setOnCheckedChangeListener(ExamFragment.this);
					// Read-only in answer-viewing mode.
					if (isSearchAnswer) rb.setClickable(false);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.addView(rg, params);
			//多选
			} else if (subject.getType().equals(getString(R.string.more_options))) {
				//题型
				String typeName = paper.getCheckName();
				tvType.setText(typeName);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.bottomMargin = 20;
				for (int i = 0; i < length; i++) {
					CheckBox cb = new CheckBox(getActivity());
					if (i < options.length) {
						cb.setButtonDrawable(options[i]);
					} 
					//将每个选项的id传过去
					cb.setTag(subject.getOptionIds()[i]);
					List<Integer> tmpList = subject.getSelectedOptionId();
					if (tmpList != null && tmpList.size() > 0) {
						Iterator<Integer> it = tmpList.iterator();
						while (it.hasNext()) {
							if (it.next().intValue() == subject.getOptionIds()[i]) {
								// Set before the listener is attached, so restoring the check does
								// not add the id a second time.
								cb.setChecked(true);
								if (isSearchAnswer) cb.setClickable(false);
								break;
							}
						}
					} 
					cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Adds the option id when checked, creating the list on first use.
							// When unchecked it removes the id by position, so an id that was
							// never added is ignored.
							int id = (Integer) buttonView.getTag();
							List<Integer> tmpList = subject.getSelectedOptionId();
							if (isChecked) {
								if (tmpList == null) {
									tmpList = new ArrayList<Integer>();
									subject.setSelectedOptionId(tmpList);
								}
								tmpList.add(id);
							} else {
								if (tmpList != null) {
									int index = tmpList.indexOf(id);
									if (index >= 0) tmpList.remove(index);
								}
							}
						}
					});
					if (isSearchAnswer) cb.setClickable(false);
					cb.setText(subject.getOptions()[i]);
					cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.theme_text_size));
					cb.setTextColor(getResources().getColor(R.color.shallow_balck));
					ll.addView(cb, params);
				}
			} else if (subject.equals(paper.getJudgeName())) {
				
			}
			
			//题号.题目
			tvQuestion.setText((position + 1) + "." + subject.getQuestion());
			
			// The same view is added to the container and returned as the page key checked by
			// isViewFromObject.
			container.addView(view);
			return view;
		}
		
	}
	
	/** 设置查看答案的标记和解析的显示内容 */
	private void setSearchAnswerDetail(View view, Subject subject) {
		// Fills the answer panel inside one page: per-option selection counts, the correct option
		// letters, a right or wrong mark, difficulty, analysis and the correct rate.
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_answer_detail);
		TextView tvCorrectAnswer = (TextView) view.findViewById(R.id.tv_correct_answer);
		TextView tvAnswerResult = (TextView) view.findViewById(R.id.tv_answer_result);
		TextView tvType = (TextView) view.findViewById(R.id.tv_question_type);
		int length = subject.getOptions().length;

		//单选、判断
		if (subject.getType().equals(getString(R.string.one_option)) || subject.getType().equals(getString(R.string.judge))) {
			//题型名称
			String typeName;
			if (subject.getType().equals(getString(R.string.one_option))) {
				typeName = paper.getRadioName();
				tvType.setText(typeName);
			} else {
				typeName = paper.getJudgeName();
				tvType.setText(typeName);
			}
			//单选的选项容器
			RadioGroup rg = new RadioGroup(getActivity());
			for (int i = 0; i < length; i++) {
				RadioButton rb = new RadioButton(getActivity());
				// Shows how many people chose each option, from the SelectedCount values parsed in
				// parseData.
				rb.setText(subject.getSelectedCount()[i] + "人");
				rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.theme_text_size));
				rb.setTextColor(getResources().getColor(R.color.shallow_balck));
				rb.setButtonDrawable(options[i]);
				List<Integer> tmpList = subject.getSelectedOptionId();
				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
						RadioGroup.LayoutParams.WRAP_CONTENT);
				params.bottomMargin = 20;
				params.leftMargin = getResources().getDimensionPixelSize(R.dimen.theme_margin_top_2);
				rg.addView(rb, params);
				rb.setOnCheckedChangeListener(ExamFragment.this);
				// Keeps these count buttons display-only.
				if (isSearchAnswer) rb.setClickable(false);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayout.addView(rg, params);
		//多选
		} else if (subject.getType().equals(getString(R.string.more_options))) {
			//题型
			String typeName = paper.getCheckName();
			tvType.setText(typeName);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = 20;
			for (int i = 0; i < length; i++) {
				CheckBox cb = new CheckBox(getActivity());
				if (i < options.length) cb.setButtonDrawable(options[i]);
				//将每个选项的id传过去
				cb.setTag(subject.getOptionIds()[i]);
				List<Integer> tmpList = subject.getSelectedOptionId();
				cb.setText(subject.getSelectedCount()[i] + "人");
				cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.theme_text_size));
				cb.setTextColor(getResources().getColor(R.color.shallow_balck));
				linearLayout.addView(cb, params);
				cb.setOnCheckedChangeListener(ExamFragment.this);
				if (isSearchAnswer) cb.setClickable(false);
			}
		}
		
		TextView tvDifficult = (TextView) view.findViewById(R.id.tv_difficult);
		TextView tvAnalyse = (TextView) view.findViewById(R.id.tv_analyse);
		TextView tongji = (TextView) view.findViewById(R.id.tv_tongji);
		TextView tvAnswerzhenqueResult = (TextView) view.findViewById(R.id.iv_zhenque);
		// The statistics label opens the Keti screen through onClick.
		tongji.setOnClickListener(this);
		
		linearLayout.setVisibility(View.VISIBLE);
		
		//正确答案
		List<Integer> correctOptionIdList = new ArrayList<Integer>();
		String strs = "";
		// Joins the letters of the options flagged 1. With flags [0,1,1,0], strs becomes
		// optionsName[1]+optionsName[2], and those two option ids become the correct list.
		for (int i = 0; i < subject.getCorrectOptions().length; i++) {
			if (subject.getCorrectOptions()[i] == 1) {
				strs += optionsName[i];
				correctOptionIdList.add(subject.getOptionIds()[i]);
			}
		}
		// If no option is flagged, the layout's own text is kept.
		if (!TextUtils.isEmpty(strs)) tvCorrectAnswer.setText(strs);
		// compare also sorts the subject's selected list in place.
		boolean isRight = compare(correctOptionIdList, subject.getSelectedOptionId());
		String result = String.format(getString(R.string.bracket), isRight ? getString(R.string.right) : getString(R.string.wrong));
		SpannableStringBuilder style = new SpannableStringBuilder(result);
		// Colors the characters at indices 1 and 2 red. setSpan needs the formatted text to be at
		// least three characters long.
		style.setSpan(new ForegroundColorSpan(Color.RED), 1, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// The teacher identity hides the right or wrong mark; every other identity sees it.
		if ("老师".equals(user.getIdentity())) tvAnswerResult.setVisibility(View.GONE);
		else {
			tvAnswerResult.setVisibility(View.VISIBLE);
			tvAnswerResult.setText(style);
		}
		
		tvDifficult.setText(subject.getDifficult());
		// A blank analysis shows a fixed placeholder instead of empty text.
		if (subject.getAnaylse().trim().length() == 0) tvAnalyse.setText("无");
		else tvAnalyse.setText(subject.getAnaylse().trim());
		
		tvAnswerzhenqueResult.setText(subject.getSureRate()+"%");
	}
	
	@Override
	public void onClick(View v) {
		// Opens statistics. Practice papers pass the paper id with type "1"; other papers pass
		// paramValue with type "2".
		switch (v.getId()) {
		case R.id.tv_tongji:
			boolean isPractice = bundle.getBoolean("isPractice");
			if (isPractice) {
				Intent intent = new Intent(getActivity(), Keti.class);
				intent.putExtra("examId", String.valueOf(paper.getId()));
				intent.putExtra("papertype", "1");// 试卷key
				startActivity(intent);
			}
			else {
				Intent intent = new Intent(getActivity(), Keti.class);
				intent.putExtra("examId", String.valueOf(paramValue));
				intent.putExtra("papertype", "2");// 考卷key
				startActivity(intent);
			}
			break;

		default:
			break;
		}	
	}
	
	/** 比较两个id列表是否一致 */
	private boolean compare(List<Integer> correctIds, List<Integer> selectedIds) {
		// Null lists or lists of different sizes never match. Otherwise both lists are sorted in
		// place and compared element by element, so [13,11] against [11,13] gives true.
		if (correctIds == null || selectedIds == null || correctIds.size() != selectedIds.size()) return false;
		Collections.sort(correctIds);
		Collections.sort(selectedIds);
		for (int i = 0; i < correctIds.size(); i++) {
			if (correctIds.get(i).intValue() != selectedIds.get(i).intValue()) return false;
		}
		return true;
	}

	/**
	 * 加载考卷科目
	 */
	private void loadMoreData(){
		// Requests the paper using the method name from the "methdoNameExam" argument and the
		// paramName/paramValue pair. On error only the dialog is closed, so the pages stay empty
		// and the bottom bar stays disabled.
		final LoadingDialog lDialog=new LoadingDialog(getActivity(), getString(R.string.loading_data));
		lDialog.show();
		
		Map<String, String> params = new HashMap<String, String>();
		//如果传递过来的是试卷Id或考卷Id
		params.put("method", bundle.getString("methdoNameExam"));
		params.put(paramName, String.valueOf(paramValue));
		NetService.getInstance().request(this, "ServiceHandler/PaperHandler.ashx", params,
				new Listener<JSONObject>() {
					
					@Override
					public void onResponse(JSONObject response) {
						parseData(response);
						lDialog.dismiss();
					}
				}, new ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw","getpaperbyresid NormalPostRequest getMessage ="+error.getMessage());
						lDialog.dismiss();
					}
				});
	}
	
	/**
	 * 加载考卷科目-Answer数据
	 */
	private void loadAnswer(){
		// Students send the paper id and the "examId" argument as examPaperId; other identities
		// send it as examId.
		Map<String,String> params = new HashMap<String, String>();
		params.put("method", bundle.getString("methdoNameAnswer"));
		//如果传递过来的是试卷Id或考卷Id
		if("学生".equals(user.getIdentity())){
			params.put("paperId", String.valueOf(paper.getId()));
			params.put("examPaperId", String.valueOf(bundle.getInt("examId")));
		}else{
			params.put("examId", String.valueOf(bundle.getInt("examId")));
		}		
		NetService.getInstance().request(this, "ServiceHandler/PaperHandler.ashx", params,
				new Listener<JSONObject>() {
					
					@Override
					public void onResponse(JSONObject response) {
						parseAnswerData(response);
					}
				}, new ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.i("whw","NormalPostRequest getMessage ="+error.getMessage());
						//答案没取到也显示题目
						mAdapter.notifyDataSetChanged();
						onChangeListener.enableBottom(paper.getTotalTime());
					}
				});
	}
	
	/**
	 * Builds paper from DataObj and appends subjects in server order. Within each subject, the
	 * option arrays run in parallel: index j is the same option in the titles, answer flags, ids
	 * and counts. Parsing stops at the first missing key, and subjects added before that point
	 * stay in list.
	 */
	private void parseData(JSONObject response){
		LogUtil.i("whw","ask response="+response.toString());
		try {
			JSONObject obj = response.getJSONObject("DataObj");
			//paper对象
			paper = new Paper();
			paper.setId(obj.getInt("Id"));
			paper.setName(obj.getString("Name"));
			paper.setRadioName(obj.getString("RadioName"));
			paper.setCheckName(obj.getString("CheckName"));
			paper.setJudgeName(obj.getString("JudgeName"));
			paper.setRadioCount(obj.getInt("RadioCount"));
			paper.setCheckCount(obj.getInt("CheckCount"));
			paper.setJudgeCount(obj.getInt("JudgeCount"));
			paper.setRegular(obj.getInt("Regular"));
			paper.setTotalScore(obj.getInt("TotalScore"));
			paper.setTotalTime(obj.getInt("TotalTime"));
			//获取Subject的集合长度
			JSONArray subArray = obj.getJSONArray("SubjectList");
			int length = subArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject subObj = subArray.getJSONObject(i);
				Subject sub = new Subject();
				sub.setId(subObj.getInt("Id"));
				sub.setScore(subObj.getInt("Score"));
				sub.setQuestion(subObj.getString("Title"));
				sub.setDifficult(subObj.getString("Difficult"));
				sub.setAnaylse(subObj.getString("Anaylse"));
				sub.setType(subObj.getString("SubjectType"));
				sub.setSureRate(subObj.getString("SureRate"));
				//获取Option的集合长度
				JSONArray optionArray = subObj.getJSONArray("OptList");
				int optionLength = optionArray.length();
				String[] strSelecteds = new String[optionLength];
				String[] strs = new String[optionLength];
				int[] answers = new int[optionLength];
				int[] ids = new int[optionLength];
				LogUtil.i("whw","Title="+sub.getQuestion());
				for (int j = 0; j < optionLength; j++) {
					JSONObject optObj = optionArray.getJSONObject(j);
					strs[j] = optObj.getString("Title");
					answers[j] = optObj.getInt("IsAnswer");
					ids[j] = optObj.getInt("Id");
					strSelecteds[j] = optObj.getString("SelectedCount");
					LogUtil.i("whw","strs[j]="+strs[j]);
				}
				sub.setOptions(strs);
				sub.setSelectedCount(strSelecteds);
				sub.setCorrectOptions(answers);
				sub.setOptionIds(ids);
				list.add(sub);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//通知Activity更新标题界面
		onChangeListener.onUpdateTitle(paper);
		int size = list.size();
		LogUtil.i("whw","size="+size);
		// With no subjects, neither the bottom bar nor the adapter is updated.
		if (size > 0) {
			//通知Activity设置当前的选项和界面题目的总数量
			((OnSubjectSelected)getActivity()).onSubjectSelected(0, size);
			//查看答案
			if ("学生".equals(user.getIdentity()) && isSearchAnswer) loadAnswer();
			//正常考试
			else {
				//通知Activity启用底部操作栏
				onChangeListener.enableBottom(paper.getTotalTime());
				mAdapter.notifyDataSetChanged();
			}
			
		}
	}
	
	/** 解析Answer数据 */
	private void parseAnswerData(JSONObject response) {
		// Each DataList entry is matched to a subject by SubjectId, and its Answers array of
		// option ids replaces that subject's selection. Entries that match no subject are ignored.
		try {
			LogUtil.i("whw","answer response="+response.toString());
			JSONArray subArray = response.getJSONArray("DataList");
			int length = subArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject obj = subArray.getJSONObject(i);
				int subjectId = obj.getInt("SubjectId");
				Iterator<Subject> it = list.iterator();
				while (it.hasNext()) {
					Subject sub = it.next();
					if (sub.getId() == subjectId) {
						JSONArray array = obj.getJSONArray("Answers");
						List<Integer> selectedOptionList = new ArrayList<Integer>();
						for (int j = 0; j < array.length(); j++) {
							LogUtil.i("whw","subjectId="+subjectId+"     "+array.optInt(j));
							// optInt yields 0 for an entry that is not a number.
							selectedOptionList.add(array.optInt(j));
						}
						sub.setSelectedOptionId(selectedOptionList);
						break;
					}
				}
			}
			LogUtil.i("whw","#############################");
			// Only reached when the whole response parses. A JSONException skips both the refresh
			// and the bottom-bar update.
			mAdapter.notifyDataSetChanged();
			onChangeListener.enableBottom(paper.getTotalTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Handles single-choice and judge buttons only, whose tag is "index/optionId". For
		// example, checking a button tagged "2/57" leaves subject 2 with the selection [57].
		String[] strs=((String)buttonView.getTag()).split("/");
		int subjectIndex=Integer.parseInt(strs[0]);
		int optionId=Integer.parseInt(strs[1]);	
		// Uncheck events are ignored: when another radio button in the group is checked, its own
		// event replaces the whole selection.
		if(isChecked){
			Subject subject=list.get(subjectIndex);
			List<Integer> tmpList = subject.getSelectedOptionId();
			//清除之前添加过的答案，保证一个答案只能选择一个选项
			if(tmpList!=null)
				tmpList.clear();
			else{
				tmpList=new ArrayList<Integer>();
				subject.setSelectedOptionId(tmpList);	
			}
			tmpList.add(optionId);
			LogUtil.i("whw", "onCheckedChanged!!!!!!!!!!!!!");
		}
	}
	
	/**
	 * 选择某一个subject时通知所在的Activity，
	 * 用于更新界面的current和total
	 *
	 */
	public interface OnSubjectSelected{
		/**
		 * Called with the current page and subject count after every page change, and with 0 and
		 * the total once the subjects load.
		 */
		void onSubjectSelected(int position,int total);
	}
	
	/**
	 * ExamFragment响应的页面按钮事件
	 *
	 */
	public interface OnChangeListener{
		
		/** 通知Activity启用底部操作栏*/
		 void enableBottom(int time);
		 
		/** 通知Activity更新标题*/
		 void onUpdateTitle(Paper paper);
	}

}
