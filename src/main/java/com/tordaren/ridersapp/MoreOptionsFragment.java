/*
 * Builds the More Options screen. On view creation it opens the app's local SQLite database, reads
 * the owner's referral code once, closes the database, styles the host activity's toolbar and
 * status bar, and attaches a click handler to each menu block and link. The referral code is kept
 * in a field that feeds both the label under the menu and the share text, so it is loaded before
 * any handler can run. The handlers start other activities, a share chooser, an email composer or
 * a help dialog. The two legal links are turned into URLs only when tapped, by running decrypt on
 * Base64 AES text.
 */
package com.tordaren.ridersapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MoreOptionsFragment extends Fragment {

    /**
     * Usable only inside onCreateView, between the open call and the close right after
     * loadReferralCode; no click handler reads it.
     */
    private SQLiteDatabase database;
    private TextView ownerReferralCodeView;
    /**
     * Stays empty when the owner table has no rows. Empty hides the referral label and leaves the
     * code out of the share text.
     */
    private String referralCode = "";
    private LinearLayout transactionsBlock, dailyCommuteSettingsBlock, settingsBlock, helpSupportBlock, referAppBlock, accountRechargeBlock;
    /**
     * Display size in pixels, captured once at view creation. The help handler takes 80 percent of
     * each, e.g. a width of 1080 gives (1080*80)/100 = 864.
     */
    private int screenWidth, screenHeight;
    /**
     * Kept as a field because the close button's listener is built before create assigns the
     * dialog, and it reads the dialog only when tapped.
     */
    private AlertDialog referHelpDialog;

    /**
     * Needs database to be open, which is why onCreateView calls it before closing the database.
     */
    private void loadReferralCode() {
        Cursor ownerDetails = database.rawQuery("SELECT * FROM ridersapp_owner_table_local;", null);
        int rows = ownerDetails.getCount();
        if (rows > 0) {
            // A new cursor sits before the first row, so one moveToNext lands on row 0. Any
            // further rows are ignored.
            ownerDetails.moveToNext();
            // getColumnIndexOrThrow throws if the table has no such column, rather than returning
            // -1.
            referralCode = ownerDetails.getString(ownerDetails.getColumnIndexOrThrow("user_referral_code"));
        }
        // Closed whether or not a row was found, so an empty table leaks no cursor.
        ownerDetails.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_more, container, false);

        // MODE_PRIVATE keeps the database file private to the app. The same name from
        // AppConstantsClass is what the rest of the app uses to reach its local tables.
        database = getActivity().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);

        // getSize fills the Point with the display's usable area in pixels, which becomes
        // screenWidth and screenHeight.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // Context.getColor(int) exists only from API 23 (M), so older devices get a literal color
        // instead of the resource.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int textColor = getActivity().getColor(R.color.colorPrimary);
            toolbar.setTitleTextColor(textColor);
        } else {
            int textColor = Color.parseColor("#FFFFFF");
            toolbar.setTitleTextColor(textColor);
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Context.getDrawable(int) needs API 21. Older devices build an equivalent ColorDrawable
        // from a literal hex value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = getActivity().getDrawable(R.color.colorBlueTheme4);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(drawable);
        } else {
            Drawable drawable = new ColorDrawable(Color.parseColor("#2B64A2"));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(drawable);
        }

        // setStatusBarColor works only when the window draws the system bar backgrounds and the
        // translucent-status flag is cleared, so the flag changes come first.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.colorBlueTheme4Dark));
        }

        LayoutInflater actionLayoutInflater = getLayoutInflater();
        // Inflated without a parent because setCustomView attaches it. The default title was
        // disabled above, so this view's text is the only title shown.
        View customActionBar = actionLayoutInflater.inflate(R.layout.action_bar_layout_general, null);
        TextView actionBarTitleTextView = (TextView) customActionBar.findViewById(R.id.chat_activity_actionbar_appName);
        TextView actionBarPeerStatusTextView = (TextView) customActionBar.findViewById(R.id.chat_activity_actionbar_subtitle);
        actionBarPeerStatusTextView.setVisibility(View.GONE);
        actionBarTitleTextView.setText("More Options");
        actionBarTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        actionBarTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(customActionBar);
        // Must run before database.close() on the next line, since it queries the open database.
        loadReferralCode();
        database.close();

        transactionsBlock = rootView.findViewById(R.id.transactions_linear_block);
        dailyCommuteSettingsBlock = rootView.findViewById(R.id.daily_commute_settings_linear_block);
        settingsBlock = rootView.findViewById(R.id.settings_linear_block);
        helpSupportBlock = rootView.findViewById(R.id.help_support_linear_block);
        referAppBlock = rootView.findViewById(R.id.refer_app_linear_block);
        accountRechargeBlock = rootView.findViewById(R.id.account_recharge_linear_block);
        ownerReferralCodeView = rootView.findViewById(R.id.owner_referral_code_textView);

        // An empty code hides the label with GONE, so it takes no space in the layout.
        if(!referralCode.isEmpty()) {
            ownerReferralCodeView.setText("Your Referral Code: " + referralCode);
        } else {
            ownerReferralCodeView.setVisibility(View.GONE);
        }

        transactionsBlock.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // The host activity is finished after the transition is set, so Back from
               // Transactions does not return to this screen.
               Intent transactionIntent = new Intent(getActivity(), Transactions.class);
               startActivity(transactionIntent);
               getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
               getActivity().finish();
           }
        });

        dailyCommuteSettingsBlock.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Unlike the transactions, settings and recharge handlers, this one keeps the host
               // activity alive, so Back returns here.
               Intent dailyCommuteIntent = new Intent(getActivity(), DailyCommuteSettings.class);
               startActivity(dailyCommuteIntent);
           }
        });

        settingsBlock.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               Intent settingsIntent = new Intent(getActivity(), AppSettings.class);
               startActivity(settingsIntent);
               getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
               getActivity().finish();
           }
        });

        referAppBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches share the same message. The referral code is appended only when
                // loadReferralCode found one.
                String shareText = "";
                if(referralCode.isEmpty()) {
                    shareText = "Checkout TrailMate, app for riders and tracking. Click here to download for Android phone: https://play.google.com/store/apps/details?id=com.trailmate.ridersapp";
                } else {
                    shareText = "Checkout TrailMate, app for riders and tracking. Click here to download for Android phone: https://play.google.com/store/apps/details?id=com.trailmate.ridersapp and use Referral Code: "+referralCode;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                // createChooser always shows the picker, even when a default app for text/plain
                // exists.
                startActivity(Intent.createChooser(shareIntent, "Share with..."));
            }
        });

        ImageButton howReferWorksImageButton = (ImageButton) rootView.findViewById(R.id.how_refer_works_imageButton);
        howReferWorksImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder referHelpAlertDialogBuilder = new AlertDialog.Builder(getActivity());
                // Not cancelable, so Back and taps outside do nothing. Only the close button below
                // dismisses the dialog.
                referHelpAlertDialogBuilder.setCancelable(false);
                LayoutInflater referHelpLayoutInflater = getActivity().getLayoutInflater();
                View referHelpDialogLayout = referHelpLayoutInflater.inflate(R.layout.information_alert_dialog_layout, null);
                referHelpAlertDialogBuilder.setView(referHelpDialogLayout);
                TextView headerTextView = (TextView) referHelpDialogLayout.findViewById(R.id.header_textView);
                headerTextView.setText("How it work?");
                TextView contentTextView = (TextView) referHelpDialogLayout.findViewById(R.id.information_content_textView);
                contentTextView.setText(R.string.refer_friend_how_it_works);
                Button closeDialogButton = (Button) referHelpDialogLayout.findViewById(R.id.close_button_information_alert);
                closeDialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // By the time this can be tapped, create has assigned referHelpDialog, so
                        // it is not null here.
                        referHelpDialog.cancel();
                    }
                });
                referHelpDialog = referHelpAlertDialogBuilder.create();
                referHelpDialog.show();
                int dialogWidth = (screenWidth*80)/100;
                int dialogHeight = (screenHeight*80)/100;
            }
        });

        accountRechargeBlock.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Opens the charges screen and finishes the host activity, without the slide
               // animation the other finishing handlers use.
               Intent chargesSnippetIntent = new Intent(getActivity(), ChargesActivity.class);
               startActivity(chargesSnippetIntent);
               getActivity().finish();
           }
        });

        helpSupportBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The millisecond timestamp in the subject gives each support request a
                    // distinct subject line.
                    long currentTimestamp = System.currentTimeMillis();
                    String issueSubject = "TrailMate Issue-" + currentTimestamp;
                    // ACTION_SENDTO with a bare mailto: URI matches only email apps. The recipient
                    // and subject go in as extras.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {AppConstantsClass.GeneralConstants.supportEmail});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, issueSubject);
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getActivity(), "There are no email app installed on your device.", Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView appVersionTextView = (TextView) rootView.findViewById(R.id.version_number_value);
        appVersionTextView.setText(AppConstantsClass.GeneralConstants.appVersion);

        TextView privacyStatementTextView = (TextView) rootView.findViewById(R.id.privacy_statement_textView);
        // ORs in the underline flag so any paint flags the view already has are kept.
        privacyStatementTextView.setPaintFlags(privacyStatementTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyStatementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decrypted on every tap and not cached. If decryption fails, the literal
                // "DecryptionError" is what gets parsed as the URI.
                String decryptedPrivacyStatementUrl = decrypt(AppConstantsClass.ServerQueries.privacyPolicyQuery);
                Intent policyIntent = new Intent(Intent.ACTION_VIEW);
                policyIntent.setData(Uri.parse(decryptedPrivacyStatementUrl));
                startActivity(policyIntent);
            }
        });

        TextView termsConditionsTextView = (TextView) rootView.findViewById(R.id.terms_conditions_textView);
        termsConditionsTextView.setPaintFlags(termsConditionsTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsConditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the privacy link, using the terms-and-conditions ciphertext from
                // ServerQueries.
                String decryptedTnCUrl = decrypt(AppConstantsClass.ServerQueries.termsAndConditionsQuery);
                Intent policyIntent = new Intent(Intent.ACTION_VIEW);
                policyIntent.setData(Uri.parse(decryptedTnCUrl));
                startActivity(policyIntent);
            }
        });

        return rootView;
    }

    // Decrypts a Base64 AES/CBC value with the app's stored key and IV.
    private String decrypt(String encryptedText) {

        // The key is used as raw UTF-8 bytes, so its byte length must be a valid AES size (16, 24
        // or 32). Otherwise init throws and the catch returns the sentinel.
        String encryptionKey = AppConstantsClass.VALUE1();
        String encryptionIV = AppConstantsClass.VALUE3();
        String decryptedValue = null;
        try {
            // Unlike the key, the IV is stored Base64-encoded. CBC needs it to decode to exactly
            // 16 bytes.
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(encryptionIV, Base64.NO_WRAP));
            SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");

            // PKCS5 padding is stripped by doFinal. Wrong key, IV or ciphertext usually surfaces
            // there as a padding failure.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] encrypted1 = Base64.decode(encryptedText, Base64.NO_WRAP);

            byte[] original = cipher.doFinal(encrypted1);
            // Built with the platform default charset, which is UTF-8 on Android.
            decryptedValue = new String(original);
        } catch (Exception ex) {
            // Every failure, from a bad Base64 string to a bad key or padding, collapses into this
            // fixed string, so callers never get null.
            decryptedValue = "DecryptionError";
        }

        return decryptedValue;
    }
}
