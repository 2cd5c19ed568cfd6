/*
 * Login screen that takes a phone number and password, or QR-code auto-login data, sends them
 * through LoginViewModel and reacts to the UserBean it publishes. A status of "1" logs an
 * analytics login event. If one household comes back, it is stored straight into CustInfo; if
 * several come back, SelectAcActivity opens and the one picked there is stored when its result
 * returns. Storing always empties CustInfo first, and the activity then finishes with RESULT_OK
 * for its caller. Form validation runs through a second LiveData that enables the login button and
 * shows field errors.
 */
package net.brinotor.app_apartment2_android.ui.login;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.brinotor.app_apartment2_android.ForgetPwdActivity;
import net.brinotor.app_apartment2_android.QRCodeActivity;
import net.brinotor.app_apartment2_android.QrCodeRegActivity;
import net.brinotor.app_apartment2_android.R;
import net.brinotor.app_apartment2_android.bean.UserBean;
import net.brinotor.app_apartment2_android.db.MyDBHelper;

public class LoginActivity extends AppCompatActivity {


    private LoginViewModel loginViewModel;
    private MyDBHelper myDBHelper;
    private SQLiteDatabase db;
    private InputMethodManager imm;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    int QRCODE_REQUEST = 966;
    int FORGETPWD_REQUEST = 967;
    int SELECT_AC = 300;
    /**
     * UserBean from the last successful login, kept so onActivityResult can pair it with the
     * household chosen in SelectAcActivity.
     */
    UserBean userBean_;
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_login);

        // Starts the registration screen and calls finish(). finish only marks the activity to
        // close after this callback, so the setup below still runs.
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, QrCodeRegActivity.class);
        startActivity(intent);
        finish();


        myDBHelper = new MyDBHelper(LoginActivity.this);
        // Writable database that writeLoginToDB hands to myDBHelper's delete helper and then
        // inserts into.
        db = myDBHelper.getWritableDatabase();

        imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        loginViewModel = ViewModelProviders.of(this)
                .get(LoginViewModel.class);

        loginViewModel.getToken();



        final EditText usernameEditText = findViewById(R.id.username);
        final EditText passwordEditText = findViewById(R.id.password);
        final Button loginButton = findViewById(R.id.login);
        final Button qrloginButton = findViewById(R.id.bt_qrlogin);
        final Button forget_pwdButton = findViewById(R.id.bt_forget_pwd);

        final Button qr_regButton = findViewById(R.id.bt_qr_reg);

        final ProgressBar loadingProgressBar = findViewById(R.id.loading);

        // MULTIPLY blends the color into each button's background drawable as a tint.
        loginButton.getBackground().setColorFilter(0xFF0077AF, PorterDuff.Mode.MULTIPLY);
        qrloginButton.getBackground().setColorFilter(0xFF0077AF, PorterDuff.Mode.MULTIPLY);
        forget_pwdButton.getBackground().setColorFilter(0xFF0077AF, PorterDuff.Mode.MULTIPLY);
        qr_regButton.getBackground().setColorFilter(0xFF0077AF, PorterDuff.Mode.MULTIPLY);

        // Fires after loginDataChanged updates the form state. The button is enabled only while
        // the state reports valid data, and each error is a string resource id resolved with
        // getString.
        loginViewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(@Nullable LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }
                loginButton.setEnabled(loginFormState.isDataValid());
                if (loginFormState.getUsernameError() != null) {
                    usernameEditText.setError(getString(loginFormState.getUsernameError()));
                }
                if (loginFormState.getPasswordError() != null) {
                    passwordEditText.setError(getString(loginFormState.getPasswordError()));
                }
            }
        });

        loginViewModel.getLoginResult().observe(this, new Observer<UserBean>() {
            @Override
            public void onChanged(@Nullable UserBean userBean) {
                if (userBean == null) {
                    return;
                }
                // Hides the spinner for any non-null result, success or failure.
                loadingProgressBar.setVisibility(View.GONE);

                // Status "0" is a failed login, and its server message is shown as a toast. Values
                // other than "0" and "1" fall through with no action.
                if (userBean.getStatus().equals("0")){
                    showLoginFailed(userBean.getMessage());
                }

                if (userBean.getStatus().equals("1") ){


                    // Stored before goToSelectAc because SelectAcActivity returns only the chosen
                    // Content. writeLoginToDB also needs the user type and role id from this bean.
                    userBean_=userBean;

                    Bundle params = new Bundle();
                    // The event's method parameter carries the typed username text.
                    params.putString("method",usernameEditText.getText().toString());
                    mFirebaseAnalytics.logEvent("login", params);

                    // More than one Content means the account has several households and the user
                    // must pick one. For example, size 3 opens the picker, while size 1 goes
                    // straight to storing get(0).
                    if (userBean.getContent().size() > 1){

                        goToSelectAc(userBean);
                    }else {

                        goToMainList(userBean);
                    }
                }
            }
        });

        // Runs after both observers are registered, so an auto-login started from the launching
        // intent delivers its result to them.
        checkIntent();

        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An edit to either field re-validates both values together.
                loginViewModel.loginDataChanged(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        };
        usernameEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action logs in without showing the spinner. Returning false
                // leaves the event unconsumed, so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    loginViewModel.login(usernameEditText.getText().toString(),
                            passwordEditText.getText().toString());
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the soft keyboard off before the request when the input method is
                // active.
                if (imm.isActive()){
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }

                loadingProgressBar.setVisibility(View.VISIBLE);
                loginViewModel.login(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        });

        qrloginButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, QRCodeActivity.class);   //QR Code 登入
                startActivityForResult(intent, QRCODE_REQUEST);
            }
        });

        forget_pwdButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, ForgetPwdActivity.class);     //忘記密碼
                startActivityForResult(intent, FORGETPWD_REQUEST);
            }
        });

        qr_regButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, QrCodeRegActivity.class);     //註冊
                startActivityForResult(intent, QRREG_REQUEST);
            }
        });
    }

    int QRREG_REQUEST = 966;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so nothing is stored and this activity stays
        // open.
        if (resultCode == Activity.RESULT_OK) {

            if(requestCode==QRCODE_REQUEST) {

                // QRCodeActivity returns AUTO_LOGIN with PHONE and PWD. Missing keys fall back to
                // false and empty strings, so a login runs only when the flag is true.
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    if (bundle.getBoolean("AUTO_LOGIN",false)) {
                        String myPhone = bundle.getString("PHONE","");
                        String myPwd = bundle.getString("PWD","");

                        loginViewModel.login(myPhone, myPwd);
                    }
                }
            } else if (requestCode == SELECT_AC) {
                // SelectAcActivity returns the chosen household as a serializable Content extra.
                Log.d("999999", "9999 "+((UserBean.Content)data.getSerializableExtra("Content")).getSaNickname());
                // Stores that household with the bean kept from the login result, then closes with
                // RESULT_OK like the single-household path.
                writeLoginToDB(userBean_,(UserBean.Content)data.getSerializableExtra("Content"));
                setResult(Activity.RESULT_OK);
                finish();
            }

        }
    }

    /**
     * Reads the same AUTO_LOGIN, PHONE and PWD extras as the QR result, but from the intent that
     * started this activity, so another screen can trigger a login directly.
     */
    private void checkIntent(){

        if (getIntent() != null){
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("AUTO_LOGIN",false)) {
                    String myPhone = bundle.getString("PHONE","");
                    String myPwd = bundle.getString("PWD","");
                    loginViewModel.login(myPhone, myPwd);
                }
            }
        }
    }

    private void updateUiWithUser(UserBean userBean) {
        String welcome = getString(R.string.welcome);

        Toast.makeText(getApplicationContext(), welcome, Toast.LENGTH_LONG).show();
    }

    private void showLoginFailed(String errString) {
        Toast.makeText(getApplicationContext(), errString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the stored user. CustInfo is emptied first, so the table holds at most this one row
     * after the insert.
     */
    private void writeLoginToDB(UserBean userBean, UserBean.Content content){
        myDBHelper.delUserData(db);

        ContentValues contentValues = new ContentValues();
        // Credentials come from the mobile number when it is non-empty, otherwise from the virtual
        // account. For example, mobile "" with virtual account "v1" stores v1 and the virtual
        // password in sa_mobile and sa_password. If both are empty, the mobile pair is stored as
        // it is.
        if (content.getSaMobile().length() > 0){
            contentValues.put("sa_mobile",content.getSaMobile());
            contentValues.put("sa_password",content.getSaPassword());

        } else if (content.getVirtualAccount().length() > 0) {
            contentValues.put("sa_mobile",content.getVirtualAccount());
            contentValues.put("sa_password",content.getVirtualPassword());
        } else {
            contentValues.put("sa_mobile",content.getSaMobile());
            contentValues.put("sa_password",content.getSaPassword());
        }

        contentValues.put("ac_no",content.getAcNo());
        contentValues.put("sa_no",content.getSaNo());

        contentValues.put("ac_name",content.getAcName());
        contentValues.put("sa_nickname",content.getSaNickname());
        contentValues.put("pic_data",content.getPicData());

        contentValues.put("sa_info",content.getSaInfo());
        contentValues.put("sa_name",content.getSaName());
        contentValues.put("apartment_no",content.getApartmentNoStr());
        contentValues.put("floor_no",content.getFloorNo());
        contentValues.put("building_no",content.getBuildingNo());
        contentValues.put("building_name",content.getBuildingName());
        // user_type and role_id come from the top-level bean rather than the household, so they
        // are the same for every household on the account.
        contentValues.put("user_type", userBean.getUserType());
        contentValues.put("role_id", userBean.getRoleId());

        // The virtual fields are also kept in their own columns, even when they were copied into
        // sa_mobile above.
        contentValues.put("virtual_account",content.getVirtualAccount());
        contentValues.put("virtual_password",content.getVirtualPassword());

        db.insert("CustInfo",null,contentValues);
    }

    private void goToSelectAc(UserBean userBean){
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, SelectAcActivity.class);
        intent.putExtra("TypeTag", "TAG_SELECT_AC");
        intent.putExtra("UserBean", userBean);

        startActivityForResult(intent,SELECT_AC);
    }

    private void goToMainList(UserBean userBean){
        // Single-household path: stores the first Content and returns RESULT_OK to the caller.
        writeLoginToDB(userBean,userBean.getContent().get(0));
        setResult(Activity.RESULT_OK);
        finish();
    }
}
