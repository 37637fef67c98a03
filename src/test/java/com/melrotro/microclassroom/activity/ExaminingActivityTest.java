/*
 * Drives ExaminingActivity under Robolectric against a freshly seeded server to check the whole
 * exam screen: the countdown, paging with the next and previous buttons, handing in, jumping from
 * the answer sheet, review mode, scoring against the pass mark, the unanswered count in the
 * hand-in prompt, the back key, and automatic hand-in when the timer reaches zero. The private
 * helpers carry the common steps: answer pages forward and picks options through ExamTestKit,
 * handIn confirms the prompt and waits for the screen to close, and submission reads the stored
 * row back from the server store. Each test calls AppTestSupport.freshServer and logIn first, so
 * the seeded five-question paper is what every count and score below is based on.
 */
package com.melrotro.microclassroom.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.AppTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// 答题（计时、翻页）、交卷、答题卡跳题、查看答案；计分、及格线、未答题数、计时到零自动交卷
@RunWith(RobolectricTestRunner.class)
public class ExaminingActivityTest {

	/**
	 * Casts the view to TextView, so the id must name a TextView or the cast throws.
	 */
	private static String text(ExaminingActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** 用"下一题"翻到第n题(从0起)再选这些选项。 */
	private static void answer(ExaminingActivity activity, int n, String... options) {
		// The index label reads "current/total", so the loop clicks next until the label starts
		// with n+1 and a slash; the slash keeps 1 from matching 10. It only moves forward, so
		// calls must come in rising order of n, as every test here does.
		while (!text(activity, R.id.tv_subject_index).startsWith((n + 1) + "/")) {
			activity.findViewById(R.id.iv_next_subject).performClick();
		}
		ExamTestKit.pick(activity, R.id.vp, n, options);
	}

	/** 点交卷，确认，等答题页关闭；返回确认框的提示。 */
	private static String handIn(ExaminingActivity activity) {
		// The prompt is taken as the latest alert dialog, so it must be the one this click opened;
		// its message is read before the positive button dismisses it.
		activity.findViewById(R.id.iv_hand_in).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for isFinishing lets the hand-in complete before callers read the next started
		// activity or the stored submission.
		AppTestSupport.waitFor(activity::isFinishing);
		return message;
	}

	private static JsonObject submission(int userId, int examId) {
		// Finds the stored submission for this user by its ExamId field.
		return ExamTestKit.stored("submissions", userId, "ExamId", examId);
	}

	/** 新种子数据下以该用户进入期末测验(考试3，试卷1)。 */
	private static ExaminingActivity sitFinalExam(int userId) {
		AppTestSupport.freshServer();
		AppTestSupport.logIn(userId);
		return ExamTestKit.sit(ExamTestKit.exam(3, "期末测验"));
	}

	@Test
	public void examShowsOnePagePerQuestionWithCountdown() {
		ExaminingActivity activity = sitFinalExam(3);
		assertEquals("期末测验", text(activity, R.id.tv_exam_tile));
		assertEquals("1/5", text(activity, R.id.tv_subject_index));
		assertEquals("一、单选题|1.Java 中用于定义类的关键字是？|class|struct|def|function|",
				ExamTestKit.texts(ExamTestKit.page(activity, R.id.vp, 0)));
		assertEquals("30:00", text(activity, R.id.tv_timer));
		// Advancing the main looper clock by one second lets one countdown tick run, turning 30:00
		// into 29:59.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("29:59", text(activity, R.id.tv_timer));

		activity.findViewById(R.id.iv_next_subject).performClick();
		activity.findViewById(R.id.iv_next_subject).performClick();
		assertEquals("3/5", text(activity, R.id.tv_subject_index));
		// Page index 2 is the third question, the first one of the multiple-choice section.
		assertTrue(ExamTestKit.texts(ExamTestKit.page(activity, R.id.vp, 2)).startsWith("二、多选题|3."));
		activity.findViewById(R.id.iv_pre_subject).performClick();
		assertEquals("2/5", text(activity, R.id.tv_subject_index));
	}

	@Test
	public void handInStoresTheExamAndOpensSuccessPage() {
		ExaminingActivity activity = sitFinalExam(3);
		answer(activity, 0, "class");
		answer(activity, 2, "封装", "继承", "多态");
		answer(activity, 3, "错误");
		answer(activity, 4, "正确");
		// Questions at indexes 0, 2, 3 and 4 are answered and index 1 is skipped, so the prompt
		// counts one unanswered question.
		assertEquals("还有1道题未作答，确定交卷吗？", handIn(activity));
		assertEquals(HandInSuccessActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		JsonObject stored = submission(3, 3);
		// The timer test scores 20 for the first question alone on this paper; the four answers
		// here add up to 80, and only the four answered questions are stored in Answers.
		assertEquals(80, stored.get("Score").getAsInt());
		assertEquals(1, stored.get("IsOver").getAsInt());
		assertEquals(4, stored.getAsJsonArray("Answers").size());
	}

	@Test
	public void answerSheetJumpsToTheChosenQuestion() {
		ExaminingActivity activity = sitFinalExam(3);
		answer(activity, 1, "int");
		activity.findViewById(R.id.iv_undo).performClick();
		Intent sheet = shadowOf(activity).getNextStartedActivity();
		// isAnswerArray has one flag per question by index; only index 1 was answered, so only
		// that flag is true.
		assertArrayEquals(new boolean[] {false, true, false, false, false}, sheet.getBooleanArrayExtra("isAnswerArray"));

		UncompleteActivity uncomplete = Robolectric.buildActivity(UncompleteActivity.class, sheet).setup().get();
		assertEquals("期末测验", ((TextView) uncomplete.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("已答1题，未答4题", ((TextView) uncomplete.findViewById(R.id.tv_uncomplete)).getText().toString());
		((GridView) uncomplete.findViewById(R.id.gv_uncomplete)).performItemClick(null, 3, 3);
		assertTrue(uncomplete.isFinishing());
		shadowOf(activity).receiveResult(sheet, shadowOf(uncomplete).getResultCode(), shadowOf(uncomplete).getResultIntent());
		// Position 3 from the sheet shows as 4/5, the label being one-based.
		assertEquals("4/5", text(activity, R.id.tv_subject_index));
	}

	// 学生看自己的答案、正确答案与对错；错题卡标出做对的题
	@Test
	public void reviewMarksTheStudentsAnswers() {
		AppTestSupport.freshServer();
		AppTestSupport.logIn(3);
		// Exam 1 is one the seeded user 3 has already taken, so its result page offers the
		// answers.
		Intent taken = new Intent().putExtra("bundle", ExamTestKit.exam(1, "第一次单元测验"));
		ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class, taken).setup().get();
		result.findViewById(R.id.tv_search_answer).performClick();
		ExaminingActivity activity = ExamTestKit.sit(shadowOf(result).getNextStartedActivity());
		// Review pages arrive asynchronously, so the test waits until the pager has at least one
		// child.
		AppTestSupport.waitFor(() -> ((ViewGroup) activity.findViewById(R.id.vp)).getChildCount() > 0);
		String first = ExamTestKit.texts(ExamTestKit.page(activity, R.id.vp, 0));
		// An asterisk after an option marks the student's choice: struct was picked, A is correct,
		// so the question shows as wrong. The first argument prints the page text if the check
		// fails.
		assertTrue(first, first.contains("|class|struct*|def|function|正确答案：|A|（错误）|"));
		assertTrue(ExamTestKit.texts(ExamTestKit.page(activity, R.id.vp, 1)).contains("|int*|Integer|Object|正确答案：|B|（正确）|"));

		activity.findViewById(R.id.iv_error).performClick();
		Intent sheet = shadowOf(activity).getNextStartedActivity();
		// In review the sheet flags the questions the student got right, here the second and
		// fourth.
		assertArrayEquals(new boolean[] {false, true, false, true, false}, sheet.getBooleanArrayExtra("isAnswerArray"));
		assertTrue(sheet.getBooleanExtra("isSearchAnswer", false));
	}

	// 学生的答案取不到时照样显示题目(不标所选)，可以翻页
	@Test
	public void reviewShowsQuestionsWhenAnswersFailToLoad() {
		AppTestSupport.freshServer();
		AppTestSupport.logIn(3);
		Intent taken = new Intent().putExtra("bundle", ExamTestKit.exam(1, "第一次单元测验"));
		ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class, taken).setup().get();
		result.findViewById(R.id.tv_search_answer).performClick();
		ActivityController<ExaminingActivity> screen = Robolectric.buildActivity(ExaminingActivity.class,
				shadowOf(result).getNextStartedActivity());
		// Setup runs while the server holds its replies, and the app is pointed at no server
		// inside that window, so the later request for the student's answers fails; the questions
		// must still appear.
		AppTestSupport.whileServerWaits(() -> {
			screen.setup();
			AppTestSupport.pointAppAtNoServer();
		});
		AppTestSupport.waitFor(() -> ((ViewGroup) screen.get().findViewById(R.id.vp)).getChildCount() > 0);
		// Points the app back at the server before the page checks and for later tests.
		AppTestSupport.pointAppAtServer();
		// No option carries an asterisk because no answers were loaded, yet the correct answer is
		// still shown.
		assertTrue(ExamTestKit.texts(ExamTestKit.page(screen.get(), R.id.vp, 0)).contains("|class|struct|def|function|正确答案：|A|"));
		screen.get().findViewById(R.id.iv_next_subject).performClick();
		assertEquals("2/5", text(screen.get(), R.id.tv_subject_index));
	}

	// 试卷载入途中离开再回来，题目照样显示
	@Test
	public void paperLoadedWhileAwayIsShown() {
		AppTestSupport.freshServer();
		AppTestSupport.logIn(3);
		ActivityController<ExaminingActivity> screen = Robolectric.buildActivity(ExaminingActivity.class,
				new Intent().putExtra("bundle", ExamTestKit.exam(3, "期末测验")));
		// The paper reply is held back while the screen is set up, paused and stopped, so it
		// arrives while the screen is away.
		AppTestSupport.whileServerWaits(() -> screen.setup().pause().stop());
		screen.restart().resume();
		AppTestSupport.waitFor(() -> text(screen.get(), R.id.tv_subject_index).equals("1/5"));
		// The loading dialog must be gone once the first question shows after returning.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// 计分：单选、多选(同数不同项为错，先勾后取消不算)、判断；达到及格线即及格
	@Test
	public void practiceScoreCountsOnlyExactAnswersAndPassesAtTheMark() {
		AppTestSupport.freshServer();
		AppTestSupport.logIn(2);
		ExaminingActivity activity = ExamTestKit.sit(ExamTestKit.practice(4));
		// With the same paper scored 20 for the first question, this run scores 35: first and
		// fourth right, the second wrong, the multiple choice wrong because one chosen item
		// differs although the count matches, and the fifth wrong; 35 is below the mark, so isOver
		// is 0.
		answer(activity, 0, "class");
		answer(activity, 1, "String");
		answer(activity, 2, "封装", "继承", "编译");
		answer(activity, 3, "错误");
		answer(activity, 4, "错误");
		handIn(activity);
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(35, result.getIntExtra("score", -1));
		assertEquals(0, result.getIntExtra("isOver", -1));

		activity = ExamTestKit.sit(ExamTestKit.practice(4));
		answer(activity, 0, "struct");
		// The extra option is ticked first and again last, which toggles it off, leaving the three
		// right items; with the third, fourth and fifth right the score is 60, reaching the pass
		// mark so isOver is 1.
		answer(activity, 2, "编译", "封装", "继承", "多态", "编译");
		answer(activity, 3, "错误");
		answer(activity, 4, "正确");
		handIn(activity);
		result = shadowOf(activity).getNextStartedActivity();
		assertEquals(60, result.getIntExtra("score", -1));
		assertEquals(1, result.getIntExtra("isOver", -1));
		assertEquals(1, result.getIntExtra("paperId", -1));
		// The result page is built from the very intent the hand-in started, so it shows the
		// passed score and the pass icon.
		ExamResultActivity page = Robolectric.buildActivity(ExamResultActivity.class, result).setup().get();
		assertEquals("60", ((TextView) page.findViewById(R.id.tv_score)).getText().toString());
		assertEquals(R.drawable.pass_icon,
				shadowOf(page.findViewById(R.id.iv_exam_result_icon).getBackground()).getCreatedFromResId());
		page.findViewById(R.id.tv_search_answer).performClick();
		ExaminingActivity review = ExamTestKit.sit(shadowOf(page).getNextStartedActivity());
		AppTestSupport.waitFor(() -> ((ViewGroup) review.findViewById(R.id.vp)).getChildCount() > 0);
		// Review from the result page keeps the student's choice struct marked on the first
		// question.
		assertTrue(ExamTestKit.texts(ExamTestKit.page(review, R.id.vp, 0)).contains("|struct*|"));
	}

	// 交卷提示里的未答题数；全答完只问是否交卷；返回键：考试问交卷，练习问退出且不提交
	@Test
	public void handInPromptCountsUnansweredAndBackKeyAsks() {
		ExaminingActivity activity = sitFinalExam(2);
		activity.findViewById(R.id.iv_hand_in).performClick();
		// User 2 has answered nothing, so all five are counted.
		assertEquals("还有5道题未作答，确定交卷吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Picking the same option twice toggles it off, so the third question stays unanswered and
		// only the fourth counts, leaving four.
		answer(activity, 2, "封装", "封装");
		answer(activity, 3, "正确");
		activity.findViewById(R.id.iv_hand_in).performClick();
		assertEquals("还有4道题未作答，确定交卷吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// In an exam the back key raises a hand-in prompt, this one without the count, and the
		// screen stays open.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("确定交卷吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(activity.isFinishing());

		activity = ExamTestKit.sit(ExamTestKit.practice(3));
		answer(activity, 0, "_name");
		answer(activity, 1, "byte");
		answer(activity, 2, "错误");
		// All three practice questions are answered, so the prompt carries no count.
		activity.findViewById(R.id.iv_hand_in).performClick();
		assertEquals("确定交卷吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The row count is taken before leaving, to show that quitting a practice stores no
		// submission.
		int before = AppTestSupport.server().store().rows("submissions").size();
		activity.findViewById(R.id.iv_back).performClick();
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出练习吗？", shadowOf(leave).getMessage().toString());
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(activity::isFinishing);
		assertEquals(before, AppTestSupport.server().store().rows("submissions").size());
	}

	// 计时到零自动交卷，用时为整场时长
	@Test
	public void timerHandsInAtZero() {
		// Sets the paper's TotalTime to 1 in the seeded store; the countdown then runs 60 seconds,
		// as 59 one-second steps leave 00:01.
		AppTestSupport.freshServer().store().byId("papers", 1).addProperty("TotalTime", 1);
		AppTestSupport.logIn(3);
		ExaminingActivity activity = ExamTestKit.sit(ExamTestKit.exam(3, "期末测验"));
		answer(activity, 0, "class");
		// One-second steps let each tick run and reschedule the next one in turn.
		for (int i = 0; i < 59; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals("00:01", text(activity, R.id.tv_timer));
		assertFalse(activity.isFinishing());
		// The sixtieth second reaches zero, which hands in with no prompt and closes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppTestSupport.waitFor(activity::isFinishing);
		assertEquals(HandInSuccessActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The stored time is the whole 60 seconds, and only the answered first question scores,
		// 20.
		assertEquals(60, submission(3, 3).get("TotalTime").getAsInt());
		assertEquals(20, submission(3, 3).get("Score").getAsInt());
	}
}
