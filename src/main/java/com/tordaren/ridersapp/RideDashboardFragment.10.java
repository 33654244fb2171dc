package com.tordaren.ridersapp;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import org.json.JSONObject;

public class RideDashboardFragment extends Fragment {

    private String userPhone;
    private String ownerName;
    private String dropLocation;
    private int screenWidth;
    private String messageText;
    private int replyingToInd = 0;
    private String mediaUrl;
    private RecyclerView cancelledList;

    private String driverId;
    private String dropAddress;
    private String groupKey;
    private String bookingDate;
    private StringBuilder keysBuild;
    private String keys;
    private SQLiteDatabase Database;
    private String detChatKey;
    private String senderId;
    private String chatId;
    private String chatDateTime;
    private TextView statusTextView;
    private int retryCount = 0;
    private JSONObject completedJson = null;
    private String senderKey;
    private int lastLoadedCount = 0;
    private String quoteSender;
    private int pageIndex;
    private int pageSize;

    private String defaultLanguage ="1";
    private boolean more = false;

    private class ChatListAdapter extends RecyclerView.Adapter<ChatViewHolder>{

        // time of the last message, set while binding a row
        String lastTime = "";

        Context context;


        ArrayList<ChatItem> items;


        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        private ChatListAdapter(Context context, ArrayList<ChatItem> items){

            this.context = context;

            this.items = items;
        }

        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.chat_room_highlights_list_layout,parent,false);
            return new ChatViewHolder(view);

        }

        @Override
        public void onBindViewHolder(final ChatViewHolder holder, final int position) {

            final String lastSenderPhone = items.get(position).getLastSenderPhone();
            final String otherPhone = items.get(position).getOtherPhone();
            final String chatKey = items.get(position).getChatKey();
            final String chatName = items.get(position).getChatName();
            final String messageDate = items.get(position).getDate();
            final int chatType = items.get(position).getChatType();
            final String groupName = items.get(position).getGroupName();
            final String message = items.get(position).getLastMessage();
            final int messageType = items.get(position).getMessageType();
            final String imageUrl = items.get(position).getImageUrl();
            final String lastSender = items.get(position).getLastSenderName();
            int unreadCount = items.get(position).getUnreadCount();
            String date1 = "";

            holder.chatImageIcon.setVisibility(View.GONE);
            holder.videoIcon.setVisibility(View.GONE);
            holder.editLayout.setVisibility(View.GONE);
            holder.locationIcon.setVisibility(View.GONE);

            String timeZone = java.util.TimeZone.getDefault().getID();

            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            dateFormat2.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            Date date2 = null;
            try {
                date2 = dateFormat2.parse(messageDate);
            } catch (ParseException e) {
                // ignore error;
            }

            java.util.TimeZone tz = java.util.TimeZone.getTimeZone(timeZone);

            SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            destFormat.setTimeZone(tz);

            try {
                date1 = destFormat.format(date2);
            } catch (Exception ee){
            }


            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            SimpleDateFormat outputFormat = new SimpleDateFormat("h:mm a");
            SimpleDateFormat outputFormat2 = new SimpleDateFormat("dd MMM-yyyy");

            try {
                lastTime = outputFormat.format(inputFormat.parse(date1));
            } catch (ParseException e) {
            }

            holder.chatImage.setClipToOutline(true);

            RequestOptions options = new RequestOptions()
                    .b().a(false)
                    .diskCacheStrategy(DiskCacheStrategy.a)
                    .b(R.drawable.placeholder);

            Glide.with(RideDashboardFragment.this)
                    .load(imageUrl).apply(options).into(holder.chatImage);

            int x = (75*screenWidth)/100;
            holder.lastMessageText.setText(message);
            holder.lastDateText.setText(lastTime);
            holder.unreadBlockLayout.setVisibility(View.GONE);

            if (chatType==1){
                holder.chatNameText.setText(groupName);
                if (lastSenderPhone.equalsIgnoreCase(userPhone)) {
                    holder.lastSenderText.setText("You");
                    holder.lastMessageText.setText(message);
                } else {
                    holder.lastSenderText.setText(lastSender);
                    holder.lastMessageText.setText(message);
                }
            }
            else {
                holder.senderDetailsLayout.setVisibility(View.GONE);
                holder.chatNameText.setText(chatName);
            }

            if (unreadCount>0)
            {
                holder.unreadBlockLayout.setVisibility(View.VISIBLE);
                holder.unreadCountText.setText(String.valueOf(unreadCount));
                holder.unreadCountText.setTextColor(getActivity().getColor(R.color.colorGreenTheme));
            }

            if (messageType == AppConstantsClass.MessageType.IMAGE){
                holder.chatImageIcon.setVisibility(View.VISIBLE);

                if (message.isEmpty()) {
                    holder.lastMessageText.setText("Photo");
                }
            }

            if (messageType == AppConstantsClass.MessageType.VIDEO){
                holder.videoIcon.setVisibility(View.VISIBLE);
                holder.lastMessageText.setText("Video");
            }

            if (messageType == AppConstantsClass.MessageType.LOCATION){
                holder.locationIcon.setBackground(getActivity().getDrawable(R.drawable.ic_my_location_black_24dp));
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.lastMessageText.setText("Location");
            }

            if (messageType == AppConstantsClass.MessageType.LIVE_LOCATION){
                holder.locationIcon.setBackground(getActivity().getDrawable(R.drawable.my_location_green_24dp));
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.lastMessageText.setText("Active Live Location");
            }

            if (messageType == AppConstantsClass.MessageType.LIVE_LOCATION_STOPPED){
                holder.locationIcon.setBackground(getActivity().getDrawable(R.drawable.ic_my_location_red_24dp));
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.lastMessageText.setText("Stopped Live Location");
            }


            holder.setListener(new OnChatClickListener() {
                @Override
                public void onItemClick(View v, final int pos) {

                    String mainUserPhone = userPhone;
                    String ownerUserName = ownerName;
                    String chatKeyNew = items.get(position).getChatKey();
                    String nameToSend = items.get(position).getChatName();
                    String otherNumber = items.get(position).getOtherPhone();
                    int typeDecision = items.get(position).getChatType();
                    String groupToSendName = items.get(position).getGroupName();

                    String update = "UPDATE ridersapp_chats_updates_table_local SET unread_count = 0 , unread_img_count = 0 WHERE chat_key = ?;";
                    try {
                        Database.execSQL(update, new Object[]{chatKeyNew});
                    }
                    catch (SQLException e){
                        String err = e.toString();
                        ErrorLogger errorLogger = new ErrorLogger(userPhone,"ERROR_LOCATION_18","ChatFragment.java","Main",err,"SQL_UPDATE_ERROR",update);
                        errorLogger.log();
                    }

                    String delete = "DELETE FROM ridersapp_notification_table WHERE chat_key = ?;";

                    try {
                        Database.execSQL(delete, new Object[]{chatKeyNew});
                    }
                    catch (SQLException e){
                    }

                    if (chatKeyNew.contains(">")){
                        final Intent intent = new Intent(getActivity(), GroupRideDetailChats.class);
                        intent.putExtra("keyMainActivityPhone", mainUserPhone);
                        intent.putExtra("keyOwnerName", ownerUserName);
                        intent.putExtra("keyRideChatKey", chatKeyNew);
                        intent.putExtra("keyOtherPhone", otherNumber);
                        intent.putExtra("keyOtherName", nameToSend);
                        intent.putExtra("keyRideGroupName",groupToSendName);
                        intent.putExtra("callingActivity","Chat_Fragment");
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        getActivity().finish();
                    }
                    else if (typeDecision == 1){
                        final Intent intent = new Intent(getActivity(), DetailedChats.class);
                        intent.putExtra("keyMainActivityPhone", mainUserPhone);
                        intent.putExtra("keyOwnerName", ownerUserName);
                        intent.putExtra("keychatKey", chatKeyNew);
                        intent.putExtra("keyOtherPhone", otherNumber);
                        intent.putExtra("keyOtherName", nameToSend);
                        intent.putExtra("keyGroupName",groupToSendName);
                        intent.putExtra("callingActivity","Chat_Fragment");
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        getActivity().finish();
                    }
                    else {
                        final Intent intent = new Intent(getActivity(), DetailedChats.class);
                        intent.putExtra("keyMainActivityPhone", mainUserPhone);
                        intent.putExtra("keyOwnerName", ownerUserName);
                        intent.putExtra("keychatKey", chatKeyNew);
                        intent.putExtra("keyOtherPhone", otherNumber);
                        intent.putExtra("keyOtherName", nameToSend);
                        intent.putExtra("keyGroupName", "");
                        intent.putExtra("callingActivity","Chat_Fragment");
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
                        getActivity().finish();
                    }

                }

            });

            holder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    holder.editLayout.setVisibility(View.VISIBLE);
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInputFromWindow(holder.messageEdit.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);

                    holder.messageEdit.requestFocus();
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            });

            holder.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(holder.messageEdit.getApplicationWindowToken(), 0);
                    TimeZone timeZone = TimeZone.getDefault();

                    Calendar calendar = Calendar.getInstance(timeZone);
                    Date currTime = new Date(calendar.getTimeInMillis());
                    SimpleDateFormat sdfCurrTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    String currenttime = sdfCurrTime.format(currTime);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    sdf.setTimeZone(TimeZone.getTimeZone(timeZone.getID()));

                    Date dateFormat = null;
                    try {
                        dateFormat = sdf.parse(currenttime);
                    } catch (ParseException e) {

                    }

                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    df.setTimeZone(tz);
                    try {
                        chatDateTime = df.format(dateFormat);
                    }
                    catch (Exception e){

                    }


                    if (holder.messageEdit != null){
                        messageText = holder.messageEdit.getText().toString();

                    }

                    if (messageText.isEmpty()){
                        holder.messageEdit.setError("Type Message");
                    }
                    else {

                        lastLoadedCount = 0;
                        mediaUrl = "";
                        if (messageText.contains("'")){
                            messageText = messageText.replaceAll("'","''");
                        }

                        quoteSender = otherPhone;
                        dropLocation = chatName;

                        loadSenderProfileImage(chatKey);

                        queueChatUpdates(chatKey, otherPhone, chatName, chatType, groupName);

                        if (chatType == 1){
                            dropLocation = "";
                            quoteSender = "";
                        }
                        if (more) {
                            insertChatRecords(userPhone, ownerName, messageText, quoteSender, dropLocation, otherPhone, chatName, lastLoadedCount, mediaUrl, chatType, groupName, chatKey, chatDateTime, bookingDate, dropAddress, groupKey,
                                    replyingToInd, senderKey, defaultLanguage);
                            replyingToInd = 0;
                            dropAddress = "";
                            driverId = "";
                            groupKey = "";
                            senderKey = "";

                            AsyncTask<String, Void, String> task = new SendChatTask();

                            if (chatType == 1) {
                                task.execute(completedJson.toString(),chatKey, "true");
                            }
                            else
                                task.execute(completedJson.toString(), chatKey,"false");

                            holder.messageEdit.setText("");
                        }
                        else
                            Toast.makeText(getActivity(),"Admin has disabled you from messaging temporarily",Toast.LENGTH_LONG).show();
                    }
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

    public interface OnChatClickListener{

        void onItemClick(View view, int position);
    }

    private class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView chatNameText;

        EditText messageEdit;

        TextView lastSenderText;

        TextView lastMessageText;

        TextView unreadCountText;

        TextView lastDateText;

        OnChatClickListener listener;

        ImageView chatImage;

        ImageView chatImageIcon;

        ImageView videoIcon;

        ImageButton replyButton;

        ImageButton sendButton;

        ImageView locationIcon;

        LinearLayout senderDetailsLayout;

        LinearLayout unreadBlockLayout;

        ConstraintLayout editLayout;

        public void setListener(OnChatClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {

            listener.onItemClick(view,getLayoutPosition());
        }

        private ChatViewHolder(View itemView) {

            super(itemView);
            chatNameText = itemView.findViewById(R.id.chat_with_textview);
            lastSenderText = itemView.findViewById(R.id.last_message_sender_textview);
            lastMessageText = itemView.findViewById(R.id.last_message_textview);
            lastDateText = itemView.findViewById(R.id.textView_last_chat_date);
            unreadCountText = itemView.findViewById(R.id.unread_count_textview);
            messageEdit = itemView.findViewById(R.id.msg);
            chatImage = itemView.findViewById(R.id.chatOverView_img);
            chatImageIcon = itemView.findViewById(R.id.imageView_chatOverView_img_icon);
            videoIcon = itemView.findViewById(R.id.imageView_chatOverView_video_icon);
            locationIcon = itemView.findViewById(R.id.locationIcon);
            sendButton = itemView.findViewById(R.id.send);
            replyButton = itemView.findViewById(R.id.replyMsg_imageButton);
            LinearLayout dateImageLayout = itemView.findViewById(R.id.linearLayout_date_Img);
            senderDetailsLayout = itemView.findViewById(R.id.last_msg_sender_details_linear);
            unreadBlockLayout = itemView.findViewById(R.id.unread_count_linearBlock);
            ConstraintLayout top3Chats = itemView.findViewById(R.id.top_three_chats_constraint_layout);
            editLayout = itemView.findViewById(R.id.edit_Chat_linear_layout);
            itemView.setOnClickListener(this);
        }
    }

    private class ChatItem{

        private String lastSenderPhone;

        private String lastSenderName;

        private String chatName;

        private String otherPhone;

        private String groupName;

        private String chatKey;

        private String lastMessage;

        private String imageUrl;

        private String date;

        private int chatType;

        private int messageType;

        private int unreadCount;

        private ChatItem(String lastSenderPhone, String lastSenderName, String chatName, String otherPhone, String groupName,
                         String chatKey, String lastMessage, String imageUrl, String date, int chatType, int messageType, int unreadCount, int readingInd, int replyingTo){

            this.lastSenderPhone = lastSenderPhone;

            this.lastSenderName = lastSenderName;

            this.chatName = chatName;

            this.otherPhone = otherPhone;

            this.groupName = groupName;

            this.chatKey = chatKey;

            this.lastMessage = lastMessage;

            this.imageUrl = imageUrl;

            this.date = date;

            this.chatType = chatType;

            this.messageType = messageType;

            this.unreadCount = unreadCount;

        }

        private String getChatKey() {
            return chatKey;
        }

        private String getChatName() {
            return chatName;
        }

        private String getOtherPhone() {
            return otherPhone;
        }

        private String getDate() {
            return date;
        }

        private int getChatType() {
            return chatType;
        }

        private String getGroupName() {
            return groupName;
        }

        private String getLastMessage() {
            return lastMessage;
        }

        private int getMessageType() {
            return messageType;
        }

        private String getImageUrl() {
            return imageUrl;
        }

        private String getLastSenderName() {
            return lastSenderName;
        }

        private String getLastSenderPhone() {
            return lastSenderPhone;
        }

        private int getUnreadCount() {
            return unreadCount;
        }
    }


    private class GroupListAdapter extends RecyclerView.Adapter<GroupViewHolder2>{

        Context context;

        ArrayList<GroupItem> groups;

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {

            super.onAttachedToRecyclerView(recyclerView);
        }

        private GroupListAdapter(Context context, ArrayList<GroupItem> groups){

            this.context = context;

            this.groups = groups;
        }

        @Override
        public GroupViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.user_groups_dash_recycler_layout,parent,false);
            return new GroupViewHolder2(view);
        }

        @Override
        public void onBindViewHolder(GroupViewHolder2 holder2, int position) {

            final String groupName = groups.get(position).getGroupName();
            final String imagePath = groups.get(position).getDate();
            final int ride = groups.get(position).getCount2();//1 when the user owns the group

            holder2.groupNameText.setText(groupName);

            holder2.groupImage.setClipToOutline(true);

            RequestOptions options = new RequestOptions()
                    .b().a(false)
                    .diskCacheStrategy(DiskCacheStrategy.a)
                    .b(R.drawable.placeholder);

            Glide.with(RideDashboardFragment.this)
                    .load(imagePath).apply(options).into(holder2.groupImage);

            holder2.setListener(new ItemClickListener() {
                @Override
                public void onItemClick(View v, int pos) {

                    String chatKey = groups.get(position).groupChatKey;

                    Bundle bundle = new Bundle();


                    bundle.putString("keychatKey",chatKey);

                    if (ride == 1){//If user owns the group
                        Intent intent = new Intent(getActivity(),GroupOwnedDetails.class);

                        intent.putExtras(bundle);

                        startActivity(intent);

                        getActivity().finish();
                    }
                    else {//If user is a member of the group

                        Intent intent = new Intent(getActivity(),GroupPartOfDetails.class);

                        intent.putExtras(bundle);

                        startActivity(intent);

                        getActivity().finish();
                    }
                }


            });
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    public interface ItemClickListener{

        void onItemClick(View view, int position);
    }

    private class GroupViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView groupNameText;

        ImageView groupImage;

        ItemClickListener listener;

        public void setListener(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {

            listener.onItemClick(view,getLayoutPosition());
        }

        private GroupViewHolder2(View itemView) {

            super(itemView);
            groupNameText = itemView.findViewById(R.id.group_name_textView);
            groupImage = itemView.findViewById(R.id.group_image_imageView);
            itemView.setOnClickListener(this);
        }
    }

    private class GroupItem{

        private String groupName,groupChatKey;

        private String date;

        private int count;

        public GroupItem(String firstPhone, String chatKey, String name, String estRideStr, String time, String distStr, String individualRideStr, String fuelCostStr,
                         String groupName, String groupChatKey, String date, int count, int totalMembers, int hasFullyDefined, int hasOwner, double latitude, double longitude) {

            this.groupName = groupName;

            this.groupChatKey = groupChatKey;

            this.date = date;

            this.count = count;

        }

        public String getGroupName() {
            return groupName;
        }


        public int getCount2() {
            return count;
        }

        public String getDate() {
            return date;
        }
    }

}
