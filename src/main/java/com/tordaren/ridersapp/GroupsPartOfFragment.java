/*
 * Shows, as a tappable list, the registered groups that the phone's user belongs to without
 * owning, read from the local SQLite database. onCreateView opens the database and builds the
 * RecyclerView around the groups list, which the adapter shares by reference. It then calls
 * loadUserPhone and loadGroups in that order, since the group query filters by the phone number
 * the first one sets. loadGroups refills the shared list and notifies the adapter, whose rows show
 * name, member count and image. Tapping a row passes its chat key to GroupPartOfDetails and
 * finishes the hosting activity.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class GroupsPartOfFragment extends Fragment {

    /**
     * Opened in onCreateView and closed in onDestroyView; every query in this fragment runs
     * between those two calls.
     */
    private SQLiteDatabase database;
    /**
     * The same list object is handed to the adapter, so loadGroups clears and fills it in place;
     * assigning a new list here would not reach the adapter.
     */
    private ArrayList<Group> groups;
    private GroupsPartOfAdapter adapter;
    private RecyclerView groupsRecyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Set by loadUserPhone and bound into the group query; stays null when the owner table has no
     * rows.
     */
    private String phoneNumber;

    /**
     * Takes the phone number from the owner table; with an empty table nothing is assigned and the
     * cursor is simply closed.
     */
    private void loadUserPhone(){
        // Get userData
        String selectAll = "SELECT * FROM "+ AppConstantsClass.DatabaseNames.getOwnerTableName()+";";
        Cursor cursor = database.rawQuery(selectAll,null);
        if (cursor.getCount()> 0) {
            // Only the first row is read, so any further rows in the owner table are ignored.
            cursor.moveToFirst();
            phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            String currentUserName = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));

        }
        cursor.close();
    }

    /**
     * Rebuilds the list from the local membership table, making one Group per matching row, with a
     * member count from a second query per chat key, then refreshes the adapter once.
     */
    private void loadGroups(){
        // Clear out all groups array before. load new
        groups.clear();

        // Query local group table for groups the user is a member of but does not own
        String queryGroups = "SELECT * FROM ridersapp_group_members_table_local WHERE phoneno = ? AND group_owner_ind <> 1 AND group_type = ?;";
        // Only registered groups are loaded in this tab
        Cursor cursor_querygroups = database.rawQuery(queryGroups, new String[]{String.valueOf(phoneNumber), String.valueOf(AppConstantsClass.GeneralConstants.registeredGroupType)});

        // If phoneNumber was never set, String.valueOf turned it into the text "null" for the
        // query above. With no matching rows the list stays cleared and the adapter is not
        // notified.
        if (cursor_querygroups.getCount()>0) {
            // Holds the chat key of the previous row, so the member count runs once per run of
            // consecutive rows with the same key.
            String chatKeyCheck = "";
            while (cursor_querygroups.moveToNext()) {
                String phoneNo = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("phoneno"));
                String userName = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("user_name"));
                int adminInd = cursor_querygroups.getInt(cursor_querygroups.getColumnIndexOrThrow("group_owner_ind"));
                String createdDate = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("created_date"));
                String address = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("address"));
                // Like most columns read here, the coordinates only feed the Group constructor,
                // which keeps none of them.
                double addressLatitude = cursor_querygroups.getDouble(cursor_querygroups.getColumnIndexOrThrow("address_latitude"));
                double addressLongitude = cursor_querygroups.getDouble(cursor_querygroups.getColumnIndexOrThrow("address_longitude"));
                String groupEmail = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("group_email"));
                String groupContactName = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("group_contact_name"));
                String groupContactNo = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("group_contact_no"));
                int publicInd = cursor_querygroups.getInt(cursor_querygroups.getColumnIndexOrThrow("public_ind"));
                String groupDescription = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("group_description"));
                int adminIndicator = cursor_querygroups.getInt(cursor_querygroups.getColumnIndexOrThrow("admin_ind"));
                int msgEnabled = cursor_querygroups.getInt(cursor_querygroups.getColumnIndexOrThrow("msg_enabled"));
                String groupName = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("group_name"));
                String chatKey = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("group_chatkey"));
                String groupImage = cursor_querygroups.getString(cursor_querygroups.getColumnIndexOrThrow("group_image"));
                // Stays 0 for any row whose chat key equals, ignoring case, the key of the row
                // just before it.
                int memberCount = 0;

                // Get total number of members in group
                // if group name same as last record - ignore as you don't want to count - only want to count once
                if (!chatKeyCheck.equalsIgnoreCase(chatKey)) {
                    // Counts every membership row for this chat key, the user's own row included.
                    // Example: keys A, A, B in that order give the first A its count, the second A
                    // a count of 0, and B its own count.
                    String countMembers = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";
                    Cursor cursor_countMembers = database.rawQuery(countMembers, new String[]{String.valueOf(chatKey)});
                    if (cursor_countMembers.getCount() > 0) {
                        // Steps through the cursor one row at a time, so memberCount ends equal to
                        // the number of rows the count query returned.
                        while (cursor_countMembers.moveToNext()) {
                            memberCount = memberCount + 1;
                        }
                    }
                    cursor_countMembers.close();
                    // Updated only after a count, so the next row is compared with this key.
                    chatKeyCheck = chatKey;
                }

                // Create group object
                GroupsPartOfFragment.Group group = new GroupsPartOfFragment.Group(phoneNo, userName, adminInd, createdDate, address, addressLatitude, addressLongitude, groupEmail, groupContactName, groupContactNo, publicInd, groupDescription, adminIndicator, msgEnabled, groupName, chatKey, groupImage, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", memberCount);

                // Rows are added in cursor order; the query has no ORDER BY, so the list follows
                // whatever order SQLite returns.
                groups.add(group);
            }

            // One full refresh after all rows are added, rather than a notification per inserted
            // row.
            adapter.notifyDataSetChanged();
        }
        cursor_querygroups.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_part_of_groups, container, false);

        // ********************************************************************************************************************************************************************************************************************************
        // Load database
        // ********************************************************************************************************************************************************************************************************************************

        database = (getActivity()).openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);

        // ********************************************************************************************************************************************************************************************************************************
        // Define groups RecyclerView
        // ********************************************************************************************************************************************************************************************************************************
        groups = new ArrayList<GroupsPartOfFragment.Group>();
        groupsRecyclerView = (RecyclerView)  v.findViewById(R.id.groups_part_of_recyclerView);
        // Vertical and not reversed, so rows appear top to bottom in list order.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        groupsRecyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
        // Change animations last 250 milliseconds.
        itemAnimator.setChangeDuration(250);
        groupsRecyclerView.setItemAnimator(itemAnimator);
        // Gets the activity as context for inflating rows, and the same groups list that
        // loadGroups fills.
        adapter = new GroupsPartOfFragment.GroupsPartOfAdapter(getActivity(), groups);

        groupsRecyclerView.setAdapter(adapter);


        // Order matters: loadGroups binds phoneNumber, which loadUserPhone must set first.
        loadUserPhone();
        loadGroups();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with openOrCreateDatabase in onCreateView, so each new view opens its own handle.
        database.close();
    }

    // ********************************************************************************************************************************************************************************************************************************
    // Adapter for groups the user is part of
    // ********************************************************************************************************************************************************************************************************************************
    public class GroupsPartOfAdapter extends RecyclerView.Adapter<GroupsPartOfFragment.GroupViewHolder> {

        Context context;
        /**
         * Same list object as the fragment's groups field; the adapter reads it directly without
         * copying.
         */
        ArrayList<GroupsPartOfFragment.Group> groups;

        public GroupsPartOfAdapter(Context context, ArrayList<GroupsPartOfFragment.Group> groups) {
            this.context = context;
            this.groups = groups;
        }

        @Override
        public GroupsPartOfFragment.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Rows reuse the owned-groups row layout, so the view ids looked up in GroupViewHolder
            // must exist in it.
            View view = layoutInflater.inflate(R.layout.groups_owned_recylcer_list_layout, parent, false);
            GroupsPartOfFragment.GroupViewHolder gvh = new GroupsPartOfFragment.GroupViewHolder(view);
            return gvh;
        }

        @Override
        public void onBindViewHolder(final GroupsPartOfFragment.GroupViewHolder holder, final int position) {
            // ********************************************************************************************************************************************************************************************************************************
            // Load group
            // ********************************************************************************************************************************************************************************************************************************

            // Output groupName
            String groupName = groups.get(position).getName();
            String groupImage = groups.get(position).getImage();
            int memberCount = groups.get(position).getMemberCount();


            holder.groupNameTextView.setText(groupName);
            // The count is turned into text because setText with a bare int would be taken as a
            // string resource id.
            holder.membersCountTextView.setText(String.valueOf(memberCount));

            RequestOptions requestOptions;
            // Centre-crops into the view, keeps memory caching on, caches both source and
            // transformed image on disk, and shows the placeholder while loading.
            requestOptions = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            // Clip Image
            holder.groupImageView.setClipToOutline(true);

            // Tied to this fragment's lifecycle, so the request is paused and cleared along with
            // it.
            Glide.with(GroupsPartOfFragment.this)
                    .load(groupImage)
                    .apply(requestOptions)
                    .into(holder.groupImageView);
            // ********************************************************************************************************************************************************************************************************************************
            // Load end
            // ********************************************************************************************************************************************************************************************************************************

            // Handle multiple click options
            holder.setOnGroupClickListener(new GroupsPartOfFragment.OnGroupClickListener() {
                @Override
                public void onGroupClick(View v, int position) {
                    // This position is the holder's layout position at click time, passed from
                    // GroupViewHolder.onClick; it shadows the bind-time position.
                    String chatkey = groups.get(position).chatKey;

                    // Open group details screen
                    Bundle bundle = new Bundle();
                    bundle.putString("keychatKey", chatkey);
                    Intent chatIntent = new Intent(getActivity(), GroupPartOfDetails.class);
                    chatIntent.putExtras(bundle);
                    startActivity(chatIntent);
                    // Finishing the host activity removes it from the back stack, so going back
                    // from the details screen does not return to it.
                    getActivity().finish();
                }
            });
            // ********************************************************************************************************************************************************************************************************************************
            // End multiple click options
            // ********************************************************************************************************************************************************************************************************************************

        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position makes every row its own view type, so holders are never
            // recycled between positions.
            return position;
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count follows loadGroups after each
            // notifyDataSetChanged.
            return groups.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView){
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
    // ********************************************************************************************************************************************************************************************************************************
    // Adapter end
    // ********************************************************************************************************************************************************************************************************************************

    public interface OnGroupClickListener {
        /**
         * Receives the tapped view and its current layout position.
         */
        void onGroupClick(View v, int position);
    }

    // ********************************************************************************************************************************************************************************************************************************
    // Group view holder
    // ********************************************************************************************************************************************************************************************************************************
    private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView groupNameTextView;
        TextView membersCountTextView;
        ImageView groupImageView;
        /**
         * Replaced on every bind, so a holder calls the listener from its latest binding.
         */
        GroupsPartOfFragment.OnGroupClickListener clickListener;

        public void setOnGroupClickListener(GroupsPartOfFragment.OnGroupClickListener clickListener){
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition gives the row's position in the current layout, which the listener
            // uses to index the groups list.
            clickListener.onGroupClick(v,getLayoutPosition());
        }

        private GroupViewHolder(View v){
            super(v);
            groupNameTextView = v.findViewById(R.id.group_owned_textView);
            membersCountTextView = v.findViewById(R.id.members_count_textview);
            groupImageView = (ImageView) v.findViewById(R.id.groupImage_imageView);

            // The whole row is clickable and routes to onClick above.
            v.setOnClickListener(this);
        }
    }

    // ********************************************************************************************************************************************************************************************************************************
    // Group object start
    // ********************************************************************************************************************************************************************************************************************************

    private class Group {
        /**
         * Only name, chat key, image and member count are kept; the constructor's other arguments
         * are discarded.
         */
        private String name;
        private String chatKey;
        private String image;
        private int memberCount;

        /**
         * Takes every column of a membership row, then a set of message fields and the member
         * count, in a fixed order; loadGroups passes empty strings for the message fields.
         */
        private Group(String phoneNo, String userName, int onwerInd, String createdDate, String address, double addressLatitude, double addressLongitude, String groupEmail, String groupContactName, String groupContactNumber, int publicInd, String groupDescription, int adminIndicator, int msgEnabled, String groupName, String chatKey, String groupImage,String sentFromPhoneNo, String sentFromUserName, String groupChatKey, String key, String chatMsg, String timestamp, String sentToPhoneNo, String senttoUserName, String status, String sendFrom, String extra1, String extra2, String extra3, String extra4, String extra5, String extra6, String extra7, String extra8, int memberCount) {

            this.name = groupName;
            this.chatKey = chatKey;
            this.image = groupImage;
            this.memberCount = memberCount;
        }
        // Getters of nested class object
        private String getImage(){return this.image;}
        private String getName(){return this.name;}
        private int getMemberCount(){return this.memberCount;}

    }
    // ********************************************************************************************************************************************************************************************************************************
    // Group object end
    // ********************************************************************************************************************************************************************************************************************************
}
