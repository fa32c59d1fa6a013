/*
 * Robolectric tests for the splash screen (device id, two-second delay, checks for a logged-in
 * user with and without network) and for SMS-code login with its refusals and a failed connection.
 */
package com.soldavel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.Backend;
import com.soldavel.AppTest;
import com.soldavel.R;
import com.soldavel.common.SPUtil;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;

public class StartLoginTest extends AppTest {

	@Test
	public void freshInstallGetsId3AndOpensLoginAfterTwoSeconds() {
		launch(WelcomActivity.class);
		assertNotEquals("0", SPUtil.instance.getUserId3(app));
		assertNull(nextScreen());
		// The splash opens login only after a delay, so the main looper is advanced by 2000 ms;
		// before that nothing has opened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		opened(LoginActivity.class);
	}

	@Test
	public void loggedInPassesSplashCheckToMain() throws Exception {
		login("13800000001");
		launch(WelcomActivity.class);
		opened(MainActivity.class);
	}

	@Test
	public void loggedInWithoutNetworkSaysSo() throws Exception {
		login("13800000001");
		offline();
		launch(WelcomActivity.class);
		assertEquals("无网络", dialog());
		assertNull(nextScreen());
	}

	@Test
	public void loginBySmsCodeStoresUid() {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_phone, "13800000002");
		click(login, R.id.tv_getcode);
		assertEquals("发送成功", dialog());
		// The code comes from the backend, which keeps the last code generated for each phone by
		// the send-code call.
		type(login, R.id.et_code, Backend.smsCode("13800000002"));
		click(login, R.id.btn_login);
		opened(MainActivity.class);
		assertNotEquals("0", SPUtil.instance.getUid(app));
	}

	@Test
	public void loginRefusesEmptyShortPhoneEmptyAndWrongCode() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.tv_getcode);
		assertEquals("手机号不能为空", dialog());
		type(login, R.id.et_phone, "138");
		click(login, R.id.tv_getcode);
		assertEquals("手机号格式错误", dialog());
		type(login, R.id.et_phone, "13800000003");
		click(login, R.id.btn_login);
		assertEquals("验证码不能为空", dialog());
		// No code was requested for this phone, so any value is wrong; the letter also keeps it
		// from ever matching a six-digit %06d code.
		type(login, R.id.et_code, "000000x");
		click(login, R.id.btn_login);
		assertEquals("验证码错误", dialog());
		assertEquals("0", SPUtil.instance.getUid(app));
	}

	@Test
	public void loginShowsConnectionFailure() throws Exception {
		// Port 0 picks a free port; the HTTP proxy is pointed at it and the socket closed,
		// replacing the port the backend set, so the app's request is refused.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		closed.close();
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_phone, "13800000004");
		click(login, R.id.tv_getcode);
		assertEquals("连接服务器失败", dialog());
	}
}
