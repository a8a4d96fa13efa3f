/*
 * Holds one shared host for an activity. Callers fill the static activity, settings and properties
 * first; a subclass constructor then copies them into final per-instance fields and registers
 * itself as the shared instance. Start, stop and menu visibility are passed on to hooks the
 * subclass supplies.
 */
package host;

import android.app.Activity;
import android.view.Menu;

import config.Settings;

import java.util.Properties;

public abstract class ActivityHost {
	public static ActivityHost instance;
	public static Settings settings;
	public static Activity activity;
	public static Properties properties;

	/**
	 * Field initializers run during construction, so the static activity must be set before a
	 * subclass is built, or getActivity returns null for good.
	 */
	private final Activity hostActivity = activity;
	private final Settings hostSettings = settings;
	private final Properties hostProperties = properties;

	protected ActivityHost() {
		instance = this;
	}

	private Menu menu;

	public void setMenu(Menu m) {
		menu = m;
	}

	protected abstract void updateMenu(boolean show);

	public final void setMenuVisible(boolean visible) {
		updateMenu(visible);
	}

	public final void startHost() {
		onHostStart();
	}

	public final void stopHost() {
		onHostStop();
	}

	protected abstract void onHostStart();

	protected abstract void onHostStop();

	public Activity getActivity() {
		return hostActivity;
	}
}
