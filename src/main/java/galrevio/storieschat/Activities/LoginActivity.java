/*
 * Signs a user in with a login name and password, checks both fields before any request, and
 * leaves the request to AccountConnection.login, which is given the progress bar. On success,
 * signedInSuccessfully subscribes to the general topic, saves the session if Remember me is
 * checked, and replaces this screen with the home screen. The forgot password and create account
 * links are underlined, and each opens its own screen.
 */
package galrevio.storieschat.Activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrevio.storieschat.Activities.forgetpassword.ForgetPasswordActivity;
import galrevio.storieschat.Connections.AccountConnection;
import galrevio.storieschat.Models.UserModelInfo;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.SharedPreferences.LoginSession;

import com.google.firebase.messaging.FirebaseMessaging;

public class LoginActivity extends AppCompatActivity {

    private EditText loginDataEditText, passwordEditText;
    private CheckBox rememberMeCheckBox;

    private ProgressBar progressBar;

    private TextView forget;
    private Button create;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginDataEditText = (EditText) findViewById(R.id.login_data_edit_text);
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);

        rememberMeCheckBox = (CheckBox) findViewById(R.id.remember_me_check_box);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        initView();
    }

    /**
     * Takes a View so it can serve as a click handler. Each field is checked on its own, so an
     * empty login and an empty password can both show an error at once; the request goes out only
     * when both are filled.
     */
    public void signIn(View view) {

        String loginData = loginDataEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (loginData.isEmpty()) {
            loginDataEditText.setError(getString(R.string.field_required));
        }

        if (password.isEmpty()) {
            passwordEditText.setError(getString(R.string.field_required));
        }

        if (!loginData.isEmpty() && !password.isEmpty()) {

            // Shown before the request; signedInSuccessfully hides it again.
            progressBar.setVisibility(View.VISIBLE);

            AccountConnection.login(LoginActivity.this, loginData, password, ConfigurationFile
                    .getCurrentLanguage(LoginActivity.this), progressBar);
        }
    }

    public void forgotPassword(View view) {
        startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
    }

    public void createAccount(View view) {
        startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
    }

    /**
     * The user is stored through LoginSession only when Remember me is checked. finish keeps Back
     * from returning to the login screen.
     */
    public void signedInSuccessfully(UserModelInfo user) {

        FirebaseMessaging.getInstance().subscribeToTopic("/topics/stories_general_and");

        progressBar.setVisibility(View.GONE);

        if (rememberMeCheckBox.isChecked()) {
            LoginSession.saveData(LoginActivity.this, user);
        }

        startActivity(new Intent(LoginActivity.this, HomeActivity.class));
        finish();
    }
    /**
     * Adds the underline flag to the existing paint flags, so any flags already set are kept.
     */
    private void initView(){
        forget = (TextView) findViewById(R.id.forget);
        create = (Button) findViewById(R.id.create);

        create.setPaintFlags(create.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forget.setPaintFlags(forget.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
