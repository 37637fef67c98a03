/*
 * Seeds tasks and answers straight into the stub server's store, and gives the UI tests helpers to
 * find, tap and feed list rows and pictures. newTask and newAnswer take the table's next id,
 * insert a row and return the id as a String, the form the screens receive in intents.
 * answeredTask logs in first and then combines the two. row tags the view it finds with its
 * adapter position so that click can later replay the tap with that position.
 */
package com.melrotro.microclassroom.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotro.microclassroom.AppTestSupport;

import java.io.File;

import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

/** 作业测试共用：在桩服务器里准备作业和答案，找列表行，经添加图片对话框选图。 */
final class AssignmentKit {

	private AssignmentKit() {
	}

	/** 王老师给班级1的新作业，标题"作业<Id>"，返回Id。 */
	static String newTask(String pictures) {
		Store s = AppTestSupport.server().store();
		// nextId gives each call a fresh id, and that id also forms the title "作业"+id that open
		// waits for.
		int id = s.nextId("tasks");
		s.insert("tasks", Store.obj("Id", id, "TeacherId", 1, "CourseId", 1, "ClassId", 1, "Title", "作业" + id,
				"Content", "<p>内容" + id + "</p>", "Pictures", pictures, "CreateTime", s.now()));
		return String.valueOf(id);
	}

	/** 该用户对作业的新答案，内容"答案<Id>"，返回Id。 */
	static String newAnswer(String taskId, int userId, String pictures) {
		Store s = AppTestSupport.server().store();
		int id = s.nextId("taskAnswers");
		// The task id is parsed back to an int because store rows hold numeric ids.
		s.insert("taskAnswers", Store.obj("Id", id, "TaskId", Integer.parseInt(taskId), "UserId", userId,
				"Content", "答案" + id, "Pictures", pictures, "CreateTime", s.now()));
		return String.valueOf(id);
	}

	/** 以该用户登录，给班级1一个新作业并附上他的答案，返回{作业Id, 答案Id}。 */
	static String[] answeredTask(int userId, String taskPictures, String answerPictures) {
		AppTestSupport.logIn(userId);
		String taskId = newTask(taskPictures);
		return new String[] { taskId, newAnswer(taskId, userId, answerPictures) };
	}

	/** 列表里控件textId显示text的那一行(位置含表头)，没有时为null。 */
	static View row(ListView list, int textId, String text) {
		ListAdapter adapter = list.getAdapter();
		// A null adapter ends the loop at once and yields null. Each position gets a newly built
		// view (no recycled view is passed), so rows that are not laid out on screen are found
		// too.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView t = (TextView) row.findViewById(textId);
			if (t != null && text.equals(t.getText().toString())) {
				// The position is kept under the R.id.assign_list tag key, and it counts header
				// positions.
				row.setTag(R.id.assign_list, i);
				return row;
			}
		}
		return null;
	}

	/** 像用户一样点这一行。 */
	static void click(ListView list, View row) {
		// The row must come from row(); an untagged view has a null tag and unboxing it throws.
		int position = (Integer) row.getTag(R.id.assign_list);
		// The position doubles as the item id.
		list.performItemClick(row, position, position);
	}

	/** 桩服务器上的一张种子图片。 */
	static String picture() {
		return new File(AppTestSupport.server().store().imageDir(), "task_1.png").getAbsolutePath();
	}

	/** 点添加图片，在对话框里选相册，把files作为多图选择的结果交回(上传随即开始)。 */
	static void pickPictures(Activity activity, String... files) {
		activity.findViewById(R.id.iv_add_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_photo).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		// Delivers the picked files to the screen as a RESULT_OK result holding the
		// "moreImagePath" string array.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("moreImagePath", files));
	}

	/** 添加按钮前的缩略图数。 */
	static int thumbnails(Activity activity) {
		// Counts the add button's siblings, then drops the button itself; two thumbnails plus the
		// button give 3 - 1 = 2.
		return ((android.view.ViewGroup) activity.findViewById(R.id.iv_add_image).getParent()).getChildCount() - 1;
	}

	/** 图片数超过3张时的提示。 */
	static String limitToast(Activity activity) {
		// Builds the message from two string resources around the limit 3.
		return activity.getString(R.string.no_than_three) + 3 + activity.getString(R.string.zhang);
	}
}
