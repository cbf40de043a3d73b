/*
 * Hosts four child activities (bus, metro, around-site, more) as tabs and switches between them
 * with a group of radio buttons instead of visible tab indicators. onCreate sets the layout,
 * builds one Intent per child, registers each as a tab, then wires each button to select its tab
 * by index. An analytics session starts in onCreate, records an event and a page view, and is
 * stopped in onDestroy.
 */
package cn.o.bus.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lanrenix.framecode.SettingManager;

public class MainTabActivity extends TabActivity {

	/**
	 * Each Intent becomes the content of one tab, so the child activity is started by the TabHost,
	 * not directly.
	 */
	private Intent busActivity = null;
	private Intent metroActivity = null;
	private Intent aroundSiteActivity = null;
	private Intent moreActivity = null;
	private TabHost tabHost = null;

	private RadioGroup radioGroup = null;
	private RadioButton btnBusSearch = null;
	private RadioButton btnMetroSearch = null;
	private RadioButton btnAroundSite = null;
	private RadioButton btnMore = null;

	private SettingManager setting = null;
	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", this);

		// The layout must be set before setupView, since it looks views up by id and would get
		// null otherwise.
		setContentView(R.layout.maintabs);
		init();
		setupView();

		tracker.trackEvent("Clicks", // Category
				"Button", // Action
				"clicked", // Label
				77); // Value

		tracker.setCustomVar(1, "Medium", "Mobile App");
		tracker.trackPageView("/testApplicationHomeScreen");
		// send the pending tracking data to the server now
		tracker.dispatch();
	}

	private void init() {
		this.setting = SettingManager.getInstance(this.getApplication());
	}

	private void setupView() {
		this.busActivity = new Intent(this, BusActivity.class);
		this.metroActivity = new Intent(this, MetroActivity.class);
		this.aroundSiteActivity = new Intent(this, AroundSiteActivity.class);
		this.moreActivity = new Intent(this, MoreActivity.class);
		this.setupTabhost();
		this.setupRadioButton();
		// Checking this button fires its listener, which selects tab 0; it must follow
		// setupRadioButton or the field is still null.
		this.btnBusSearch.setChecked(true);
	}

	private void setupTabhost() {
		this.tabHost = (TabHost) this.findViewById(android.R.id.tabhost);

		// Tabs get indices 0 to 3 in the order added, and the button listeners rely on those
		// indices; the indicators are empty because the radio buttons act as the tab bar.
		this.tabHost.addTab(this.tabHost.newTabSpec("0").setIndicator("")
				.setContent(this.busActivity));
		this.tabHost.addTab(this.tabHost.newTabSpec("1").setIndicator("")
				.setContent(this.metroActivity));
		this.tabHost.addTab(this.tabHost.newTabSpec("2").setIndicator("")
				.setContent(this.aroundSiteActivity));
		this.tabHost.addTab(this.tabHost.newTabSpec("3").setIndicator("")
				.setContent(this.moreActivity));
	}

	private void setupRadioButton() {
		this.radioGroup = (RadioGroup) this.findViewById(R.id.main_radio);
		// The buttons are found by tag, so a missing tag leaves the field null and the next call
		// throws.
		this.btnBusSearch = (RadioButton) radioGroup
				.findViewWithTag("radio_button0");
		this.btnBusSearch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Selecting another button unchecks this one, firing this listener with
						// false; the guard keeps that from switching tabs back.
						if (isChecked)
							tabHost.setCurrentTab(0);
					}
				});
		this.btnMetroSearch = (RadioButton) radioGroup
				.findViewWithTag("radio_button1");
		this.btnMetroSearch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							tabHost.setCurrentTab(1);
					}
				});
		this.btnAroundSite = (RadioButton) radioGroup
				.findViewWithTag("radio_button2");
		this.btnAroundSite
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							tabHost.setCurrentTab(2);
					}
				});
		this.btnMore = (RadioButton) radioGroup.findViewWithTag("radio_button3");
		this.btnMore.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					tabHost.setCurrentTab(3);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the session begun in onCreate.
		tracker.stopSession();
	}

}
