/*
 * Shows the account recharge screen: onCreate themes the toolbar and status bar, installs a custom
 * action bar view titled "Recharge Account", shows the default price in INR and wires the recharge
 * button to PrePaymentDetails. Leaving through back or the toolbar's navigation icon opens
 * MainHomeActivity with the "MoreFragment" extra and a slide animation.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ChargesActivity extends AppCompatActivity {

    @Override
    public void onBackPressed()
    {
        Intent intentMonthlySummary = new Intent(this, MainHomeActivity.class);
        // Names the fragment that MainHomeActivity is asked to show when this screen is left.
        intentMonthlySummary.putExtra("callNextFragment", "MoreFragment");
        startActivity(intentMonthlySummary);

        // Called straight after startActivity so these enter and exit animations replace the
        // default transition for this switch.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charges);

        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        // The navigation icon calls onBackPressed, so both ways out share the same intent, extra
        // and animation.
        tb.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        // Context.getColor(int) exists only from API 23; older devices get a fixed white title
        // colour instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            tb.setTitleTextColor(getColor(R.color.colorPrimary));
        }
        else
        {
            tb.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        // setSupportActionBar above must come first, or getSupportActionBar() has no bar to
        // return. The built-in title is hidden because the inflated custom view below supplies the
        // title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }
        else
        {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2B64A2")));
        }

        // Status bar colouring needs API 21: the translucent flag is cleared and system bar
        // backgrounds are enabled so setStatusBarColor takes effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; the MATCH_PARENT layout params passed to setCustomView below
        // make it fill the action bar.
        View actionBarView = inflater.inflate(R.layout.action_bar_layout_general, null);

        TextView actionBarText1 = (TextView)actionBarView.findViewById(R.id.chat_activity_actionbar_appName);
        TextView actionBarText2 = (TextView)actionBarView.findViewById(R.id.chat_activity_actionbar_subtitle);
        actionBarText2.setVisibility(View.GONE);
        actionBarText1.setText("Recharge Account");

        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,Toolbar.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setCustomView(actionBarView, lp);

        Button rechargeNowButton = (Button)findViewById(R.id.recharge_now_button);
        rechargeNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentPayment = new Intent(ChargesActivity.this, PrePaymentDetails.class);
                startActivity(intentPayment);
                // finish() drops this screen, so leaving the payment screen does not come back
                // here.
                finish();
            }
        });

        TextView rechargeAmountText = (TextView)findViewById(R.id.recharge_amount_textView);

        // The shown amount comes from GeneralConstants.defaultPrice, with " INR" appended.
        rechargeAmountText.setText(AppConstantsClass.GeneralConstants.defaultPrice + " INR");
    }
}
