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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class InAppNotificationsActivity extends AppCompatActivity {

    private SQLiteDatabase database;
    private RecyclerView recyclerView;
    private NotificationsAdapter adapter;
    private ArrayList<Notification> notifications;

    @Override
    public void onBackPressed() {
        startActivity(new Intent(InAppNotificationsActivity.this, MainHomeActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_notifications);

        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(),MODE_PRIVATE,null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        //Navbar custom color
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2B64A2")));
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        View view = getLayoutInflater().inflate(R.layout.action_bar_layout_general,null);
        TextView actionBarTitleText = view.findViewById(R.id.chat_activity_actionbar_appName);
        TextView actionBarSubtitleText = view.findViewById(R.id.chat_activity_actionbar_subtitle);
        actionBarSubtitleText.setVisibility(View.GONE);

        actionBarTitleText.setText("Notifications");
        getSupportActionBar().setCustomView(view);

        notifications = new ArrayList<>();
        recyclerView = findViewById(R.id.in_app_notification_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false);

        recyclerView.setLayoutManager(linearLayoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        itemAnimator.setChangeDuration(250);
        recyclerView.setItemAnimator(itemAnimator);


        //set notifications and adapter

        adapter = new NotificationsAdapter(this, notifications);
        recyclerView.setAdapter(adapter);

        loadNotifications();

    }

    private void loadNotifications() {
        notifications.clear();
        String getMarkReadNotificationQuery = "SELECT * FROM ridersapp_in_app_notifications_table WHERE notification_read_status <> 'READ' ORDER BY datetime(notification_date_time) DESC;";

        Cursor cursor = database.rawQuery(getMarkReadNotificationQuery,null);

        if(cursor.getCount() > 0){
            while(cursor.moveToNext()){
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String type = cursor.getString(cursor.getColumnIndexOrThrow("notification_type"));
                String desc = cursor.getString(cursor.getColumnIndexOrThrow("notification_desc"));
                String dateTime = cursor.getString(cursor.getColumnIndexOrThrow("notification_date_time"));

                String readStatus = cursor.getString(cursor.getColumnIndexOrThrow("notification_read_status"));

                Notification notification = new Notification(desc,type,readStatus,dateTime,id);
                notifications.add(notification);
            }
            adapter.notifyDataSetChanged();
        }else {
            startActivity(new Intent(InAppNotificationsActivity.this,MainHomeActivity.class));
            finish();
        }
    }


    private void markAsRead(int position){
        String markAsReadUpdateQuery = "UPDATE ridersapp_in_app_notifications_table SET notification_read_status = 'READ' WHERE _id = "+position+";";
        try {
            database.execSQL(markAsReadUpdateQuery);
            loadNotifications();
        }catch (android.database.SQLException fail){

        }
    }

    private class NotificationsAdapter extends RecyclerView.Adapter<NotificationViewHolder>{

        Context context;
        ArrayList<Notification> notifications;

        private NotificationsAdapter(Context context, ArrayList<Notification> notifications) {
            this.context = context;
            this.notifications = notifications;
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int i) {

            View view = LayoutInflater.from(context).inflate(R.layout.in_app_notification_recycler_layout,parent,false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final NotificationViewHolder holder, final int position) {

            final String transType = notifications.get(position).getType();
            String descText = notifications.get(position).getDescription();
            String readStatus = notifications.get(position).getReadStatus();

            if (transType.equalsIgnoreCase(AppConstantsClass.GeneralConstants.rechargeTransactionType)){
                holder.typeView.setText("Account recharge required");
            }

            holder.descView.setText(descText);

            if(transType.equalsIgnoreCase(AppConstantsClass.GeneralConstants.rechargeTransactionType)) {
                holder.rechargeButton.setVisibility(View.VISIBLE);
            }

            holder.rechargeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(InAppNotificationsActivity.this,PrePaymentDetails.class);
                    startActivity(intent);
                    finish();
                }
            });

            holder.markReadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idFetched = notifications.get(position).getId();
                    markAsRead(idFetched);
                }
            });

            holder.setClickListener(new NotificationClickListener() {
                @Override
                public void onItemClick(View v, int position) {

                }
            });

        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }


    private class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        NotificationClickListener clickListener;
        TextView typeView,descView,markReadView;
        FloatingActionButton rechargeButton;

        private NotificationViewHolder(View itemView) {
            super(itemView);

            typeView = itemView.findViewById(R.id.notification_type_textView);
            descView = itemView.findViewById(R.id.notification_desc_textView);
            markReadView = itemView.findViewById(R.id.mark_read_textView);
            ImageView notImage = itemView.findViewById(R.id.notification_type_imageView);
            rechargeButton = itemView.findViewById(R.id.recharge_floating_button);

            itemView.setOnClickListener(this);

        }

        public void setClickListener(NotificationClickListener clickListener){
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(v,getLayoutPosition());
        }
    }

    public interface NotificationClickListener{
        void onItemClick(View v,int position);
    }

    // notification model class
    private class Notification {
        private String description;
        private String type;
        private String readStatus;
        private int id;

        public Notification(String desc,String type, String readStatus,String dateTime,int id) {
            this.description = desc;
            this.type = type;
            this.readStatus = dateTime;
            this.id  = id;
        }


        public String getReadStatus() {
            return readStatus;
        }


        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public int getId() {
            return id;
        }
    }

}
