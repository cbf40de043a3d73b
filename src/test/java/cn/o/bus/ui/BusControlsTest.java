/*
 * Robolectric tests for the controls of the Bus and Metro search tabs, each test setting 广州 before
 * it opens the real screens. voiceThenClear holds the check shared by every text field: how its
 * voice and clear buttons show, and what the speech dialog writes into the field. The other tests
 * cover the city title and the switch to another city, the history and exit controls, and how the
 * three tab buttons switch panels and backgrounds.
 */
package cn.o.bus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.iflytek.ui.RecognizerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Bus tab's controls: voice input and clear (also the Metro tab's own), title, history, exit, tab buttons. */
public class BusControlsTest extends AppTestBase {
	/**
	 * Expected speech dialog titles: the first with no saved recognition settings, the second
	 * after the test writes iat_engine poi and iat_rate rate8k.
	 */
	private static final String DEFAULT_VOICE = "语音输入 sms rate16k", SAVED_VOICE = "语音输入 poi rate8k";

	@Test
	public void voiceFillsEachFieldAndClearEmptiesIt() {
		inCity("6", "广州");
		MainTabActivity main = open(MainTabActivity.class, null);
		// The tab host's current child is the Bus tab at start.
		Activity bus = main.getLocalActivityManager().getCurrentActivity();
		voiceThenClear(bus, R.id.etStart, R.id.btnStartVoice, R.id.btnStartClear, DEFAULT_VOICE);
		voiceThenClear(bus, R.id.etEnd, R.id.btnEndVoice, R.id.btnEndClear, DEFAULT_VOICE);
		((RadioButton) main.findViewById(R.id.main_radio).findViewWithTag("radio_button1")).setChecked(true);
		// Checking the second radio button switches the tab host to Metro; idling lets the switch
		// finish before the current activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Activity metro = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(metro instanceof MetroActivity);
		voiceThenClear(metro, R.id.etStart, R.id.btnStartVoice, R.id.btnStartClear, DEFAULT_VOICE);

		// Written to the preferences named after the package, which the later speech dialogs read,
		// so the remaining Metro and Bus fields expect SAVED_VOICE.
		bus.getSharedPreferences(bus.getPackageName(), 0).edit().putString("iat_engine", "poi").putString("iat_rate", "rate8k").commit();
		voiceThenClear(metro, R.id.etEnd, R.id.btnEndVoice, R.id.btnEndClear, SAVED_VOICE);
		((RadioButton) main.findViewById(R.id.main_radio).findViewWithTag("radio_button0")).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		// The Line and Site buttons reveal their own panels, whose fields get the same voice and
		// clear behaviour.
		click(bus, R.id.btnLine);
		voiceThenClear(bus, R.id.etLine, R.id.btnLineVoice, R.id.btnLineClear, SAVED_VOICE);
		click(bus, R.id.btnSite);
		voiceThenClear(bus, R.id.etSite, R.id.btnSiteVoice, R.id.btnSiteClear, SAVED_VOICE);
	}

	@Test
	public void titleChangesCityHistoryOpensAndBackAsksToExit() {
		inCity("6", "广州");
		ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
		Activity bus = main.get().getLocalActivityManager().getCurrentActivity();
		// The title is the app name joined to the saved city name.
		assertEquals("都市圈公交-广州", text(bus, R.id.btnSelCity));
		click(bus, R.id.btnSelCity);
		Activity city = next(bus);
		assertTrue(city instanceof OcnBusActivity);
		// Row 7 of the hot-city list; choosing it makes the screen start MainTabActivity.
		clickRow((ListView) city.findViewById(R.id.lvHotCity), 7);
		assertEquals(MainTabActivity.class.getName(), shadowOf(city).getNextStartedActivity().getComponent().getClassName());

		// Back on the tabs with 重庆, a city the app's own bus search does not cover.
		main.pause().stop().restart().start().resume();
		// After the restart, the Bus tab shows the city saved by the city screen.
		assertEquals("都市圈公交-重庆", text(bus, R.id.btnSelCity));
		// For this city the Site button is hidden and the Line button uses the other-city
		// backgrounds, which still switch to pressed on click.
		assertEquals(View.GONE, bus.findViewById(R.id.btnSite).getVisibility());
		assertEquals(R.drawable.btn_other_city_line_bg, background(bus, R.id.btnLine));
		click(bus, R.id.btnLine);
		assertEquals(R.drawable.btn_other_city_line_press, background(bus, R.id.btnLine));

		click(bus, R.id.btnHistory);
		assertEquals(HistoryActivity.class.getName(), shadowOf(bus).getNextStartedActivity().getComponent().getClassName());

		// Back on the tab host asks before exiting; the negative button closes the dialog and
		// leaves the screen running.
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("都市圈公交", shadowOf(exit).getTitle().toString());
		assertEquals("确定要退出都市圈公交", shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void tabButtonsSwitchThePanelsAndPressedLooks() {
		inCity("6", "广州");
		Activity bus = open(BusActivity.class, null);
		int[] buttons = { R.id.btnBus, R.id.btnLine, R.id.btnSite };
		int[] panels = { R.id.llBusSearch, R.id.llLineSearch, R.id.llSiteSearch };
		int[] pressed = { R.drawable.btn_bus_press, R.drawable.btn_line_press, R.drawable.btn_site_press };
		int[] normal = { R.drawable.btn_bus_bg, R.drawable.btn_line_bg, R.drawable.btn_site_bg };
		// Counts down so that Bus, the panel shown at start, is clicked last and every click
		// changes the state. After each click exactly the clicked button's panel is visible and
		// only that button looks pressed.
		for (int i = 2; i >= 0; i--) {
			click(bus, buttons[i]);
			for (int j = 0; j < 3; j++) {
				assertEquals(i == j ? View.VISIBLE : View.GONE, bus.findViewById(panels[j]).getVisibility());
				assertEquals(i == j ? pressed[j] : normal[j], background(bus, buttons[j]));
			}
		}
	}

	/**
	 * A blank field still shows its voice button; the speech dialog empties the field, and what
	 * was heard lands there without "。", the cursor at its end; then clear empties it again.
	 */
	private static void voiceThenClear(Activity a, int field, int voice, int clear, String title) {
		EditText text = (EditText) a.findViewById(field);
		// A lone space counts as blank, so the voice button still shows.
		type(a, field, " ");
		assertEquals(View.VISIBLE, a.findViewById(voice).getVisibility());
		click(a, voice);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof RecognizerDialog && dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		// box is the dialog's root view; its first child holds the heard text and its second
		// confirms, indices that depend on the dialog's layout.
		ViewGroup box = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		((TextView) box.getChildAt(0)).setText("体育中心。");
		box.getChildAt(1).performClick();
		assertEquals("体育中心", text.getText().toString());
		// Cursor at 4, the length of 体育中心 once the trailing 。 is dropped.
		assertEquals(4, text.getSelectionStart());
		// With text present the voice button gives way to the clear button; clearing swaps them
		// back.
		assertEquals(View.GONE, a.findViewById(voice).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(clear).getVisibility());
		click(a, clear);
		assertEquals("", text.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(voice).getVisibility());
		assertEquals(View.GONE, a.findViewById(clear).getVisibility());
	}

	private static int background(Activity a, int id) {
		// Identifies the background by the drawable resource it was created from.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
