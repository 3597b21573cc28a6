/*
 * Login screen that checks the typed email and password before starting a LoginTask, plus a
 * register button that opens registration. Each button builds a LoginHandler whose doLogin holds
 * its action and hands it to performLogin from the base class. Both pass the inherited
 * remainInCurrentActivity flag along.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_EB7rWPsc.R;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseLoginActivity {
    @InjectView(R.id.email)
    private EditText emailField;
    @InjectView(R.id.password)
    private EditText passwordField;
    @Inject
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setTitle(getString(R.string.login));
    }

    @Override
    public void clickOnLoginBtn(View view) {
        new LoginHandler() {
            @Override
            protected void doLogin() {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                ValidatorHelper validatorHelper = new ValidatorHelper();
                // validate returns the helper itself so checks chain; only the first error found
                // is shown to the user.
                validatorHelper.validate(ValidatorHelper.EMAIL_VALIDATOR, email)
                        .validate(ValidatorHelper.PASSWORD_VALIDATOR, password);
                if (validatorHelper.hasError()) {
                    ToastUtil.show(LoginActivity.this, validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
                } else {
                    // The credentials go to the task as execute parameters, in email-then-password
                    // order.
                    new LoginTask(LoginActivity.this, remainInCurrentActivity).execute(email, password);
                }
            }
        }.performLogin();
    }

    public void clickOnRegisterBtn(View view) {
        new LoginHandler() {
            @Override
            protected void doLogin() {
                // The null third argument is passed through to RegistrationActivity unchanged.
                RegistrationActivity.startFrom(LoginActivity.this, remainInCurrentActivity, null);
            }
        }.performLogin();
    }
}
