/*
 * Checks the More tab and its screens: the version check's dialogs and toasts, the city, share,
 * site, blog and about rows, the back key's exit prompt, feedback checks and storage, and the
 * framework's sample screen. TransitServer's static currentVersion and its start/stop are shared
 * between tests, so the version test changes them only inside try/finally and puts them back.
 * Feedback is read back from a file and compared before and after each send.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;

import com.lanrenix.framecode.TestActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import transit.TransitServer;

/** The More tab, about, feedback and the framework's sample screen. */
public class MoreTest extends AppTestBase {

	/**
	 * The file sent feedback is read from; stored() gives an empty string until the file exists.
	 */
	private static final Path FEEDBACK = Paths.get("target/feedback.txt");

	@Test
	public void versionCheckOffersUpdateOnlyWhenOlderAndToastsOtherwise() {
		MoreActivity more = open(MoreActivity.class, null);
		// With the default server version an update dialog appears, and its positive button opens
		// a view intent for the download address.
		AlertDialog update = checkVersion(more);
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(update.isShowing());
		Intent browse = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://api.transit.example/version.shtml?act=download&plat=ANDROID_TRAFFIC", browse.getDataString());

		// The negative button only closes the dialog and starts nothing.
		update = checkVersion(more);
		update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(update.isShowing());
		assertNull(shadowOf(more).getNextStartedActivity());

		String current = TransitServer.currentVersion;
		try {
			// When the server reports v1.5, the check answers with the up-to-date toast instead of
			// a dialog.
			TransitServer.currentVersion = "v1.5";
			click(more, R.id.llCheckVer);
			awaitToast();
			assertEquals("您使用的已是最新版本", toast());
			ShadowToast.reset();
			// With the server stopped, the check fails with the network-error toast.
			TransitServer.stop();
			click(more, R.id.llCheckVer);
			awaitToast();
			assertEquals("网络错误，请稍后再试", toast());
		} finally {
			// Restores the version and restarts the server so later tests see the default setup.
			TransitServer.currentVersion = current;
			TransitServer.start();
		}
	}

	private static AlertDialog checkVersion(MoreActivity more) {
		// Resetting first stops an earlier dialog from ending the wait. ProgressDialog is an
		// AlertDialog subclass, so the wait skips the progress dialog shown during the check.
		ShadowAlertDialog.reset();
		click(more, R.id.llCheckVer);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(d).getTitle().toString());
		return d;
	}

	@Test
	public void moreRowsOpenCityShareLinksAboutAndBackAsksToExit() {
		inCity("6", "广州");
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(3);
		MoreActivity more = (MoreActivity) controller.get().getLocalActivityManager().getCurrentActivity();
		assertEquals("广州", text(more, R.id.tvCurCity));
		click(more, R.id.llChangeCity);
		Activity city = next(more);
		assertTrue(city instanceof OcnBusActivity);
		// Hot-city row 3 is picked, 深圳 by the later assert. It restarts the main tabs, and the
		// pause/resume lets More show the new city.
		clickRow((ListView) city.findViewById(R.id.lvHotCity), 3);
		assertEquals(MainTabActivity.class.getName(), shadowOf(city).getNextStartedActivity().getComponent().getClassName());
		controller.pause().resume();
		assertEquals("深圳", text(more, R.id.tvCurCity));

		click(more, R.id.llShare);
		// Sharing goes through a chooser that wraps a plain-text send intent.
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("【都市圈公交】http://www.transit.example/ss/index.html"));

		click(more, R.id.llOurSite);
		assertEquals("http://www.transit.example/ss/index.html", shadowOf(more).getNextStartedActivity().getDataString());
		click(more, R.id.llOurMblog);
		Intent weibo = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, weibo.getAction());
		assertEquals("http://e.weibo.com/transit", weibo.getDataString());

		click(more, R.id.llAbout);
		Activity about = next(more);
		assertTrue(about instanceof AboutActivity);
		assertEquals("关于", text(about, R.id.title_text));
		click(about, R.id.btn_top_left);
		assertTrue(about.isFinishing());

		// Back on More shows a confirmation dialog instead of finishing the screen.
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("确定要退出都市圈公交", shadowOf(exit).getMessage().toString());
		assertFalse(more.isFinishing());
	}

	@Test
	public void feedbackNeedsTextAndAValidContactThenIsStored() throws Exception {
		FeedbackActvity screen = open(FeedbackActvity.class, null);
		assertEquals("意见反馈", text(screen, R.id.title_text));
		String before = stored();
		// Text of only spaces is refused first, then a malformed contact.
		send(screen, "  ", "");
		assertEquals("请先写下您的意见", toast());
		send(screen, "末班车太早", "abc@");
		assertEquals("邮箱或手机号格式不正确", toast());
		// Settling lets any late write land, and the file must still be unchanged.
		settle();
		assertEquals(before, stored());

		// An empty contact, an email address and an 11-digit mobile number are all accepted.
		String[] contacts = { "", "rider@mail.example.com", "13812345678" };
		for (String contact : contacts) {
			ShadowToast.reset();
			send(screen, "5路&8路 末班车太早了", contact);
			awaitToast();
			assertEquals("感谢您的反馈！", toast());
			// Each accepted send appends the text, a tab, the contact and a newline, so the file
			// ends with the latest one; the & is kept as typed.
			assertTrue(stored().endsWith("5路&8路 末班车太早了\t" + contact + "\n"));
		}
		click(screen, R.id.btn_top_left);
		assertTrue(screen.isFinishing());
	}

	private static void send(FeedbackActvity screen, String text, String contact) {
		type(screen, R.id.etFeedback, text);
		type(screen, R.id.etEmail, contact);
		click(screen, R.id.btn_top_right);
	}

	private static String stored() throws Exception {
		return Files.exists(FEEDBACK) ? new String(Files.readAllBytes(FEEDBACK), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void sampleScreenShowsTheRawVersionReply() {
		Activity sample = open(TestActivity.class, null);
		// Waits for tv_hello to show "latest".
		await(() -> "latest".equals(text(sample, com.lanrenix.framecode.R.id.tv_hello)));
	}
}
