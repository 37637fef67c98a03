/*
 * Test helper that keeps one StubServer per JVM and points the app at it by filling in and saving
 * SetNetWorkActivity's form. logIn puts a User built from a store row into MyApplication. waitFor
 * keeps draining the Robolectric main looper until a condition holds, so network callbacks posted
 * to the main thread actually run. Call pointAppAtServer, or logIn (which calls it), before
 * opening a screen that fetches data.
 */
package com.melrotro.microclassroom;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.melrotro.microclassroom.activity.MyApplication;
import com.melrotro.microclassroom.activity.R;
import com.melrotro.microclassroom.activity.SetNetWorkActivity;
import com.melrotro.microclassroom.bean.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * 测试共用：启动桩服务器，经由应用自己的服务器地址设置(SetNetWorkActivity)指向它，
 * 以某个种子用户身份登录，等待网络回调在主线程上送达。
 */
public final class AppTestSupport {

	private static StubServer server;

	private AppTestSupport() {
	}

	/** 同一JVM里共用一个桩服务器，数据随测试累积。 */
	public static synchronized StubServer server() {
		if (server == null) {
			try {
				// Port 0 lets the system pick a free port, which server().port() later reports to
				// pointAppAt.
				server = StubServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** 换一个载入新种子数据的桩服务器，并把应用指向它。 */
	public static synchronized StubServer freshServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
		// pointAppAtServer goes through server(), which starts the replacement server, so the
		// field is set again before it is returned.
		pointAppAtServer();
		return server;
	}

	/** action执行期间桩服务器不作答(请求都等着)，用来在请求途中离开界面。 */
	public static void whileServerWaits(Runnable action) {
		// By its contract, the stub does not answer while this lock on its store is held. Requests
		// started inside action therefore stay pending until action returns.
		synchronized (server().store()) {
			action.run();
		}
	}

	/** 在SetNetWorkActivity里填入桩服务器的地址和端口并保存。 */
	public static void pointAppAtServer() {
		pointAppAt(String.valueOf(server().port()));
	}

	/** 指向一个无人监听的本机端口：此后的请求都以网络错误结束，直到再次pointAppAtServer()。 */
	public static void pointAppAtNoServer() {
		// Binding to port 0 reserves a free loopback port. The socket closes when the try block
		// ends, so nothing is listening there once the app connects.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			pointAppAt(String.valueOf(socket.getLocalPort()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void pointAppAt(String port) {
		// The address goes into the first field, and the same port string goes into both the
		// second and third fields, before save is clicked.
		SetNetWorkActivity activity = Robolectric.buildActivity(SetNetWorkActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_network_set1)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.et_network_set2)).setText(port);
		((EditText) activity.findViewById(R.id.et_network_set3)).setText(port);
		activity.findViewById(R.id.btn_save_network_setting).performClick();
	}

	/** 指向桩服务器，并以种子数据中该Id的用户登录(如LoginActivity.parseData所存)。 */
	public static User logIn(int userId) {
		pointAppAtServer();
		JsonObject row = server().store().user(userId);
		User user = new User();
		user.setUserId(String.valueOf(userId));
		user.setUserTelephone(row.get("Telephone").getAsString());
		user.setUserEmail(row.get("Email").getAsString());
		user.setUserPwd(row.get("PwdMd5").getAsString());
		user.setUserSex(row.get("Sex").getAsString());
		user.setUserName(row.get("Name").getAsString());
		user.setNickName(row.get("NickName").getAsString());
		user.setIdentity(row.get("Identity").getAsString());
		// Unlike the other fields, which are copied from the row, the class name is resolved
		// through the store.
		user.setClassName(server().store().className(row));
		user.setDepartment(row.get("Depat").getAsString());
		user.setPicture(row.get("Picture").getAsString());
		user.setPower(row.get("Power").getAsString());
		user.setSchool(row.get("School").getAsString());
		((MyApplication) RuntimeEnvironment.getApplication()).setUser(user);
		return user;
	}

	/** 反复处理主线程消息，直到条件成立(最多10秒)。 */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				// idle runs every task already queued on the main looper, including posted network
				// callbacks, before the condition is checked.
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				// The deadline is checked only after a failed check. fail throws an
				// AssertionError, which the catch below does not wrap because it catches only
				// Exception.
				if (System.currentTimeMillis() > end) {
					fail("condition not met within 10 s");
				}
				// The 20 ms pause gives request threads time to finish before the looper is
				// drained again.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
