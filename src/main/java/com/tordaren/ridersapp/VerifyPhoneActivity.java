/*
 * Verifies the user's phone number by SMS through Firebase phone authentication and, once the user
 * is signed in, passes the numbers, preset name and a device identifier on to UserName. onCreate
 * starts a background lookup of the advertising id, initialises Firebase, reads the intent extras
 * and requests a code at once. The verification callbacks either auto-fill and verify an arriving
 * code or sign in with an instantly verified credential, and each path that goes on ends in
 * signInWithCredential, which opens UserName on success. Only onCodeSent sets verificationId, so
 * manual verification shows a message until a code has been sent.
 */
package com.tordaren.ridersapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

public class VerifyPhoneActivity extends AppCompatActivity {
    /**
     * Null until onCodeSent runs; verifyCode needs it to build a credential.
     */
    private String verificationId;
    private EditText codeEditText;
    private FirebaseAuth firebaseAuth;
    /**
     * Set by onCodeSent; onVerificationCompleted uses it to choose between filling in and
     * verifying the code and signing in with the credential directly.
     */
    private boolean codeSent = false;
    private String phoneNo;
    private String userName;
    private String phoneNoWTCode;
    /**
     * Written by the lookup thread and read on the main thread when the UserName intent is built,
     * so volatile makes the latest write visible there; if sign-in finishes first, "NOT_AVAILABLE"
     * is passed on.
     */
    private volatile String phoneImei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);

        // Falls back to "NOT_AVAILABLE" when the id is null or empty, or when the lookup throws
        // for any reason, so UserName always receives a non-empty value. The lookup may not run
        // on the main thread, so it runs on its own; until it ends the value is "NOT_AVAILABLE".
        phoneImei = "NOT_AVAILABLE";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //getting the advertising id, used as phone imei; set only once it is a value
                    String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
                    if (advertisingId != null && !advertisingId.isEmpty())
                    {
                        phoneImei = advertisingId;
                    }

                } catch (Exception e) {
                    // stays "NOT_AVAILABLE"
                }
            }
        }).start();

        // The default app must be initialised before FirebaseAuth.getInstance below can return its
        // auth instance.
        FirebaseApp.initializeApp(this);

        firebaseAuth = FirebaseAuth.getInstance();

        //getting views
        codeEditText = (EditText) findViewById(R.id.editTextCode);

        //getting mobile number from the previous activity
        //Get the bundle
        Bundle bundle = getIntent().getExtras();

        //Extract the data…
        if(bundle != null) {
            // These values are only forwarded unchanged to UserName; phoneNo is also the number a
            // code is requested for.
            phoneNo = bundle.getString("intentPhoneNo");
            phoneNoWTCode = bundle.getString("intentPhoneNoWTCode");
            userName = bundle.getString("intentUserName");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        }else{
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = (LayoutInflater) this
                .getLayoutInflater();
        View v = inflator.inflate(R.layout.chat_action_bar_layout, null);
        ImageView actionbarImage1 = v.findViewById(R.id.chat_activity_actionbar_image1);
        TextView actionbarAppName = v.findViewById(R.id.chat_activity_actionbar_appName);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }else{
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
// clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorBlueTheme4Dark));
        }

        //sending verification code to the phone number
        sendVerificationCode(phoneNo);

        // The manual path for a code the user types in.
        findViewById(R.id.buttonSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = codeEditText.getText().toString().trim();

                // Rejects input shorter than six characters; longer input is not rejected here and
                // goes on to verifyCode.
                if (code.isEmpty() || code.length() < 6) {

                    codeEditText.setError("Enter valid code");
                    codeEditText.requestFocus();
                    return;
                }
                // Signs out any current Firebase user before the new credential is tried.
                firebaseAuth.signOut();
                //verifying the code entered manually
                verifyCode(code);
            }
        });
    }

    /**
     * The result arrives later through verificationCallbacks, so this returns before any code is
     * sent or verification completes.
     */
    private void sendVerificationCode(String number) {

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                number,        //first parameter is user's mobile number
                60,        //second parameter is the timeout limit (in seconds)
                TimeUnit.SECONDS,    //unit of timeout limit
                TaskExecutors.MAIN_THREAD,    //executor that runs the callbacks
                verificationCallbacks);
    }

    /**
     * On success, forwards the four values as extras to UserName and finishes, so back does not
     * return here. On failure, shows a generic toast and, for an invalid-credentials exception, a
     * second, more specific one.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful()) {

                            Intent intent = new Intent(VerifyPhoneActivity.this, UserName.class);

                            intent.putExtra("intentPhoneNo", phoneNo);
                            intent.putExtra("intentPhoneNoWTCode", phoneNoWTCode);
                            intent.putExtra("intentUserName", userName);
                            intent.putExtra("intentPhoneImei", phoneImei);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Not valid code.", Toast.LENGTH_LONG).show();

                            if (task.getException() instanceof com.google.firebase.auth.FirebaseAuthInvalidCredentialsException) {
                                Toast.makeText(getApplicationContext(), "Invalid code entered.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Created as a field initialiser, before onCreate runs, so it is ready when
     * sendVerificationCode passes it to Firebase.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {

            // getSmsCode is null when the number was verified without an SMS; if codeSent is
            // already true, such a credential is ignored.
            String code = credential.getSmsCode();
            FirebaseAuth.getInstance().signOut();

            if (codeSent) {
                if (code != null) {
                    //set the code which is obtained from the firebase server
                    codeEditText.setText(code);
                    //verify the code received
                    verifyCode(code);
                }
            }else {
                //sign in with the instantly verified credential, which forwards on success
                signInWithCredential(credential);
            }
        }

        @Override
        public void onVerificationFailed(@NonNull FirebaseException e) {
            // The Firebase message is shown as it is; nothing is retried, and the user can only
            // type a code if one was already sent.
            Toast.makeText(VerifyPhoneActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCodeSent(@NonNull String s, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);
            verificationId = s;
            codeSent = true;
            Toast.makeText(VerifyPhoneActivity.this, "Verification code sent", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Builds a credential from the stored verification id and the given code; with no id yet,
     * because no code has been sent, it only shows a message.
     */
    private void verifyCode(String code) {
        if (verificationId == null) {
            Toast.makeText(VerifyPhoneActivity.this, "Verification code not sent yet.", Toast.LENGTH_LONG).show();
            return;
        }
        //creating the credential
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);

        //signing the user
        signInWithCredential(credential);
    }
}
