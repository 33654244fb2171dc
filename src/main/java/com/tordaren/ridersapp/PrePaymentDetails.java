/*
 * Shows the payment review screen before a recharge. onCreate styles the toolbar, shows the
 * default price, and loads the owner's phone and name from the first row of the local owner table.
 * The proceed button requires a chosen payment mode; for "payu" it reads the e-mail box and passes
 * phone, name, e-mail, amount and product name as string extras to PayuMoneyPaymentActivity. Back,
 * the toolbar arrow and cancel all open the home screen and finish this one.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PrePaymentDetails extends AppCompatActivity {

    private String phoneNumber;
    private String userName;
    private String userEmail = "";
    /**
     * Stays empty until the PayU radio button is checked, which is what the proceed check tests.
     */
    private String paymentMode = "";

    private TextView phoneView;
    private EditText emailInput;

    private RadioGroup paymentModeGroup;

    private Button cancelButton;
    private Button proceedButton;

    /**
     * Always the default price, since nothing else here changes it; it is sent as a string and
     * parsed back on the payment screen.
     */
    private double amount = AppConstantsClass.GeneralConstants.defaultPrice;
    private TextView amountView;

    private SQLiteDatabase database;

    /**
     * Opens home and finishes this activity instead of popping the back stack.
     */
    private void navigateBack()
    {
        Intent intent = new Intent(getBaseContext(), MainHomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Closes the database opened in onCreate; the null check covers an activity destroyed before
     * onCreate opened it.
     */
    @Override
    protected void onDestroy() {
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * The system back key goes through navigateBack rather than the default back-stack behaviour.
     */
    @Override
    public void onBackPressed() {
        navigateBack();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_payment_details);

        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);

        Toolbar rappToolbar=(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(rappToolbar);

        // The toolbar arrow goes through onBackPressed, so it behaves like the back key.
        rappToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        int actionBarTitleColor;

        // getColor(int) on Context needs API 23; older devices get a fixed white title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            actionBarTitleColor=getColor(R.color.colorPrimary);
            rappToolbar.setTitleTextColor(actionBarTitleColor);
        }
        else
        {
            actionBarTitleColor= Color.parseColor("#FFFFFF");
            rappToolbar.setTitleTextColor(actionBarTitleColor);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        int actionBarColor;

        // Context.getDrawable(int) needs API 21; older devices use an equivalent fixed colour
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            actionBarColor=R.color.colorBlueTheme4;
            Drawable myDrawable=getDrawable(actionBarColor);
            getSupportActionBar().setBackgroundDrawable(myDrawable);
        }
        else
        {
            actionBarColor= Color.parseColor("#2B64A2");
            Drawable colorDrawable = new ColorDrawable(actionBarColor);
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }

        // Status bar colouring needs API 21; translucent status is cleared so the colour shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        LayoutInflater inflater = getLayoutInflater();

        // A custom action bar view replaces the default title, which is switched off above.
        View alertLayout = inflater.inflate(R.layout.action_bar_layout_general, null);

        TextView appNameTextView = (TextView) alertLayout.findViewById(R.id.chat_activity_actionbar_appName);
        TextView subtitleTextView = (TextView) alertLayout.findViewById(R.id.chat_activity_actionbar_subtitle);
        subtitleTextView.setVisibility(View.GONE);
        appNameTextView.setText("Review Payment");

        getSupportActionBar().setCustomView(alertLayout);

        amountView = (TextView)findViewById(R.id.recharge_amount_value_textView);

        phoneView = (TextView)findViewById(R.id.phone_number_value_textView);

        emailInput = (EditText)findViewById(R.id.email_number_value_editView);

        paymentModeGroup = (RadioGroup)findViewById(R.id.payment_mode_radio_group);

        cancelButton = (Button)findViewById(R.id.cancel_recharge_button);
        proceedButton = (Button)findViewById(R.id.proceed_recharge_button);

        // Shows the constant directly with a " INR" suffix, so it matches the amount field only
        // while that field keeps its default.
        amountView.setText(String.valueOf(AppConstantsClass.GeneralConstants.defaultPrice)+" INR");

        // Must run before phoneView.setText, which shows the phone loaded here; with an empty
        // table the phone and name stay null.
        loadOwnerDetails();

        phoneView.setText(phoneNumber);

        paymentModeGroup.setOnCheckedChangeListener
                (
                        new RadioGroup.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
                            {
                                // Only the PayU button sets a mode, and nothing clears it once
                                // set.
                                if (checkedId == R.id.payu_payment_method_radioButton)
                                {
                                    paymentMode = "payu";
                                }
                            }
                        }
                );

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blocks proceeding until a mode was chosen; otherwise a toast asks for one.
                if (paymentMode.length() > 0)
                {
                    // The e-mail is read only at click time and may be empty; the payment screen
                    // replaces anything shorter than 8 characters.
                    userEmail = emailInput.getText().toString().trim();

                    if (paymentMode.equalsIgnoreCase("payu"))
                    {
                        Intent intent = new Intent(PrePaymentDetails.this,PayuMoneyPaymentActivity.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("keyUserPhone", phoneNumber);
                        bundle.putString("keyUserName", userName);
                        bundle.putString("keyUserEmail", userEmail);
                        // Passed as text because the payment screen reads it with getString and
                        // Double.parseDouble.
                        bundle.putString("keyAmount", String.valueOf(amount));
                        bundle.putString("keyProductName", "Trailmark");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Finishing removes the review screen, so the payment screen later returns
                        // to it by starting it again.
                        finish();
                    }
                }
                else
                {
                    Toast.makeText
                            (PrePaymentDetails.this,
                                    "Please select Payment mode",
                                    Toast.LENGTH_LONG).show();
                }



            }
        });

        // Cancel goes home, like back.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getBaseContext(),MainHomeActivity.class);
                startActivity(intent);
                finish();

            }
        });

    }

    /**
     * Reads phone and name from the first row of the owner table into the fields. It returns false
     * and leaves them unchanged when the table is empty, though onCreate ignores the result. The
     * cursor is closed on both paths.
     */
    private boolean loadOwnerDetails()
    {
        Cursor resultSet;
        resultSet = database.rawQuery("SELECT * FROM ridersapp_owner_table_local;", null);

        if (resultSet.getCount() > 0)
        {
            resultSet.moveToFirst();

            int indexOfPhoneNo = resultSet.getColumnIndexOrThrow("phoneno");
            int indexOfUserName= resultSet.getColumnIndexOrThrow("username");

            phoneNumber = resultSet.getString(indexOfPhoneNo);
            userName = resultSet.getString(indexOfUserName);

            resultSet.close();

            return true;
        }
        else
        {
            resultSet.close();

            return false;
        }
    }
}
