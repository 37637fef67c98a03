/*
 * Switches between two tabs that share one container, each holding a CommonSurveyFragment: the
 * first with isSurvey true, the second with isSurvey false. onCreate binds the views, then
 * initData selects the first tab. Each switch restyles both tab labels, starts one transaction,
 * hides any fragment already created, then adds the chosen fragment on its first visit or shows it
 * afterward, and commits. The fragments are kept in fields, so each tab keeps one instance for the
 * activity's life.
 */
package com.melrotro.microclassroom.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MicroSurveyActivity extends BaseActivity implements
        View.OnClickListener {
    private ImageView mIvBack;
    private CommonSurveyFragment surveyFragment;
    private CommonSurveyFragment reportFragment;
    private FragmentManager manager;
    private FragmentTransaction transaction;
    private TextView mTabSurvey;
    private TextView mTabReport;

    @Override
    public void initView() {
        mIvBack = (ImageView) findViewById(R.id.iv_back);
        mTabSurvey = (TextView) findViewById(R.id.survey_tap1);
        mTabReport = (TextView) findViewById(R.id.survey_tap2);

        mIvBack.setOnClickListener(this);
        mTabSurvey.setOnClickListener(this);
        mTabReport.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The first tab is shown on entry. This needs initView to have bound mTabSurvey and
        // mTabReport first.
        onTabSelected(R.id.survey_tap1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments are added again by onTabSelected, not restored.
        super.onCreate(null);
        setContentView(R.layout.activity_micro_survey);

        initView();
        initData();
    }

    private void onTabSelected(int tabId) {
        manager = getFragmentManager();
        // The transaction is kept in a field so hideFragment can queue its hide steps into it
        // before the single commit below.
        transaction = manager.beginTransaction();
        switch (tabId) {
            case R.id.survey_tap1:
                // The selected tab gets the filled drawable and white text, and the other gets the
                // outline drawable and normal text color.
                mTabSurvey.setBackgroundResource(R.drawable.tap_left);
                mTabSurvey.setTextColor(getResources().getColor(R.color.white));
                mTabReport.setBackgroundResource(R.drawable.tap_not_right);
                mTabReport.setTextColor(getResources().getColor(R.color.text_color));

                hideFragment();

                // Created and added only on the first visit. Later visits just show the existing
                // instance.
                if (surveyFragment == null) {
                    surveyFragment = new CommonSurveyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSurvey", true);
                    surveyFragment.setArguments(bundle);
                    transaction.add(R.id.common_container, surveyFragment);
                } else {
                    transaction.show(surveyFragment);
                }
                // One commit per switch, so the hides and the show or add take effect together.
                transaction.commit();
                break;
            case R.id.survey_tap2:
                mTabSurvey.setBackgroundResource(R.drawable.tap_not_left);
                mTabSurvey.setTextColor(getResources().getColor(R.color.text_color));
                mTabReport.setBackgroundResource(R.drawable.tap_right);
                mTabReport.setTextColor(getResources().getColor(R.color.white));

                hideFragment();

                if (reportFragment == null) {
                    reportFragment = new CommonSurveyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSurvey", false);
                    reportFragment.setArguments(bundle);
                    transaction.add(R.id.common_container, reportFragment);
                } else {
                    transaction.show(reportFragment);
                }
                transaction.commit();
                break;
            default:
                break;
        }
    }

    // 隐藏所有Fragment
    private void hideFragment() {
        // Each fragment is hidden only if it exists. Before the first tab is built, both are null
        // and nothing is queued.
        if (surveyFragment != null) {
            transaction.hide(surveyFragment);
        }
        if (reportFragment != null) {
            transaction.hide(reportFragment);
        }
    }

    /**
     * Tapping the current tab again runs the same switch: it hides and re-shows the same fragment
     * in one transaction.
     */
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.survey_tap1:
                onTabSelected(R.id.survey_tap1);
                break;

            case R.id.survey_tap2:
                onTabSelected(R.id.survey_tap2);
                break;
        }
    }
}
