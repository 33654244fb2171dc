/*
 * Lists the locally stored transactions, newest first. onCreate opens the SQLite database, styles
 * the toolbar, and builds the RecyclerView and adapter around one shared ArrayList, then calls
 * loadTransactions. That method clears the list, refills it from ridersapp_transaction_table with
 * UTC timestamps turned into display strings, and notifies the adapter. TransactionAdapter binds
 * each TransactionItem into a TransactionViewHolder. The database stays open until onDestroy, and
 * Back opens MainHomeActivity on its MoreFragment instead of returning to the caller.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Transactions extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy; loadTransactions needs it open.
     */
    private SQLiteDatabase database;
    /**
     * The same list object the adapter holds. loadTransactions refills it in place and needs only
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<TransactionItem> transactions;
    private RecyclerView recyclerView;
    private TransactionAdapter adapter;
    /**
     * Callback a row holder forwards clicks to, together with the row's layout position.
     */
    public interface OnItemClickListener{
        void onItemClick(View view,int position);
    }

    /**
     * Registers itself as the click listener of the whole row view. A click goes to whatever
     * listener onBindViewHolder last set, so a listener must be set before the row can be tapped.
     */
    private class TransactionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView typeText, dateText, amountText;
        ImageView typeImage, statusImage;
        OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row's position in the current layout, which may lag
            // behind pending adapter changes.
            listener.onItemClick(view, getLayoutPosition());
        }

        private TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            typeText=itemView.findViewById(R.id.transaction_type_textView);
            dateText=itemView.findViewById(R.id.transaction_date_time_textView);
            amountText=itemView.findViewById(R.id.amount_textView);
            typeImage=itemView.findViewById(R.id.transaction_type_imageView);
            statusImage=itemView.findViewById(R.id.trans_status_imageView);
            itemView.setOnClickListener(this);
        }
    }

    /**
     * Row model filled by loadTransactions. date and dateTime are already formatted display
     * strings, not raw timestamps, and rodeoneRef holds the tordaren_ref column.
     */
    private class TransactionItem {
        private String transactionNo, rodeoneRef, date, dateTime, type, status;
        private double amount, discountAmount, discountPercentage;

        public TransactionItem(String transactionNo, String rodeoneRef,
                               String date,String dateTime, String type,
                               String status, double amount, double discountAmount,
                               double discountPercentage) {
            this.transactionNo = transactionNo;
            this.rodeoneRef = rodeoneRef;
            this.date = date;
            this.dateTime=dateTime;
            this.type = type;
            this.status = status;
            this.amount = amount;
            this.discountAmount = discountAmount;
            this.discountPercentage = discountPercentage;
        }

        public String getRodeoneRef() {
            return rodeoneRef;
        }

        public String getTransactionNo() {
            return transactionNo;
        }

        public double getAmount() {
            return amount;
        }

        public String getDate() {
            return date;
        }

        public String getDateTime() {
            return dateTime;
        }

        public double getDiscountAmount() {
            return discountAmount;
        }

        public double getDiscountPercentage() {
            return discountPercentage;
        }

        public String getStatus() {
            return status;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * items is the activity's transactions list itself, so refills show up after
     * notifyDataSetChanged without passing a new list.
     */
    private class TransactionAdapter extends RecyclerView.Adapter<TransactionViewHolder> {
        ArrayList<TransactionItem> items;
        Context context;

        private TransactionAdapter(Context context, ArrayList<TransactionItem> items) {
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Passing the parent with attachToRoot false gives the row correct layout params;
            // RecyclerView attaches the view itself.
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.transaction_recycler_layout,
                    parent,false);
            return new TransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {

            String transactionNo=items.get(position).getTransactionNo();
            String rodeoneRef=items.get(position).getRodeoneRef();
            String date=items.get(position).getDate();
            String dateTime=items.get(position).getDateTime();
            String typeText=items.get(position).getType();
            String status=items.get(position).getStatus();
            double amount=items.get(position).getAmount();
            double discountAmount=items.get(position).getDiscountAmount();
            double discountPercentage=items.get(position).getDiscountPercentage();
            // Reset to GONE on every bind because holders are recycled; otherwise a failed row's
            // icon would carry over to a successful row that reuses the holder.
            holder.statusImage.setVisibility(View.GONE);
            holder.typeText.setText(typeText);
            holder.dateText.setText(dateTime);
            // Uses Java's double-to-string conversion, e.g. an amount of 150 shows as "150.0 INR".
            holder.amountText.setText(amount+" INR");
            RequestOptions options=new RequestOptions();
            // circleCrop rounds the logo, and clipping to the outline keeps the view's drawing
            // inside its background shape.
            options.circleCrop().skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);
            holder.typeImage.setClipToOutline(true);
            Glide.with(Transactions.this).
                    load(R.mipmap.tordaren_logo)
                    .apply(options).into(holder.typeImage);
            // The match is case-sensitive on substrings: a status such as "PAYMENT_FAILED"
            // contains FAIL and shows the warning icon, as does USER_CANCELLED.
            if(status.contains("FAIL") || status.contains("USER_CANCELLED")){
                holder.statusImage.setVisibility(View.VISIBLE);
            }
            // A new listener is set on each bind, so a recycled holder never keeps the previous
            // row's handler.
            holder.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * SQLite datetime() normalises the stored text, so the ORDER BY sorts chronologically and the
     * newest row comes first.
     */
    private void loadTransactions() {
        transactions.clear();
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ");
        query.append("ridersapp_transaction_table");
        query.append(" ORDER BY ");
        query.append("datetime(");
        query.append("transaction_date_time");
        query.append(") DESC;");

        Cursor cursor = database.rawQuery(query.toString(), null);
        try {
        // An empty table leaves the list empty, and the adapter is still notified, so the screen
        // shows no rows.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String transactionNo = cursor.getString(
                        cursor.getColumnIndexOrThrow("transaction_no"));
                String rodeoneRef = cursor.getString(
                        cursor.getColumnIndexOrThrow("tordaren_ref"));
                String transactionDateTime = cursor.getString(
                        cursor.getColumnIndexOrThrow("transaction_date_time"));
                String type = cursor.getString(
                        cursor.getColumnIndexOrThrow("transaction_type"));
                String status = cursor.getString(
                        cursor.getColumnIndexOrThrow("transaction_status"));
                double amount = cursor.getDouble(
                        cursor.getColumnIndexOrThrow("transaction_amount"));
                double discountAmount = cursor.getDouble(
                        cursor.getColumnIndexOrThrow("transaction_discount_amount"));
                double discountPercentage = cursor.getDouble(
                        cursor.getColumnIndexOrThrow("transaction_discount_percentage"));

                // Stored times are read as UTC with millisecond precision ("yyyy-MM-dd
                // HH:mm:ss.SSS"); dateOnlyFormat then renders them in the device's default time
                // zone.
                String clientTimeZone = TimeZone.getDefault().getID();
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsedDate = null;

                try {
                    parsedDate = inputFormat.parse(transactionDateTime);
                } catch (ParseException e) {
                }
                TimeZone timeZone = TimeZone.getTimeZone(clientTimeZone);
                SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("dd-MMM-yyyy");
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
                dateOnlyFormat.setTimeZone(timeZone);
                // dateTime is the text each row shows; the date-only string is kept on the item
                // alongside it.
                String dateTime = dateTimeFormat.format(parsedDate);
                String date = dateOnlyFormat.format(parsedDate);
                String transactionType = "";
                // Only the configured recharge type code, matched ignoring case, gets the readable
                // label "Account Recharge"; any other type is shown exactly as stored.
                if (type.equalsIgnoreCase(AppConstantsClass.GeneralConstants.rechargeTransactionType)) {
                    transactionType = "Account Recharge";
                }
                else{
                    transactionType=type;
                }
                TransactionItem item = new TransactionItem(transactionNo, rodeoneRef,
                        date, dateTime,transactionType,
                        status, amount, discountAmount, discountPercentage);
                transactions.add(item);
            }
        }
        } finally {
            // Closed in finally so the cursor is released even if a column lookup throws.
            cursor.close();
        }
        // Runs after the cursor is closed, once the whole list is built, so the view redraws once
        // rather than once per row.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {

        // The extra tells MainHomeActivity to open its MoreFragment, and finish() removes this
        // screen from the back stack.
        Intent intent = new Intent(getBaseContext(), MainHomeActivity.class);
        intent.putExtra("callNextFragment", "MoreFragment");
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        // Must be open before loadTransactions runs at the end of onCreate; it stays open for the
        // activity's lifetime.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(),
                MODE_PRIVATE, null);
        // setting actionBar start - code start
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (Build.VERSION.SDK_INT >= 23) {
            myToolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            myToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        if (Build.VERSION.SDK_INT >= 21) {
            getSupportActionBar().setBackgroundDrawable(
                    getDrawable(R.color.colorBlueTheme4));
        } else {
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(Color.parseColor("#249EFF")));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.chat_action_bar_layout, null);
        ImageView logo = view.findViewById(R.id.chat_activity_actionbar_image1);
        logo.setVisibility(View.GONE);
        TextView mTitleTextView = view.findViewById(R.id.chat_activity_actionbar_appName);
        TextView mSubTitle=view.findViewById(R.id.chat_activity_actionbar_subtitle);
        mSubTitle.setVisibility(View.GONE);
        mTitleTextView.setText("Transactions");
        getSupportActionBar().setCustomView(view);

        //setting actionBar start - code end
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(Transactions.this,
                    R.color.colorBlueTheme4Dark));
        }

        transactions = new ArrayList<>();
        recyclerView = findViewById(R.id.transactions_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Transactions.this,
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemAnimator animator = new androidx.recyclerview.widget.DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        // Row change animations last 250 ms.
        animator.setChangeDuration(250);
        recyclerView.setItemAnimator(animator);
        // The adapter wraps the same list object that loadTransactions fills.
        adapter = new TransactionAdapter(Transactions.this, transactions);
        recyclerView.setAdapter(adapter);

        // Called only here, so the list shows the table as it was when the activity was created;
        // coming back from another screen does not reload it.
        loadTransactions();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy, so any further loadTransactions call would fail.
        database.close();
    }

}
