package com.tordaren.ridersapp;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts two lists for the dashboard, incoming ride requests and past rides, and answers accept or
 * decline on a request by starting a RideRequestAcceptTask.
 */
public class RideDashboardFragment extends Fragment {

    private SQLiteDatabase database;
    private String userPhone;
    private String ownerName;

    private String rideGroupName, chatId, chatKey, cancelReason;
    private StringBuilder chatKeysBuilder;

    private int retryCount = 0;
    private Switch toggleSwitch;
    private int pageIndex, pageSize;
    private double distanceTravelled;
    private String cancelledStatusValue;

    private TextView titleText;

    /**
     * One pending ride request as shown in the requests list; the adapter reads it by position and
     * resends its fields in the accept or decline payload.
     */
    private class BookingDetails
    {
        private String name, phoneNo, dropAddress, endDate, dropTime, duration, costPerPerson, costPerPerson2;
        private String itinerary, rules, inclusions, exclusions, groupChatKey, endDate2;
        private String groupImage, mainGroupImage, mainGroupName, mainGroupKey;
        private int ridersCount;

        public BookingDetails(String name, String phoneNo, String dropAddress, String endDate, String dropTime,
                              String duration, String costPerPerson, String costPerPerson2, String itinerary,
                              String rules, String inclusions, String exclusions, String groupChatKey, String endDate2,
                              String groupImage, String mainGroupImage, int ridersCount, String mainGroupName, String mainGroupKey) {
            this.name = name;
            this.phoneNo = phoneNo;
            this.dropAddress = dropAddress;
            this.endDate = endDate;
            this.dropTime = dropTime;
            this.duration = duration;
            this.costPerPerson = costPerPerson;
            this.costPerPerson2 = costPerPerson2;
            this.itinerary = itinerary;
            this.rules = rules;
            this.inclusions = inclusions;
            this.exclusions = exclusions;
            this.groupChatKey = groupChatKey;
            this.endDate2 = endDate2;
            this.groupImage = groupImage;
            this.mainGroupImage = mainGroupImage;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.mainGroupKey = mainGroupKey;
        }
    }

    /**
     * Binds ride requests. Each row shows the requester's name and image plus accept and decline
     * buttons that both send the same JSON shape, differing only in a few flag values.
     */
    private class RideRequestsAdapter extends RecyclerView.Adapter<RideRequestViewHolder> {

        Context context;
        ArrayList<BookingDetails> rideRequests;


        private RideRequestsAdapter(Context context, ArrayList<BookingDetails> rideRequests) {
            this.context = context;
            this.rideRequests = rideRequests;

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

        @Override
        public RideRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The viewType argument is ignored; every row uses the same layout even though
            // getItemViewType returns a distinct type per position.
            View itemView = LayoutInflater.from(context).inflate(R.layout.ride_requests_user_dash_layout, parent, false);

            return new RideRequestViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RideRequestViewHolder holder, final int position) {
            //Lets use _position_ to map what text we want inside the textview, imageview, etc.

            final String name = rideRequests.get(position).name;
            final String phoneNo = rideRequests.get(position).phoneNo;
            String groupChatKey = rideRequests.get(position).groupChatKey;

            String imageUrl = "";

            //get the image of the user

            String sqlQuery = "SELECT * FROM Ridersapp_LocalOnlineUserTable WHERE phoneno = ?;";

            // Looks up the requester's profile image by phone number in the local table. Only the
            // first matching row is read, and imageUrl stays empty when no row matches.
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{String.valueOf(phoneNo)});
            int count = cursor.getCount();

            if (count > 0)
            {
                cursor.moveToFirst();

                imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));

            }


            // Clips the image to the outline of its view so it takes that view's shape.
            holder.imageView.setClipToOutline(true);

            //set the image
            c.b.a.r.f_2 rq = new c.b.a.r.f_2().b().a(false)
                    .a(com.bumptech.glide.load.n.j.a)
                    .b(R.drawable.placeholder);


            c.b.a.c_2.a(RideDashboardFragment.this).a(imageUrl).a(rq).a(holder.imageView);

            // The place line is filled from groupChatKey, not from dropAddress.
            holder.nameText.setText("Request from " + name);

            holder.placeText.setText("Ride to " + groupChatKey);

            holder.progressBar.setVisibility(View.GONE);

            // This row's click listener does nothing; only the two buttons act.
            holder.setClickListener(new RideRequestClickListener() {
                @Override
                public void onItemClick(View view, int position) {


                }
            });

            // Accept: sends msgEnabled 1 and adminAccepted 1, and passes "1", "1" as the last two
            // task arguments.
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both buttons are hidden before the request goes out, so the same row cannot
                    // send accept or decline a second time; only the progress bar is shown.
                    holder.acceptButton.setVisibility(View.GONE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);

                    //get all the fields
                    String name = rideRequests.get(position).name;
                    String phoneNo = rideRequests.get(position).phoneNo;
                    String dropAddress = rideRequests.get(position).dropAddress;
                    String endDate = rideRequests.get(position).endDate;
                    String dropTime = rideRequests.get(position).dropTime;
                    String duration = rideRequests.get(position).duration;
                    String costPerPerson = rideRequests.get(position).costPerPerson;
                    String costPerPerson2 = rideRequests.get(position).costPerPerson2;
                    String itinerary = rideRequests.get(position).itinerary;
                    String rules = rideRequests.get(position).rules;
                    String inclusions = rideRequests.get(position).inclusions;
                    String exclusions = rideRequests.get(position).exclusions;
                    int ridersCount = rideRequests.get(position).ridersCount;
                    String groupChatKey = rideRequests.get(position).groupChatKey;
                    String endDate2 = rideRequests.get(position).endDate2;
                    String groupImage = rideRequests.get(position).groupImage;
                    String mainGroupImage = rideRequests.get(position).mainGroupImage;
                    String mainGroupName = rideRequests.get(position).mainGroupName;
                    String mainGroupKey = rideRequests.get(position).mainGroupKey;

                    //construct the json
                    JSONArray rideRequestAcceptState = new JSONArray();

                    // Keeps only the part after the last "/", so "a/b/c.jpg" becomes "c.jpg". With
                    // no "/", lastIndexOf gives -1, the start index becomes 0 and the whole string
                    // is kept. A null image path throws here before anything is sent.
                    String rideGroupImage = groupImage.substring(groupImage.lastIndexOf("/") + 1);
                    String mainGroupImage1 = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);

                    JSONObject jsonObject = new JSONObject();

                    //form the json object
                    try {
                        // Each key takes the variable on its right, which is not always the field
                        // of the same name: "startDate" takes dropAddress, "rideGroupName" takes
                        // groupChatKey and "rideGroupChatKey" takes endDate2. Changing one side
                        // means checking the whole mapping.
                        jsonObject.put("fromPhoneno", userPhone);
                        jsonObject.put("fromName", ownerName);
                        jsonObject.put("phoneno", phoneNo);
                        jsonObject.put("name", name);
                        jsonObject.put("adminInd", 0);
                        jsonObject.put("msgEnabled", 1);
                        jsonObject.put("adminAccepted", 1);
                        jsonObject.put("startDate", dropAddress);
                        jsonObject.put("startTime", endDate);
                        jsonObject.put("endDate", dropTime);
                        jsonObject.put("endTime", duration);
                        jsonObject.put("duration", costPerPerson);
                        jsonObject.put("cost_per_person", costPerPerson2);
                        jsonObject.put("itinerary", itinerary);
                        jsonObject.put("rules", rules);
                        jsonObject.put("inclusions", inclusions);
                        jsonObject.put("exclusions", exclusions);
                        // Sent one higher than the stored count, so a stored 4 goes out as 5. The
                        // decline handler adds the same 1.
                        jsonObject.put("ridersCount", ridersCount + 1);
                        jsonObject.put("mainGroupName", mainGroupName);
                        jsonObject.put("mainGroupKey", mainGroupKey);
                        jsonObject.put("rideGroupName", groupChatKey);
                        jsonObject.put("rideGroupChatKey", endDate2);
                        jsonObject.put("rideGroupImage", rideGroupImage);
                        jsonObject.put("mainGroupImage", mainGroupImage1);

                    } catch (JSONException e) {

                    }

                    // The exception above is swallowed, so any keys put before a failure are still
                    // sent in this object.
                    rideRequestAcceptState.put(jsonObject);

                    JSONObject object = new JSONObject();

                    try {
                        // The payload is a one-element array under "ride_request_accept_state".
                        object.put("ride_request_accept_state", rideRequestAcceptState);

                        //do the sending
                        new RideRequestAcceptTask().execute(object.toString(), phoneNo, endDate2, "1", "1");

                    } catch (JSONException e) {

                    }


                }
            });

            // Decline: same payload as accept except msgEnabled 0 and adminAccepted 2, with "0",
            // "2" as the last two task arguments.
            holder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    holder.acceptButton.setVisibility(View.GONE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);

                    //get all the fields
                    String name = rideRequests.get(position).name;
                    String phoneNo = rideRequests.get(position).phoneNo;
                    String dropAddress = rideRequests.get(position).dropAddress;
                    String endDate = rideRequests.get(position).endDate;
                    String dropTime = rideRequests.get(position).dropTime;
                    String duration = rideRequests.get(position).duration;
                    String costPerPerson = rideRequests.get(position).costPerPerson;
                    String costPerPerson2 = rideRequests.get(position).costPerPerson2;
                    String itinerary = rideRequests.get(position).itinerary;
                    String rules = rideRequests.get(position).rules;
                    String inclusions = rideRequests.get(position).inclusions;
                    String exclusions = rideRequests.get(position).exclusions;
                    int ridersCount = rideRequests.get(position).ridersCount;
                    String groupChatKey = rideRequests.get(position).groupChatKey;
                    String endDate2 = rideRequests.get(position).endDate2;
                    String groupImage = rideRequests.get(position).groupImage;
                    String mainGroupImage = rideRequests.get(position).mainGroupImage;
                    String mainGroupName = rideRequests.get(position).mainGroupName;
                    String mainGroupKey = rideRequests.get(position).mainGroupKey;

                    //construct the json
                    JSONArray rideRequestAcceptState = new JSONArray();

                    // Same last-segment rule as in accept: no "/" keeps the whole string, and null
                    // throws.
                    String rideGroupImage = groupImage.substring(groupImage.lastIndexOf("/") + 1);
                    String mainGroupImage1 = mainGroupImage.substring(mainGroupImage.lastIndexOf("/") + 1);

                    JSONObject jsonObject = new JSONObject();

                    //form the json object
                    try {
                        jsonObject.put("fromPhoneno", userPhone);
                        jsonObject.put("fromName", ownerName);
                        jsonObject.put("phoneno", phoneNo);
                        jsonObject.put("name", name);
                        jsonObject.put("adminInd", 0);
                        jsonObject.put("msgEnabled", 0);
                        jsonObject.put("adminAccepted", 2);
                        jsonObject.put("startDate", dropAddress);
                        jsonObject.put("startTime", endDate);
                        jsonObject.put("endDate", dropTime);
                        jsonObject.put("endTime", duration);
                        jsonObject.put("duration", costPerPerson);
                        jsonObject.put("cost_per_person", costPerPerson2);
                        jsonObject.put("itinerary", itinerary);
                        jsonObject.put("rules", rules);
                        jsonObject.put("inclusions", inclusions);
                        jsonObject.put("exclusions", exclusions);
                        // Same +1 as accept, so the count goes out raised by one on decline too.
                        jsonObject.put("ridersCount", ridersCount + 1);
                        jsonObject.put("mainGroupName", mainGroupName);
                        jsonObject.put("mainGroupKey", mainGroupKey);
                        jsonObject.put("rideGroupName", groupChatKey);
                        jsonObject.put("rideGroupChatKey", endDate2);
                        jsonObject.put("rideGroupImage", rideGroupImage);
                        jsonObject.put("mainGroupImage", mainGroupImage1);

                    } catch (JSONException e) {

                    }

                    rideRequestAcceptState.put(jsonObject);

                    JSONObject object = new JSONObject();

                    try {
                        object.put("ride_request_accept_state", rideRequestAcceptState);

                        //do the sending
                        new RideRequestAcceptTask().execute(object.toString(), phoneNo, endDate2, "0", "2");

                    } catch (JSONException e) {

                    }


                }
            });


        }

        @Override
        public int getItemCount() {
            return rideRequests.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Giving every position its own view type means a recycled holder is only reused for
            // the same position.
            return position;
        }
    }

    /**
     * Binds past rides: group image, start and end date and time reformatted for display, the main
     * group name, and a cancelled label. Tapping a row opens GroupRideRSVP for that ride.
     */
    private class PastRidesAdapter extends RecyclerView.Adapter<PastRideViewHolder> {

        Context context;
        ArrayList<PastRide> pastRides;


        private PastRidesAdapter(Context context, ArrayList<PastRide> pastRides) {
            this.context = context;
            this.pastRides = pastRides;

        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

        @Override
        public PastRideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.past_rides_layout_dashboard, parent, false);

            return new PastRideViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PastRideViewHolder holder, final int position) {
            //Lets use _position_ to map what text we want inside the textview, imageview, etc.

            String name = pastRides.get(position).name;
            String startDate = pastRides.get(position).startDate;
            String startTime = pastRides.get(position).startTime;
            String endDate = pastRides.get(position).endDate;
            String endTime = pastRides.get(position).endTime;
            String duration = pastRides.get(position).duration;
            double distance = pastRides.get(position).distance;
            String costPerPerson = pastRides.get(position).costPerPerson;
            String itinerary = pastRides.get(position).itinerary;
            String rules = pastRides.get(position).rules;
            String inclusions = pastRides.get(position).inclusions;
            String exclusions = pastRides.get(position).exclusions;
            String moreInfo = pastRides.get(position).moreInfo;
            int ridersCount = pastRides.get(position).ridersCount;
            String rideStatus = pastRides.get(position).rideStatus;
            String cancelReason = pastRides.get(position).cancelReason;
            String groupName = pastRides.get(position).groupName;
            String groupChatKey = pastRides.get(position).groupChatKey;
            String groupImage = pastRides.get(position).groupImage;
            String mainGroupImage = pastRides.get(position).mainGroupImage;
            String mainGroupName = pastRides.get(position).mainGroupName;

            holder.imageView.setClipToOutline(true);

            //set the image
            c.b.a.r.f_2 rq = new c.b.a.r.f_2().b().a(false)
                    .a(com.bumptech.glide.load.n.j.a)
                    .b(R.drawable.placeholder);


            // The row image comes from groupImage, not mainGroupImage.
            c.b.a.c_2.a(RideDashboardFragment.this).a(groupImage).a(rq).a(holder.imageView);

            String startDateFinal = "";
            String startTimeFinal = "";
            String endDateFinal = "";
            String endTimeFinal = "";

            //start date
            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfInput2 = new SimpleDateFormat("HH:mm");

            // A stored "14:30" is shown as "2:30 PM".
            SimpleDateFormat displayFormatTime = new SimpleDateFormat("h:mm a");
            SimpleDateFormat displayFormatDate = new SimpleDateFormat("E, dd MMM-yyyy");


            //parse the start time
            try {
                //change the time
                Date date1 = sdfInput2.parse(startTime);
                startTimeFinal = displayFormatTime.format(date1.getTime());

                Date date11 = sdfInput.parse(startDate);
                startDateFinal = displayFormatDate.format(date11.getTime());


                date1 = sdfInput2.parse(endTime);
                endTimeFinal = displayFormatTime.format(date1.getTime());

                date11 = sdfInput.parse(endDate);
                endDateFinal = displayFormatDate.format(date11.getTime());

            } catch (Exception e) {

            }


            holder.nameTextView.setText(name);

            holder.startDateTextView.setText(startDateFinal);
            holder.startTimeTextView.setText(startTimeFinal);
            holder.endDateTextView.setText(endDateFinal);
            holder.endTimeTextView.setText(endTimeFinal);

            holder.withGroupTextView.setText(mainGroupName);

            holder.withGroupTextView.setText(mainGroupName);

            // The label appears only when rideStatus equals the cancelled constant, ignoring case.
            // A null status hides it like any other value.
            if (rideStatus != null) {
                if (rideStatus.equalsIgnoreCase(AppConstantsClass.RideConstants.cancelledStatus)) {
                    holder.cancelledLabelTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.cancelledLabelTextView.setVisibility(View.GONE);
                }
            } else {
                holder.cancelledLabelTextView.setVisibility(View.GONE);
            }

            // The listener's position comes from the holder's getLayoutPosition at click time, not
            // from the position captured at bind.
            holder.setListener(new PastRideClickListener() {

                @Override
                public void onItemClick(View view, int position) {

                    String name = pastRides.get(position).name;
                    String startDate = pastRides.get(position).startDate;
                    String startTime = pastRides.get(position).startTime;
                    String endDate = pastRides.get(position).endDate;
                    String endTime = pastRides.get(position).endTime;
                    double latitude = pastRides.get(position).latitude;
                    double longitude = pastRides.get(position).longitude;
                    String duration = pastRides.get(position).duration;
                    double distance = pastRides.get(position).distance;
                    String costPerPerson = pastRides.get(position).costPerPerson;
                    String itinerary = pastRides.get(position).itinerary;
                    String rules = pastRides.get(position).rules;
                    String inclusions = pastRides.get(position).inclusions;
                    String exclusions = pastRides.get(position).exclusions;
                    String moreInfo = pastRides.get(position).moreInfo;
                    int ridersCount = pastRides.get(position).ridersCount;
                    String rideStatus = pastRides.get(position).rideStatus;
                    String cancelReason = pastRides.get(position).cancelReason;
                    String groupName = pastRides.get(position).groupName;
                    String groupChatKey = pastRides.get(position).groupChatKey;
                    String groupImage = pastRides.get(position).groupImage;
                    String mainGroupImage = pastRides.get(position).mainGroupImage;
                    String mainGroupName = pastRides.get(position).mainGroupName;
                    String chatKey = pastRides.get(position).chatKey;

                    // The result is passed on as 1 for true and 0 for false in
                    // "mainGroupAdminIndicator".
                    boolean adminIndicator = isUserAdmin8(groupChatKey);

                    Intent intent = new Intent(getActivity(), GroupRideRSVP.class);
                    intent.putExtra("callingActivity", "UserDashboardFragment");
                    intent.putExtra("keychatKey", chatKey);
                    intent.putExtra("keyGroupName", mainGroupName);
                    intent.putExtra("rideToPlace", name);
                    intent.putExtra("rideStartDate", startDate);
                    intent.putExtra("rideStartTime", startTime);
                    intent.putExtra("rideEndDate", endDate);
                    intent.putExtra("rideEndTime", endTime);
                    intent.putExtra("rideLat", latitude);
                    intent.putExtra("rideLng", longitude);
                    intent.putExtra("rideDuration", duration);
                    intent.putExtra("rideDistance", distance);
                    intent.putExtra("rideCostPerPerson", costPerPerson);
                    intent.putExtra("rideItinerary", itinerary);
                    intent.putExtra("rideRules", rules);
                    intent.putExtra("rideInclusions", inclusions);
                    intent.putExtra("rideExclusions", exclusions);
                    intent.putExtra("moreInfo", moreInfo);
                    intent.putExtra("rideNoOfRiders", ridersCount);
                    intent.putExtra("rideStatus", rideStatus);
                    intent.putExtra("rideCancelReason", cancelReason);
                    intent.putExtra("rideGroupName", groupName);
                    intent.putExtra("rideGroupChatKey", groupChatKey);
                    intent.putExtra("rideGroupImage", groupImage);
                    intent.putExtra("mainGroupImage", mainGroupImage);
                    intent.putExtra("mainGroupAdminIndicator", (adminIndicator) ? 1 : 0);

                    // The hosting activity is finished right after the start, so going back from
                    // GroupRideRSVP does not return to this screen.
                    startActivity(intent);

                    getActivity().finish();

                }
            });


        }

        @Override
        public int getItemCount() {
            return pastRides.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

    }

    /**
     * Click callback for request rows; the adapter installs one that does nothing.
     */
    public interface RideRequestClickListener {

        void onItemClick(View view, int position);

    }

    /**
     * Click callback for past-ride rows; it receives the holder's layout position.
     */
    public interface PastRideClickListener {

        void onItemClick(View view, int position);

    }

    public interface ItemClickListener {

        void onItemClick(View view, int position);

    }

    /**
     * Holds the views of one past-ride row. The whole row is clickable and forwards to the
     * listener set at bind time.
     */
    private class PastRideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameTextView;
        TextView startDateTextView;
        TextView startTimeTextView;
        TextView endDateTextView;
        TextView endTimeTextView;
        TextView withGroupTextView;
        TextView cancelledLabelTextView;
        ImageView imageView;
        PastRideClickListener listener;

        public void setListener(PastRideClickListener listenerO) {
            listener = listenerO;
        }

        @Override
        public void onClick(View v) {

            // setListener must have been called before the first click, or this call throws.
            listener.onItemClick(v, getLayoutPosition());
        }

        private PastRideViewHolder(View itemView) {
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.past_ride_name_textView);
            startDateTextView = (TextView) itemView.findViewById(R.id.past_ride_start_date_textView);
            startTimeTextView = (TextView) itemView.findViewById(R.id.ride_start_time_textView);
            endDateTextView = (TextView) itemView.findViewById(R.id.past_ride_end_date_textView);
            endTimeTextView = (TextView) itemView.findViewById(R.id.ride_end_time_textView);
            withGroupTextView = (TextView) itemView.findViewById(R.id.ride_with_group_textView);
            cancelledLabelTextView = (TextView) itemView.findViewById(R.id.cancelled_label_textView);
            imageView = (ImageView) itemView.findViewById(R.id.past_ride_imageView);

            itemView.setOnClickListener(this);


        }


    }

    /**
     * One past ride as read for the dashboard. Besides the fields shown in the row it carries
     * everything GroupRideRSVP receives, including coordinates and chatKey.
     */
    private class PastRide
    {
        private String name, startDate, startTime, endDate, endTime, duration, costPerPerson;
        private String itinerary, rules, inclusions, exclusions, groupName, groupChatKey;
        private String groupImage, mainGroupImage, mainGroupName, moreInfo, rideStatus, cancelReason;
        private String chatKey;
        private int ridersCount;
        private double distance, latitude, longitude;

        private PastRide(String name, String startDate, String startTime, String endDate, String endTime, String duration,
                         String costPerPerson, String itinerary, String rules, String inclusions, String exclusions,
                         String groupName, String groupChatKey, String groupImage, String mainGroupImage, int ridersCount,
                         String mainGroupName, String moreInfo, double distance, String rideStatus, String cancelReason,
                         double latitude, double longitude, String chatKey) {
            this.name = name;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.duration = duration;
            this.costPerPerson = costPerPerson;
            this.itinerary = itinerary;
            this.rules = rules;
            this.inclusions = inclusions;
            this.exclusions = exclusions;
            this.groupName = groupName;
            this.groupChatKey = groupChatKey;
            this.groupImage = groupImage;
            this.mainGroupImage = mainGroupImage;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.moreInfo = moreInfo;
            this.distance = distance;
            this.rideStatus = rideStatus;
            this.cancelReason = cancelReason;
            this.latitude = latitude;
            this.longitude = longitude;
            this.chatKey = chatKey;
        }
    }

    public interface GroupClickCallback {
        public void onGroupClick(View view, int position);
    }

    /**
     * Same set of views as PastRideViewHolder under the new_ride ids. The start and end time ids
     * and the group and cancelled label ids are shared with the past-ride row.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameTextView;
        TextView startDateTextView;
        TextView startTimeTextView;
        TextView endDateTextView;
        TextView endTimeTextView;
        TextView withGroupTextView;
        TextView cancelledLabelTextView;
        ImageView imageView;
        GroupClickCallback listener;

        public void setListener(GroupClickCallback listenerO) {
            listener = listenerO;
        }

        @Override
        public void onClick(View v) {

            // As with past rides, a click before setListener throws.
            listener.onGroupClick(v, getLayoutPosition());
        }


        private GroupViewHolder(View itemView) {
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.new_ride_name_textView);
            startDateTextView = (TextView) itemView.findViewById(R.id.new_ride_start_date_textView);
            startTimeTextView = (TextView) itemView.findViewById(R.id.ride_start_time_textView);
            endDateTextView = (TextView) itemView.findViewById(R.id.new_ride_end_date_textView);
            endTimeTextView = (TextView) itemView.findViewById(R.id.ride_end_time_textView);
            withGroupTextView = (TextView) itemView.findViewById(R.id.ride_with_group_textView);
            cancelledLabelTextView = (TextView) itemView.findViewById(R.id.cancelled_label_textView);
            imageView = (ImageView) itemView.findViewById(R.id.new_ride_imageView);

            itemView.setOnClickListener(this);


        }


    }

    /**
     * Same fields and constructor order as PastRide. Keep the two in step if one changes.
     */
    private class UpcomingRide
    {
        private String name, startDate, startTime, endDate, endTime, duration, costPerPerson;
        private String itinerary, rules, inclusions, exclusions, groupName, groupChatKey;
        private String groupImage, mainGroupImage, mainGroupName, moreInfo, rideStatus, cancelReason;
        private String chatKey;
        private int ridersCount;
        private double distance, latitude, longitude;

        private UpcomingRide(String name, String startDate, String startTime, String endDate, String endTime, String duration,
                         String costPerPerson, String itinerary, String rules, String inclusions, String exclusions,
                         String groupName, String groupChatKey, String groupImage, String mainGroupImage, int ridersCount,
                         String mainGroupName, String moreInfo, double distance, String rideStatus, String cancelReason,
                         double latitude, double longitude, String chatKey) {
            this.name = name;
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
            this.duration = duration;
            this.costPerPerson = costPerPerson;
            this.itinerary = itinerary;
            this.rules = rules;
            this.inclusions = inclusions;
            this.exclusions = exclusions;
            this.groupName = groupName;
            this.groupChatKey = groupChatKey;
            this.groupImage = groupImage;
            this.mainGroupImage = mainGroupImage;
            this.ridersCount = ridersCount;
            this.mainGroupName = mainGroupName;
            this.moreInfo = moreInfo;
            this.distance = distance;
            this.rideStatus = rideStatus;
            this.cancelReason = cancelReason;
            this.latitude = latitude;
            this.longitude = longitude;
            this.chatKey = chatKey;
        }
    }

}
