/*
 * Base for activities that need a signed-in user; shouldBlock opens the login component and
 * finishes when no user is logged in, returning true so the caller can stop.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Utils;

public abstract class LoginAccessActivity extends TrackedRoboActivity {
    @Inject
    protected BaseUserService userService;

    protected boolean shouldBlock() {
        if (!userService.isLoggedIn()) {
            Utils.startActivity(this, R.string.uri_login_component, null);
            finish();
            return true;
        }
        return false;
    }
}
