package model;

/**
 * A promoted app, parsed by Gson from the "more_apps" JSON list.
 */
public class MoreApp {
	private String appName;
	private String iconUrl;
	private String packageName;

	public String getAppName() {
		return appName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getPackageName() {
		return packageName;
	}
}
