/*
 * Shows the registered groups that the device's owner owns, read from a local SQLite database, as
 * a vertical list of name, member count and image. onCreateView opens the database and attaches an
 * adapter to the shared groups list. It then calls loadOwnerPhone, which sets phoneNumber, and
 * loadGroups, which uses that number to refill the list in place and notify the adapter. Tapping a
 * row opens GroupOwnedDetails with that group's chat key and finishes the hosting activity. The
 * database handle lives from onCreateView until onDestroyView closes it.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class YourGroupsFragment extends Fragment {

    /**
     * Set by loadOwnerPhone from the first row of the owner table and then bound as the phone
     * parameter in loadGroups; left untouched when the owner table is empty.
     */
    private String phoneNumber;
    /**
     * Opened in onCreateView and closed in onDestroyView; both loaders and the member-count query
     * use this one handle.
     */
    private SQLiteDatabase database;
    /**
     * The adapter holds this same list object, so loadGroups clears and refills it in place rather
     * than assigning a new list, and the adapter sees the changes.
     */
    private ArrayList<GroupInfo> groups;
    private OwnedGroupsAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_your_groups, container, false);

        // Opens the app's database file in private mode, creating the file if it does not exist
        // yet.
        database = getActivity().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE,null);

        // Must exist before the adapter is built, because the adapter keeps this reference.
        groups = new ArrayList<>();


        recyclerView = (RecyclerView)view.findViewById(R.id.groups_owned_recyclerView);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Row change animations run for 250 milliseconds.
        itemAnimator.setChangeDuration(250L);
        recyclerView.setItemAnimator(itemAnimator);
        adapter = new OwnedGroupsAdapter(getActivity(),groups);
        recyclerView.setAdapter(adapter);




        // Order matters: loadGroups binds phoneNumber in its query, so loadOwnerPhone has to fill
        // it first.
        loadOwnerPhone();
        loadGroups();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // database is only assigned in onCreateView, so the check covers a view that was never
        // fully created.
        if (database != null) {
            database.close();
        }
    }


    private void loadOwnerPhone() {


        // Every row of the owner table is read, but only the first row is used.
        String sql = "SELECT * FROM "+AppConstantsClass.DatabaseNames.getOwnerTableName()+";";
        Cursor cursor = database.rawQuery(sql,null);

        // With no rows, phoneNumber keeps its previous value.
        if(cursor.getCount()>0){

            cursor.moveToFirst();

            // getColumnIndexOrThrow throws IllegalArgumentException if the owner table lacks this
            // column.
            phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));


            String username = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));


        }

        // Closed whether or not a row was found.
        cursor.close();



    }

    private void loadGroups() {


        // Clearing first means repeated calls replace the list instead of appending duplicate
        // rows.
        groups.clear();

        // Selects this phone's rows that have the owner flag set to 1 and whose group type equals
        // the registered-group constant. The phone number is bound through the ? placeholder,
        // while the group type is joined into the text inside single quotes.
        String sql = "SELECT * FROM ridersapp_group_members_table_local WHERE phoneno = ? AND group_owner_ind = 1 AND group_type = '"
                + AppConstantsClass.GeneralConstants.registeredGroupType+"';";

        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(phoneNumber)});

        if(cursor.getCount()>0){

            // Holds the chat key of the last row whose members were counted. Starting empty, the
            // first row with a non-empty key always triggers a count.
            String chatKey = "";

            // The cursor starts before the first row, so the first moveToNext lands on row one and
            // the loop visits every row in turn.
            while(cursor.moveToNext()){

                String phoneno = cursor.getString(cursor.getColumnIndexOrThrow("phoneno"));
                String userName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
                int groupOwnerInd = cursor.getInt(cursor.getColumnIndexOrThrow("group_owner_ind"));
                String createdDate = cursor.getString(cursor.getColumnIndexOrThrow("created_date"));
                String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                // These columns are read as doubles. Like every value here, they reach GroupInfo
                // by position, so the constructor's parameter order must match.
                double addressLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("address_latitude"));
                double addressLontitude = cursor.getDouble(cursor.getColumnIndexOrThrow("address_longitude"));
                String groupEmail = cursor.getString(cursor.getColumnIndexOrThrow("group_email"));
                String groupContactName = cursor.getString(cursor.getColumnIndexOrThrow("group_contact_name"));
                String groupContactNo = cursor.getString(cursor.getColumnIndexOrThrow("group_contact_no"));
                int publicInd = cursor.getInt(cursor.getColumnIndexOrThrow("public_ind"));
                String groupDescription = cursor.getString(cursor.getColumnIndexOrThrow("group_description"));
                int adminInd = cursor.getInt(cursor.getColumnIndexOrThrow("admin_ind"));
                int msgEnabledInd = cursor.getInt(cursor.getColumnIndexOrThrow("msg_enabled"));
                String groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
                String groupChatKey = cursor.getString(cursor.getColumnIndexOrThrow("group_chatkey"));
                String groupImage = cursor.getString(cursor.getColumnIndexOrThrow("group_image"));

                int memberCount = 0;

                // Members are only counted when the chat key differs from the previous row
                if(!chatKey.equalsIgnoreCase(groupChatKey)){

                    // Counts every member row sharing this chat key, whatever its phone number.
                    String sql2 = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";

                    Cursor cursor2 = database.rawQuery(sql2,new String[]{String.valueOf(groupChatKey)});

                    if(cursor2.getCount()>0){

                        // Counting by stepping through the rows leaves memberCount equal to the
                        // row count; three rows with this chat key give 3.
                        while(cursor2.moveToNext()){

                            memberCount++;
                        }

                    }

                    // Closed inside the loop, so each counted group releases its cursor before the
                    // next outer row.
                    cursor2.close();

                    chatKey = groupChatKey;

                }






                // The arguments go in by position: 17 column values, then 18 empty strings for
                // reservedH through reservedY, then memberCount last.
                GroupInfo group = new GroupInfo(phoneno,userName,groupOwnerInd,createdDate,address,addressLatitude,addressLontitude,
                        groupEmail,groupContactName,groupContactNo,publicInd,groupDescription,adminInd,
                        msgEnabledInd,groupName,groupChatKey,groupImage,"","","","",
                        "","","","","","","","",
                        "","","","","","",memberCount);

                groups.add(group);

            }

            // One full-list refresh after every row has been added, rather than one notification
            // per insert.
            adapter.notifyDataSetChanged();

        }

        // Closes the outer query cursor after the loop and the refresh.
        cursor.close();

    }

    /**
     * Binds each GroupInfo to a row showing the group name, member count and image, and routes row
     * taps to the details screen.
     */
    private class OwnedGroupsAdapter extends RecyclerView.Adapter<GroupViewHolder> {

        Context context;
        /**
         * The same list object as the fragment's groups field, so refills by loadGroups show up
         * here.
         */
        ArrayList<GroupInfo> groups;

       private OwnedGroupsAdapter(Context context, ArrayList<GroupInfo> groups) {
           this.context = context;
           this.groups = groups;
        }

        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

           // Inflated with the parent for layout parameters but not attached; RecyclerView
           // attaches the row itself.
           View view = LayoutInflater.from(context).inflate(R.layout.groups_owned_recylcer_list_layout,parent,false);

           return new GroupViewHolder(view);

        }

        @Override
        public void onBindViewHolder(@NonNull final GroupViewHolder holder, final int position) {


            String strGroupName = groups.get(position).getGroupName();
            String strUserName = groups.get(position).getUserName();
            String strCreatedDate = groups.get(position).getCreatedDate();
            String strGroupContactNo = groups.get(position).getGroupContactNo();
            String strGroupEmail = groups.get(position).getGroupEmail();
            String strGroupImage = groups.get(position).getImage();
            String strGroupReservedH = groups.get(position).getReservedH();
            String strGroupReservedI = groups.get(position).getReservedI();
            String strGroupReservedJ = groups.get(position).getReservedJ();
            String strGroupReservedK = groups.get(position).getReservedK();
            String strGroupReservedL = groups.get(position).getReservedL();
            String strGroupReservedM = groups.get(position).getReservedM();
            String strGroupReservedN = groups.get(position).getReservedN();
            String strGroupReservedO = groups.get(position).getReservedO();
            String strGroupReservedP = groups.get(position).getReservedP();
            String strGroupReservedQ = groups.get(position).getReservedQ();
            String strGroupReservedR = groups.get(position).getReservedR();
            String strGroupReservedS = groups.get(position).getReservedS();
            String strGroupReservedT = groups.get(position).getReservedT();
            String strGroupReservedU = groups.get(position).getReservedU();
            String strGroupReservedV = groups.get(position).getReservedV();
            String strGroupReservedW = groups.get(position).getReservedW();
            String strGroupReservedX = groups.get(position).getReservedX();
            String strGroupReservedY = groups.get(position).getReservedY();
            int memberCount = groups.get(position).getMemberCount();


            holder.titleView.setText(strGroupName);

            // The count is turned into a String because setText with an int would treat the number
            // as a string resource ID.
            holder.membersCountView.setText(String.valueOf(memberCount));

            // Centre-crops the image, keeps Glide's memory cache on, caches both the source and
            // transformed image on disk, and shows the placeholder drawable while loading.
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);
            // Cuts the image to the shape of the view's outline.
            holder.groupImageView.setClipToOutline(true);

                // Binding the request to this fragment ties Glide's loading to the fragment's
                // lifecycle.
                Glide.with(YourGroupsFragment.this)
                        .load(strGroupImage)
                        .apply(requestOptions)
                        .into(holder.groupImageView);


               // Set on every bind, replacing any listener left from an earlier bind of this
               // holder.
               holder.setOnItemClickListener(new OnItemClickListener() {
                   @Override
                   public void onItemClick(View view, int clickedPosition) {


                       String key = groups.get(position).chatKey;

                       Bundle bundle = new Bundle();


                       // Anything that reads this extra has to use the same "keychatKey" name.
                       bundle.putString("keychatKey",key);

                       Intent intent = new Intent(getActivity(), GroupOwnedDetails.class);
                       intent.putExtras(bundle);

                       startActivity(intent);
                       // Finishing the host activity removes it from the back stack, so Back from
                       // the details screen does not return to this list.
                       getActivity().finish();

                   }
               });


        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {

           super.onAttachedToRecyclerView(recyclerView);

        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }
    }

    /**
     * Caches the three row views once per holder and forwards taps on the whole row to
     * clickListener.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

         TextView titleView;
         TextView membersCountView;
         ImageView groupImageView;
         /**
          * Null until setOnItemClickListener runs; onBindViewHolder sets it on every bind, and
          * onClick calls it without a null check.
          */
         OnItemClickListener clickListener;



        public void setOnItemClickListener(OnItemClickListener clickListener){

            this.clickListener = clickListener;

        }

        @Override
        public void onClick(View view) {

            // getLayoutPosition reports the row's position as laid out at the moment of the tap.
            clickListener.onItemClick(view, getLayoutPosition());

        }

        private GroupViewHolder(View view) {

            super(view);

            titleView =(TextView)view.findViewById(R.id.group_owned_textView);
            membersCountView =(TextView)view.findViewById(R.id.members_count_textview);
            groupImageView =(ImageView) view.findViewById(R.id.groupImage_imageView);




            // Makes the whole row clickable and sends the taps to onClick on this holder.
            view.setOnClickListener(this);


        }
    }

    /**
     * Callback that GroupViewHolder uses to hand a tapped row's view and position to the adapter's
     * handler.
     */
    public interface OnItemClickListener {

       void onItemClick(View view, int position);
    }

    /**
     * Holds the values the adapter reads for one group row. The constructor accepts more values
     * than it stores, keeping only the name, user, date, contacts, chat key, image, reserved
     * strings and member count.
     */
    private class GroupInfo {

         private String userName;
         private String createdDate;
         private String groupEmail;
         private String groupContactNo;
         private String groupName;
         private String chatKey;
         private String image;

         /**
          * Filled from the member-count query in loadGroups; it is 0 for any row that skipped that
          * query.
          */
         private int memberCount;

         private String reservedH;
         private String reservedI;
         private String reservedJ;
         private String reservedK;
         private String reservedL;
         private String reservedM;
         private String reservedN;
         private String reservedO;
         private String reservedP;
         private String reservedQ;
         private String reservedR;
         private String reservedS;
         private String reservedT;
         private String reservedU;
         private String reservedV;
         private String reservedW;
         private String reservedX;
         private String reservedY;

        private GroupInfo(String phoneno, String userName, int groupOwnerInd, String createdDate, String address,
                          double addressLatitude, double addressLontitude, String groupEmail, String groupContactName,
                          String groupContactNo, int publicInd, String groupDescription, int adminInd,
                          int msgEnabledInd, String groupName, String groupChatKey, String groupImage,
                          String reservedH, String reservedI, String reservedJ, String reservedK, String reservedL,
                          String reservedM, String reservedN, String reservedO, String reservedP, String reservedQ,
                          String reservedR, String reservedS, String reservedT, String reservedU, String reservedV,
                          String reservedW, String reservedX, String reservedY, int memberCount) {

            this.userName = userName;
            this.createdDate = createdDate;
            this.groupEmail = groupEmail;
            this.groupContactNo = groupContactNo;
            this.groupName = groupName;
            // Stored under chatKey. The click listener reads this field directly rather than
            // through a getter.
            this.chatKey = groupChatKey;
            this.image = groupImage;
            this.reservedH = reservedH;
            this.reservedI = reservedI;
            this.reservedJ = reservedJ;
            this.reservedK = reservedK;
            this.reservedL = reservedL;
            this.reservedM = reservedM;
            this.reservedN = reservedN;
            this.reservedO = reservedO;
            this.reservedP = reservedP;
            this.reservedQ = reservedQ;
            this.reservedR = reservedR;
            this.reservedS = reservedS;
            this.reservedT = reservedT;
            this.reservedU = reservedU;
            this.reservedV = reservedV;
            this.reservedW = reservedW;
            this.reservedX = reservedX;
            this.reservedY = reservedY;
            this.memberCount = memberCount;
        }

        private String getCreatedDate(){

           return this.createdDate;
        }

        private String getGroupContactNo(){

            return this.groupContactNo;

        }
        private String getGroupEmail(){

            return this.groupEmail;
        }

        private String getImage(){

           return this.image;
        }

        private String getGroupName(){

           return this.groupName;
        }

        private String getReservedK() {

            return this.reservedK;
        }

        private String getReservedS() {

            return this.reservedS;
        }

        private String getReservedO() {

            return this.reservedO;
        }

        private String getReservedX() {

            return this.reservedX;
        }

        private String getReservedW() {

            return this.reservedW;
        }

        private String getReservedT() {

            return this.reservedT;
        }

        private String getReservedY() {

            return this.reservedY;
        }

        private String getReservedV() {

            return this.reservedV;
        }

        private String getReservedU() {

            return this.reservedU;
        }

        private String getUserName(){

           return this.userName;
        }

        private String getReservedI() {

            return this.reservedI;
        }

        private String getReservedH() {

            return this.reservedH;
        }

        private String getReservedJ() {

            return this.reservedJ;
        }

        private String getReservedQ() {

            return this.reservedQ;
        }

        private String getReservedP() {

            return this.reservedP;
        }

        private String getReservedR() {

            return this.reservedR;
        }

        private String getReservedM() {

            return this.reservedM;
        }

        private String getReservedL() {

            return this.reservedL;
        }

        private String getReservedN() {

            return this.reservedN;
        }

        private int getMemberCount(){

           return this.memberCount;
        }

    }
}
