package com.qualeto.android.config;

import org.acra.annotation.ReportsCrashes;

/**
 * The app's start, named in the manifest.
 */
@ReportsCrashes(formKey = "")
public class MainApplication extends AbstractMainApplication {
	@Override
	public ModuleConfig moduleConfig() {
		return new AppModuleConfig(this);
	}
}
