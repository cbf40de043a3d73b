/* Part of the phone that Robolectric plays for the tests and the start (no app code): Robolectric's own
 * TabActivity/TabHost shadows never create a tab's child activity, so these empty shadows let the real
 * framework code run instead. robolectric.properties names them. */
package host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public class TabShadows {
	@Implements(ActivityGroup.class)
	public static class PlainActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class PlainTabActivity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class PlainTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class PlainTabSpec {
	}

	/**
	 * isSdkSandboxActivityIntent always returns false here, so no intent is taken for an SDK
	 * sandbox activity, whatever the framework method would decide.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
