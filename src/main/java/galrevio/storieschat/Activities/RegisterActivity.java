/*
 * Collects sign-up details, checks them locally, and hands a valid form to
 * AccountConnection.register with the stored language while progressBar spins. A terms dialog can
 * be opened separately. It fetches the settings resource through WebRequestOkHttp, and the reply
 * comes back through onCallBackResult, which parses it with Gson on the UI thread and fills the
 * dialog text. termsProgressBar and termAndConditionsTextView are shared between
 * showTermsConditions and that callback, so they must be set before the request starts.
 * registeredSuccessfully and registeredFailure are the two public outcomes of a sign-up: one
 * closes the screen, the other puts server messages on the fields.
 */
package galrevio.storieschat.Activities;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Connections.AccountConnection;
import galrevio.storieschat.Connections.WebRequestOkHttp;
import galrevio.storieschat.Models.RegisterLoginModel;
import galrevio.storieschat.Models.SettingsModel;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.ConfigurationFile;
import galrevio.storieschat.Utilities.BaseActivity;
import galrevio.storieschat.Utilities.GlobalVariables;
import galrevio.storieschat.Utilities.ResourceUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class RegisterActivity extends BaseActivity {
    private Toolbar mainToolbar;
    private TextView toolbarTitle ;
    private ProgressBar progressBar;
    private ImageView backImage;
    private EditText usernameEditText,emailEditText,passwordEditText,confirmPasswordEditText;
    private CheckBox termsAndConditionsCheckBox;
    /**
     * Reassigned each time the terms dialog opens, so a late reply writes into the most recently
     * shown dialog.
     */
    ProgressBar termsProgressBar ;
    TextView termAndConditionsTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mainToolbar = (Toolbar)findViewById(R.id.main_toolbar);
        toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.create_account));
        backImage = (ImageView)findViewById(R.id.back_image);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setSupportActionBar(mainToolbar);
        usernameEditText = (EditText)findViewById(R.id.username_edit_text);
        emailEditText = (EditText)findViewById(R.id.email_edit_text);
        passwordEditText = (EditText)findViewById(R.id.password_edit_text);
        confirmPasswordEditText = (EditText)findViewById(R.id.confirm_password_edit_text);
        termsAndConditionsCheckBox = (CheckBox)findViewById(R.id.terms_and_conditions_check_box);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

    }

    /**
     * Every field check runs even after one fails, so all empty fields show their errors at once;
     * valid only stays true when none fails.
     */
    public void signUp(View view){
        String username = usernameEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        boolean valid = true;
        if (username.isEmpty()){
            usernameEditText.setError(getString(R.string.field_required));
            valid = false;
        }
        if (email.isEmpty()){
            emailEditText.setError(getString(R.string.field_required));
            valid = false;
        }
        if (password.isEmpty()){
            passwordEditText.setError(getString(R.string.field_required));
            valid = false;
        }
        if (confirmPassword.isEmpty()){
            confirmPasswordEditText.setError(getString(R.string.field_required));
            valid = false;
        }
        // Mismatch is tested only when both passwords are filled, so an empty field keeps its
        // required error instead of having it overwritten. For example "abc" and "abd" flag the
        // confirm field.
        if ((!password.isEmpty()) && (!confirmPassword.isEmpty()) && (!password.equals(confirmPassword))){
            confirmPasswordEditText.setError(getString(R.string.passwords_not_match));
            valid = false;
        }
        if (valid){
            // The terms checkbox is consulted only after the fields pass; an unchecked box gives a
            // toast and sends no request.
            if (!termsAndConditionsCheckBox.isChecked()){
                Toast.makeText(this,getString(R.string.check_terms_conditions),Toast.LENGTH_LONG).show();
            }else {
                progressBar.setVisibility(View.VISIBLE);
                AccountConnection.register(this,username,password,email, ConfigurationFile.getCurrentLanguage(this),progressBar);
            }
        }
    }
    /**
     * A new dialog view is inflated on each call, so the terms are fetched again every time the
     * dialog opens.
     */
    public void showTermsConditions(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View alertView = getLayoutInflater().inflate(R.layout.dialog_terms_conditions,null);
        builder.setView(alertView);
        termAndConditionsTextView = (TextView)alertView.findViewById(R.id.terms_and_conditions_text);
        termsProgressBar = (ProgressBar)alertView.findViewById(R.id.progressBar);
        // The spinner is shown before getTerms so it is visible while the request runs.
        // termsProgressBar is handed to that request.
        termsProgressBar.setVisibility(View.VISIBLE);
        getTerms();
        builder.setTitle(getString(R.string.terms_conditions));
        builder.create().show();

    }
    /**
     * Hides the spinner shown by signUp and closes the screen, returning to whatever activity
     * started it.
     */
    public void registeredSuccessfully(){
        progressBar.setVisibility(View.GONE);
        finish();
    }
    /**
     * Each field gets only the first message of its list; a null list leaves that field untouched.
     */
    public void registeredFailure(RegisterLoginModel.RegisterErrorModel errorModel){
        if (errorModel.username!=null)
            usernameEditText.setError(errorModel.username.get(0));
        if (errorModel.email!=null)
            emailEditText.setError(errorModel.email.get(0));
    }

    /**
     * With no network the request is never made and a toast is shown instead.
     */
    private void getTerms() {
        if (ResourceUtil.isNetworkAvailable(this)){
            new WebRequestOkHttp(this
                    , (GlobalVariables.SERVER_URL + "/v1/api/settings?lang=" + ConfigurationFile.getCurrentLanguage(this))
                    , null,
                    GlobalVariables.tags.GetTerms, GlobalVariables.RequestType.Get,termsProgressBar,true);

        }else {
            Toast.makeText(this,getString(R.string.network_error),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCallBackResult(final String response,final GlobalVariables.tags tag) {
        try {
            // Views may only be touched on the UI thread, so parsing and display run inside
            // runOnUiThread, which runs the block at once if already on that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Replies for other tags are ignored here.
                        if (tag == GlobalVariables.tags.GetTerms) {
                            Type type = new TypeToken<SettingsModel>() {
                            }.getType();
                            SettingsModel settingsModel = new Gson().fromJson(response, type);

                            // A reply with success false leaves the dialog text as it was; a parse
                            // failure lands in the catch below and shows a generic error toast.
                            if (settingsModel.success) {
                                termAndConditionsTextView.setText(settingsModel.data.usage_conditions);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(RegisterActivity.this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }catch (Exception e){

            e.printStackTrace();

        }
    }
}
