/*
 * Shows a map centred on either the boarding stop or the alighting stop, with one label view
 * pinned at that stop. The "type" extra picks the stop when the screen opens: "on" takes the start
 * coordinates and name, and any other value takes the end ones. The right title-bar button toggles
 * between the two stops. Each toggle swaps the title, the button background and the label text,
 * moves the same label to the new point and recentres the map. The map manager is kept on the
 * application object, created only when absent, started in onCreate and onResume, and stopped in
 * onPause.
 */
package cn.o.bus.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.lanrenix.framecode.SettingManager;
import com.lanrenix.interf.Interfaces;
import com.lanrenix.ui.TitleBar;

/**
 * 上车/下车站点地图
 * Activity
 *
 */
public class OnOffMapActivity extends MapActivity {
    /**
     * The right-button handler moves this same view to the new point; it does not inflate a new
     * one.
     */
    View mPopView = null;

    MapView mMapView = null;

    /**
     * latb, lngb and name describe the stop now shown. They are copied from the start fields or
     * the end fields in onCreate and again on every right-button toggle, and both the label and
     * the map centre are built from them.
     */
    private Double latb = null;
    private Double lngb = null;
    private String name = null;
    private Double startLatb;
    private Double startLngb;
    private String startName;
    private Double endLatb;
    private Double endLngb;
    private String endName;
    private TitleBar titleBar = null;
    private SettingManager setting = null;
    private String cityId = "6";// 普通城市ID
    private Bundle bundle = null;
    private String titleText = null;
    /**
     * Drives the toggle: "off" switches to the start stop, and every other value switches to the
     * end stop.
     */
    private String type = null;// 按钮类型 on/off

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.on_off_map);

        // 实例化视图
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setButtonVisiable(R.id.btn_top_right, View.VISIBLE);
        titleBar.setTitleButtonBackground(R.id.btn_top_left,
                R.drawable.btn_back_bg);

        // Bundle.getDouble returns 0.0 for a missing key, so a missing coordinate extra centres
        // the map at 0 rather than failing.
        bundle = getIntent().getExtras();

        setting = SettingManager.getInstance(getApplication());
        cityId = setting.read("CURRENT_CITY_ID", "6");

        type = bundle.getString("type");
        startLatb = bundle.getDouble("startLatb");
        startLngb = bundle.getDouble("startLngb");
        startName = bundle.getString("startName");
        endLatb = bundle.getDouble("endLatb");
        endLngb = bundle.getDouble("endLngb");
        endName = bundle.getString("endName");

        // The caller must pass a "type" extra, because equals is called on it directly.
        if (type.equals("on")) {
            latb = startLatb;
            lngb = startLngb;
            name = startName;
            titleText = "上车地图";
            titleBar.setTitlebarText(titleText);
            // The right button gets the off-bus background while the start stop is shown, and the
            // on-bus background in the other branch. The toggle handler repeats this same pairing.
            titleBar.setTitleButtonBackground(R.id.btn_top_right,
                    R.drawable.btn_off_bus_bg);
        } else {
            latb = endLatb;
            lngb = endLngb;
            name = endName;
            titleText = "下车地图";
            titleBar.setTitlebarText(titleText);
            titleBar.setTitleButtonBackground(R.id.btn_top_right,
                    R.drawable.btn_on_bus_bg);
        }

        BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
        // The manager lives on the application object, so it is created and initialised with the
        // key only once. Later activities reuse it and only call start.
        if (app.mBMapMan == null) {
            app.mBMapMan = new BMapManager(getApplication());
            app.mBMapMan.init(app.mStrKey, new BMapApiDemoApp.MyGeneralListener());
        }
        app.mBMapMan.start();
        // 如果使用地图SDK，请初始化地图Activity
        super.initMapActivity(app.mBMapMan);
        MapView mapView = (MapView) findViewById(R.id.bmapView);
        mapView.setBuiltInZoomControls(true);

        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setDrawOverlayWhenZooming(true);
        // GeoPoint takes integer microdegrees. For example, a latitude of 23.125 becomes 23125000,
        // and the int cast truncates any further digits.
        GeoPoint point = new GeoPoint((int) (latb * 1E6), (int) (lngb * 1E6));
        mMapView.getController().setCenter(point);
        mMapView.getController().setZoom(16);

        // The view is inflated with no parent because it is attached to the map through addView
        // below.
        mPopView = super.getLayoutInflater().inflate(R.layout.popview, null);
        TextView tvSiteName = (TextView) mPopView.findViewById(R.id.tvSiteName);
        tvSiteName.setBackgroundResource(R.drawable.btn_entity_label);
        tvSiteName.setText(name);

        GeoPoint pt = new GeoPoint((int) (latb * 1E6), (int) (lngb * 1E6));
        // These layout params carry a GeoPoint and a TOP_LEFT alignment. They anchor the label's
        // top-left corner to the stop's geographic position rather than to a fixed screen
        // position.
        mMapView.addView(mPopView, new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, pt,
                MapView.LayoutParams.TOP_LEFT));
        mPopView.setVisibility(View.VISIBLE);

        titleBar
                .setOnTitleBarButtonClickListener(new Interfaces.OnTitleBarButtonClickListener() {

                    @Override
                    public void OnRightButtonClickListener(View v) {
                        // An "off" state switches to the start stop, and any other state switches
                        // to the end stop, so repeated taps alternate between the two.
                        if (type.equals("off")) {
                            type = "on";
                            latb = startLatb;
                            lngb = startLngb;
                            name = startName;
                            titleText = "上车地图";
                            titleBar.setTitleButtonBackground(R.id.btn_top_right,
                                    R.drawable.btn_off_bus_bg);
                        } else {
                            type = "off";
                            latb = endLatb;
                            lngb = endLngb;
                            name = endName;
                            titleText = "下车地图";
                            titleBar.setTitleButtonBackground(R.id.btn_top_right,
                                    R.drawable.btn_on_bus_bg);
                        }
                        // A view can have only one parent, and adding a view that is still
                        // attached throws. The label is therefore removed before it is re-added
                        // with the new point.
                        mMapView.removeView(mPopView);
                        titleBar.setTitlebarText(titleText);

                        TextView tvSiteName = (TextView) mPopView
                                .findViewById(R.id.tvSiteName);
                        tvSiteName.setBackgroundResource(R.drawable.btn_entity_label);
                        tvSiteName.setText(name);

                        // The new point is computed from the fields just swapped, using the same
                        // microdegree conversion as onCreate.
                        GeoPoint pt = new GeoPoint((int) (latb * 1E6), (int) (lngb * 1E6));
                        mMapView.addView(mPopView, new MapView.LayoutParams(
                                MapView.LayoutParams.WRAP_CONTENT,
                                MapView.LayoutParams.WRAP_CONTENT, pt,
                                MapView.LayoutParams.TOP_LEFT));
                        mPopView.setVisibility(View.VISIBLE);
                        // Only the centre moves; the zoom level the user set is kept.
                        mMapView.getController().setCenter(pt);
                    }

                    @Override
                    public void OnLeftButtonClickListener(View v) {
                        // The left button closes this screen.
                        finish();
                    }
                });
    }

    @Override
    protected void onPause() {
        BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
        // Relies on onCreate having created the shared manager. The manager is stopped here and
        // started again in onResume.
        app.mBMapMan.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
        app.mBMapMan.start();
        super.onResume();
    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route overlay is drawn on this map, only a single label.
        return false;
    }
}
