/*
 * Takes a four-character reset code typed into four separate boxes and forwards it, with the
 * email, to the new-password screen; the code itself is not checked here. The email arrives in the
 * intent extras and is shown on screen. Text watchers move focus from box to box as characters are
 * typed, and the continue button joins the four boxes in order. The screen finishes after
 * forwarding, so going back from the next screen does not return here.
 */
package galrevio.storieschat.Activities.forgetpassword;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.R;

public class SubmitCodeActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backImage;
    /**
     * Null when the intent has no extras or no "email" key; it is passed on unchanged either way.
     */
    String email;

    TextView titletoolbar;
    private Button continueBtn;
    private LinearLayout emailEditTextlayout;
    private CardView continueCardView;
    private TextInputEditText firstNumberEditText;
    private TextInputEditText secoundNumberEditText;
    private TextInputEditText thirdNumberEditText;
    private TextInputEditText frthNumberEditText;
    private TextView enterNumberTXT;
    private TextView emailtext;
    private TextView forgetText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_codectivity);
        initView();
    }

    void initView() {
        emailtext = findViewById(R.id.emailtext);
        forgetText = findViewById(R.id.forgetText);
        enterNumberTXT = findViewById(R.id.enterNumberTXT);
        emailEditTextlayout = findViewById(R.id.email_edit_textlayout);
        firstNumberEditText = findViewById(R.id.first_number_editText);
        secoundNumberEditText = findViewById(R.id.secound_number_editText);
        thirdNumberEditText = findViewById(R.id.third_number_editText);
        frthNumberEditText = findViewById(R.id.frth_number_editText);
        continueCardView = findViewById(R.id.continueCardView);
        continueBtn = findViewById(R.id.continue_btn);
        titletoolbar = findViewById(R.id.toolbar_title);
        backImage = findViewById(R.id.back_image);
        titletoolbar.setVisibility(View.GONE);
        // Only the back arrow uses the activity's onClick; the continue button gets its own
        // listener below.
        backImage.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            email = bundle.getString("email");
            emailtext.setText(email);
        }
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the boxes from first to fourth, so 1, 2, 3, 4 gives "1234". Only the
                // combined length is tested: with 1, 2, 3 and an empty fourth box the length is 3
                // and the toast is shown.
                String code = firstNumberEditText.getText().toString() + secoundNumberEditText.getText().toString() + thirdNumberEditText.getText().toString() + frthNumberEditText.getText().toString();
                // the server checks the typed code with the new password
                if (code.length() == 4) {
                    Intent intent = new Intent(SubmitCodeActivity.this, SubmitNewPasswordActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("email", email);
                    extras.putString("code", code);
                    intent.putExtras(extras);
                    startActivity(intent);
                    finish();
                } else {

                    Toast.makeText(SubmitCodeActivity.this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                }

            }
        });
        // Each watcher moves focus one box forward; the fourth box has no successor, so its
        // watcher does nothing.
        firstNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so typing one digit moves focus
                // on. Deleting (count 0) or pasting several characters at once leaves focus where
                // it is.
                if (count == 1) {
                    secoundNumberEditText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        secoundNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1) {
                    thirdNumberEditText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        thirdNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1) {
                    frthNumberEditText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        frthNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    @Override
    public void onClick(View v) {
        if (v == backImage) {
            onBackPressed();
        }
    }
}
