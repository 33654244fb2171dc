package com.tordaren.ridersapp;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import javax.net.ssl.HttpsURLConnection;

// This file holds part of the RideDashboardFragment class: the available rides adapter with its view holder,
// item and click listener, the ride request view holder, a background task that sends ride request updates,
// a background task that sends chat messages, and a page indicator decoration. The other members of the
// class are in other files.
// Members used here, declared in other parts:
//   private boolean isUserAdmin8(String userPhone)
//   private String decryptValue(String value)
//   private void updateRideSettings(String requestKey, String rideKey, String newStatus, String groupKey)
//   private void parseDeliveryStatus(String result, String statusKey, String senderKey, String messageKey)
public class RideDashboardFragment extends Fragment  {

    private Switch toggleSwitch;
    private TextView headerText;
    private String selectedGroupKey, chatKey, chatId, userPhone,rideGroupName,cancelReason,cancelledStatusValue;
    private int pageIndex;
    private int pageSize;
    private StringBuilder chatKeysBuilder;
    private SQLiteDatabase database;
    private String ownerName;
    private int retryCount = 0;
    private double distanceTravelled;

    /**
     * Adapter over the available rides list. It keeps the list passed in rather than a copy, so
     * changes the caller makes to that list are seen on the next bind.
     */
    private class AvailableRidesAdapter extends RecyclerView.Adapter<AvailableRideViewHolder> {
        Context context;
        ArrayList<AvailableRideItem>rides;

        @Override
        public int getItemViewType(int position) { return position; }
        @Override
        public int getItemCount() { return rides.size(); }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) { super.onAttachedToRecyclerView(recyclerView); }

        private AvailableRidesAdapter(Context context, ArrayList<AvailableRideItem> rides) {
            this.context = context;
            this.rides = rides;
        }

        @Override
        public AvailableRideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View theView = inflater.inflate(R.layout.new_available_rides_layout_dashboard, parent, false);

            return new AvailableRideViewHolder(theView);
        }

        @Override
        public void onBindViewHolder(AvailableRideViewHolder holder, int position) {

            String aToPlace = rides.get(position).toPlace;
            String aStartDate = rides.get(position).startDate;
            String aStartTime = rides.get(position).startTime;
            String aEndDate = rides.get(position).endDate;
            String aEndTime = rides.get(position).endTime;
            String aDuration = rides.get(position).duration;
            String aCostPerPerson = rides.get(position).costPerPerson;
            String aItinerary = rides.get(position).itinerary;
            String aRules = rides.get(position).rules;
            String aInclusions = rides.get(position).inclusions;
            String aExclusions = rides.get(position).exclusions;
            int aNumberOfRiders = rides.get(position).numberOfRiders;
            String aRideStatus = rides.get(position).rideStatus;
            String aCancelReason = rides.get(position).cancelReason;
            String aRideGroupName = rides.get(position).rideGroupName;
            String aGroupChatKey = rides.get(position).groupChatKey;
            String aGroupImage = rides.get(position).groupImage;
            String aMainGroupImage = rides.get(position).mainGroupImage;
            String aKeyGroupName = rides.get(position).keyGroupName;

            // This clips the image to the view's outline so it follows the shape of the view's
            // background.
            holder.rideImage.setClipToOutline(true);
            //load group image in imageView
            c.b.a.r.f_2 options = new c.b.a.r.f_2().b()
                    .a(false)
                    .a(com.bumptech.glide.load.n.j.a)
                    .b(R.drawable.placeholder);

            c.b.a.c_2.a(RideDashboardFragment.this).a(aGroupImage)
                    .a(options)
                    .a(holder.rideImage);

            // a field that fails to parse leaves it and all later fields empty
            String sDate="",sTime="",eDate="",eTime="";
            // HH:mm to h:mm a turns 14:05 into 2:05 PM. Day and month names and the AM/PM marker
            // follow the device's default locale.
            SimpleDateFormat inputFormatT = new SimpleDateFormat("HH:mm");
            SimpleDateFormat outputFormatT = new SimpleDateFormat("h:mm a");
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormat = new SimpleDateFormat("E, dd MMM-yyyy");
            try {
                sTime = outputFormatT.format(inputFormatT.parse(aStartTime));
                sDate = outputFormat.format(inputFormat.parse(aStartDate));
                eTime = outputFormatT.format(inputFormatT.parse(aEndTime));
                eDate = outputFormat.format(inputFormat.parse(aEndDate));
            } catch (Exception e) {
            }

            holder.nameText.setText(aToPlace);
            holder.startDateText.setText(sDate);
            holder.startTimeText.setText(sTime);
            holder.endDateText.setText(eDate);
            holder.endTimeText.setText(eTime);
            holder.groupText.setText(aKeyGroupName);
            // The status check is null safe and ignores case. Both branches set visibility so a
            // holder never keeps a label from an earlier bind.
            if( aRideStatus!=null && aRideStatus.equalsIgnoreCase(AppConstantsClass.GroupTypes.cancelledStatus)){
                holder.cancelledLabel.setVisibility(View.VISIBLE);
            }
            else{ holder.cancelledLabel.setVisibility(View.GONE); }
            holder.setClickListener(new AvailableRideClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    //get data
                    String aToPlace = rides.get(position).toPlace;
                    String aStartDate = rides.get(position).startDate;
                    String aStartTime = rides.get(position).startTime;
                    String aEndDate = rides.get(position).endDate;
                    String aEndTime = rides.get(position).endTime;
                    double aLatitude = rides.get(position).latitude;
                    double aLongitude = rides.get(position).longitude;
                    String aDuration = rides.get(position).duration;
                    double aDistance = rides.get(position).distance;
                    String aCostPerPerson = rides.get(position).costPerPerson;
                    String aItinerary = rides.get(position).itinerary;
                    String aRules = rides.get(position).rules;
                    String aInclusions = rides.get(position).inclusions;
                    String aExclusions = rides.get(position).exclusions;
                    String amoreInfo = rides.get(position).moreInfo;
                    int aNumberOfRiders = rides.get(position).numberOfRiders;
                    String aRideGroupName = rides.get(position).rideGroupName;
                    String aRideStatus = rides.get(position).rideStatus;
                    String aCancelReason = rides.get(position).cancelReason;
                    String aGroupChatKey = rides.get(position).groupChatKey;
                    String aGroupImage = rides.get(position).groupImage;
                    String aMainGroupImage = rides.get(position).mainGroupImage;
                    String aKeyGroupName = rides.get(position).keyGroupName;
                    String aChatKey = rides.get(position).chatKey;
                    //check if it is admin or user
                    int mainGroupAdminIndicator = 0;
                    // The result travels as an int extra: 1 for admin, 0 otherwise.
                    if( isUserAdmin8(aGroupChatKey)){ mainGroupAdminIndicator = 1;}
                    else{ mainGroupAdminIndicator = 0;}
                    //go to details activity
                    Intent i = new Intent(getActivity(), GroupRideRSVP.class);
                    // The extra names are the keys the details screen reads, so renaming one here
                    // alone drops that value there.
                    i.putExtra("callingActivity", "UserDashboardFragment");
                    i.putExtra("keychatKey",aChatKey);
                    i.putExtra("keyGroupName",aKeyGroupName);
                    i.putExtra("rideToPlace", aToPlace);
                    i.putExtra("rideStartDate", aStartDate);
                    i.putExtra("rideStartTime", aStartTime);
                    i.putExtra("rideEndDate", aEndDate);
                    i.putExtra("rideEndTime", aEndTime);
                    i.putExtra("rideLat",aLatitude );
                    i.putExtra("rideLng",aLongitude);
                    i.putExtra("rideDuration",aDuration);
                    i.putExtra("rideDistance",aDistance);
                    i.putExtra("rideCostPerPerson", aCostPerPerson);
                    i.putExtra("rideItinerary",aItinerary);
                    i.putExtra("rideRules", aRules);
                    i.putExtra("rideInclusions", aInclusions);
                    i.putExtra("rideExclusions", aExclusions);
                    i.putExtra("moreInfo",amoreInfo);
                    i.putExtra("rideNoOfRiders",aNumberOfRiders);
                    i.putExtra("rideStatus",aRideStatus);
                    i.putExtra("rideCancelReason",aCancelReason);
                    i.putExtra("rideGroupName",aRideGroupName);
                    i.putExtra("rideGroupChatKey",aGroupChatKey);
                    i.putExtra("rideGroupImage",aGroupImage);
                    i.putExtra("mainGroupImage",aMainGroupImage);
                    i.putExtra("mainGroupAdminIndicator",mainGroupAdminIndicator);
                    startActivity(i);//goto details act
                    // Finishing the host activity removes it from the back stack, so going back
                    // from the details screen does not return to this dashboard.
                    getActivity().finish();
                }
            });
        }
    }

    public interface AvailableRideClickListener {
        void onItemClick(View view,int position);
    }

    /**
     * Holder for one available ride row. The whole row is the click target and reports its layout
     * position to the listener set at bind time.
     */
    private class AvailableRideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView rideImage;
        TextView nameText,startDateText,startTimeText,endDateText,endTimeText,groupText,cancelledLabel;

        AvailableRideClickListener clickListener;

        public void setClickListener(AvailableRideClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) { clickListener.onItemClick(v, getLayoutPosition()); }

        private AvailableRideViewHolder(View itemView) {
            super(itemView);
            nameText =  itemView.findViewById(R.id.new_ride_name_textView);
            startDateText =  itemView.findViewById(R.id.new_ride_start_date_textView);
            startTimeText =  itemView.findViewById(R.id.ride_start_time_textView);
            endDateText =  itemView.findViewById(R.id.new_ride_end_date_textView);
            endTimeText =  itemView.findViewById(R.id.ride_end_time_textView);
            groupText =  itemView.findViewById(R.id.ride_with_group_textView);
            cancelledLabel =  itemView.findViewById(R.id.cancelled_label_textView);
            rideImage =  itemView.findViewById(R.id.new_ride_imageView);

            itemView.setOnClickListener(this);
        }
    }

    /**
     * One available ride as received. The adapter expects startDate and endDate as yyyy-MM-dd and
     * startTime and endTime as HH:mm.
     */
    private class AvailableRideItem{
        private String toPlace,startDate, startTime, endDate, endTime, duration, costPerPerson, itinerary, rules, inclusions ;
        private String exclusions, rideGroupName, groupChatKey, groupImage,mainGroupImage,keyGroupName,moreInfo,rideStatus,cancelReason;
        private String chatKey;
        private int numberOfRiders;
        private double distance,latitude,longitude;

        private AvailableRideItem(String toPlace,String startDate, String startTime, String endDate, String endTime,
                                  String duration, String costPerPerson, String itinerary, String rules, String inclusions,
                                  String exclusions, String rideGroupName, String groupChatKey, String groupImage,
                                  String mainGroupImage,int numberOfRiders, String keyGroupName,String moreInfo,double distance,
                                  String rideStatus,String cancelReason,String chatKey,double latitude,double longitude){

            this.toPlace =toPlace;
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
            this.rideGroupName = rideGroupName;
            this.groupChatKey = groupChatKey;
            this.groupImage = groupImage;
            this.mainGroupImage = mainGroupImage;
            this.numberOfRiders = numberOfRiders;
            this.keyGroupName = keyGroupName;
            this.moreInfo = moreInfo;
            this.distance = distance;
            this.rideStatus = rideStatus;
            this.cancelReason = cancelReason;
            this.chatKey = chatKey;
            this.latitude=latitude;
            this.longitude=longitude;
        }
    }

    /**
     * Draws one dash per item under a horizontal list. The dash at the layout manager's reported
     * position is highlighted and slides toward the next as the list scrolls.
     */
    private class PageIndicatorDecoration extends RecyclerView.ItemDecoration {
        /**
         * Colours are ARGB. The inactive alpha 0x33 is 51 of 255, about 20% black.
         */
        private int activeColor = 0xff2b64a2;
        private int inactiveColor = 0x33000000;
        private final int dotSize;
        private final float strokeWidth;
        private final float dotLength;
        private final float dotGap;
        /**
         * This uses the system display density rather than the fragment's context, and all pixel
         * sizes are fixed at construction.
         */
        private final float density = Resources.getSystem().getDisplayMetrics().density;
        private final Interpolator interpolator;           // transition between dots
        private final Paint paint;

        /**
         * Draws the highlighted dash over the inactive row. When fraction is above 0 the dash is
         * split: the current page loses its first dotLength * fraction and the next page gains
         * that much. With dotLength 32 and fraction 0.25, the current dash runs from start + 8 to
         * start + 32 and the next one from its start to start + 8.
         */
        private void drawActiveDot(Canvas canvas,float startX,float y,int lastPageIndex,float fraction,int itemCount) {
            paint.setColor(activeColor);
            float distance = dotLength + dotGap;
            float start = startX+ distance * lastPageIndex;
            if (fraction == 0) {
                canvas.drawLine(start, y, start + dotLength, y, paint);
            } else {
                float len = dotLength * fraction;
                float start2 = startX + distance * lastPageIndex;
                canvas.drawLine(start2 + len, y, start2 + dotLength, y, paint);
                // The last page has no next dash, so only its shrinking part is drawn.
                if(lastPageIndex < (itemCount - 1)) {
                    float start3 = start2 + distance;
                    canvas.drawLine(start3, y, start3 + len, y, paint);
                }
            }
        }
        private void drawDots(Canvas canvas, float startX, float y, int dotCount) {
            paint.setColor(inactiveColor);
            float distance = dotLength + dotGap;
            for (int i = 0; i < dotCount; i++) {
                canvas.drawLine(startX, y, startX + dotLength, y, paint);
                startX+=distance;
            }
        }

        private PageIndicatorDecoration() {
            // Sizes are dp scaled to pixels. At density 2 the strip is 32 px high and the dashes
            // are 32 px long and 4 px thick, with 8 px gaps.
            dotSize = (int) (16 * density);
            strokeWidth = 2 * density;
            dotLength = 16 * density;
            dotGap = 4 * density;// gap between dots
            interpolator = new AccelerateDecelerateInterpolator();
            paint = new Paint();
            // Round caps extend each dash by half the stroke width at both ends, so dashes look
            // slightly longer than dotLength.
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Reserves dotSize below every item so the indicator has its own strip.
            outRect.bottom = dotSize;
        }

        @Override
        public void b(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            super.b(canvas, parent, state);
            RecyclerView.Adapter adapter = parent.getAdapter();
            float totalWidth;
            int itemCount = adapter.getItemCount();
            // center horizontally, calculate width and subtract half from center
            totalWidth = dotLength * itemCount + Math.max(0, itemCount - 1) * dotGap;
            // Half the unused width goes on each side, so in a 1080 wide list the row starts at
            // 484.
            float startX = (parent.getWidth() - totalWidth) / 2f;

            // This is the vertical centre of the dotSize strip that getItemOffsets reserves under
            // each item.
            float dotOffset =  parent.getHeight() - (dotSize / 2f);
            float x = startX;
            // Inactive dashes go first so that the active dash, drawn later in the same pass,
            // lands on top of them.
            drawDots(canvas, x, dotOffset, itemCount);// draw inactive dots

            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

            // we want to retrieve the position in the list:
            int pos = layoutManager.H();

            // With no position, only the inactive row is drawn.
            if (pos != RecyclerView.NO_POSITION) {
                View activeChild = layoutManager.c(pos);
                int left = activeChild.getLeft();
                int width = activeChild.getWidth();
                // Progress is how far the highlighted item has moved past the left edge, as a
                // share of its width. With left at -270 and width 1080 it is 0.25 before easing,
                // and 0 when the item sits flush at the left edge.
                float progress = interpolator.getInterpolation((float) (left * -1) / width);// progress is a value between 0 and 1 which represents the transition we want to show
                drawActiveDot(canvas, x, dotOffset, pos, progress, itemCount);// draw active dots
            }
        }
    }

    /**
     * Posts one chat message to the server and hands the reply to parseDeliveryStatus, together
     * with the sender and message keys.
     */
    private class SendChatTask extends AsyncTask<String, Void, String> {
        StringBuilder responseOutput;
        URL url;
        HttpsURLConnection connection;
        /**
         * These are set in doInBackground and read in onPostExecute, so they carry the keys of
         * this one send.
         */
        String senderKey,messageKey;
        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            // Params are message JSON, sender key and message key. All three are read before the
            // try, so fewer than three throws before any request is made.
            String passedJSON = params[0];
            senderKey = params[1]; messageKey = params[2];
            String urlString = decryptValue(AppConstantsClass.ServerQueries.insertChatsQuery);
            try {
                String infoToSend = "";
                // The body is form-encoded with two fields, each name and value URL-encoded as
                // UTF-8.
                infoToSend = URLEncoder.encode("passedJSONMsg", "UTF-8") + "=" + URLEncoder.encode(passedJSON, "UTF-8");
                infoToSend+="&"+URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GroupTypes.api1Url, "UTF-8");

                url = new URL(urlString);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(infoToSend);
                out.flush();

                int statusCode = connection.getResponseCode();
                if (statusCode == 200) {
                    InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader buffereReader = new BufferedReader(streamReader);
                    responseOutput = new StringBuilder();
                    String oneLine;
                    while ((oneLine = buffereReader.readLine()) != null) {
                        // Lines are joined with no separator, so a multi-line reply reaches the
                        // result as one string.
                        responseOutput.append(oneLine);
                    }
                } else {
                    responseOutput.append("Connection_error");
                }
            } catch (Exception e) {
                String errorData = e.toString();
                new ErrorLogger(userPhone,"ERROR_LOCATION_15","DetailedChats.java","SendChatsOnline()",errorData,"NET_ERROR","").report();
            }
            // The result is never null; with no reply body it is "Connection Error".
            if (responseOutput != null) { responseString = responseOutput.toString(); }
            else { responseString = "Connection Error"; }
            return responseString;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Any result not containing "message_not_inserted", including the "Connection Error"
            // fallback, goes to parseDeliveryStatus on a separate thread, off the main thread.
            if (!result.contains("message_not_inserted")) {
                Thread delStatusThread = new Thread(new Runnable() {
                    @Override
                    public void run() { parseDeliveryStatus(result, "key_chats_ids_inserted",senderKey,messageKey); }
                });
                delStatusThread.start();
            } else if (result.equalsIgnoreCase("message_not_inserted")) {
                // nothing to do when the message was not inserted
            }
        }
    }

    /**
     * Sends a ride request status change. Only when the reply is "update_done" does it apply the
     * same change locally through updateRideSettings.
     */
    private class RideRequestAcceptTask extends AsyncTask<String, Void, String> {
        StringBuilder responseOutput;
        URL url;
        HttpsURLConnection connection;
        String requestKey,rideKey,newStatus,groupKey;
        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            // Params are update JSON, request key, ride key, new status and group key. They are
            // read before the try, so fewer than five throws before anything is sent.
            String passedJSON = params[0];
            String urlString = decryptValue(AppConstantsClass.ServerQueries.acceptRejectNewRideRequestQuery);
            requestKey = params[1]; rideKey = params[2]; newStatus = params[3]; groupKey = params[4];

            try {
                String infoToSend = "";
                infoToSend = URLEncoder.encode("passedJSONRideRequestUpdate", "UTF-8") + "=" + URLEncoder.encode(passedJSON, "UTF-8");
                infoToSend+="&"+URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GroupTypes.api1Url, "UTF-8");

                url = new URL(urlString);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(infoToSend);
                out.flush();

                int statusCode = connection.getResponseCode();
                if (statusCode == 200) {
                    InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader buffereReader = new BufferedReader(streamReader);
                    responseOutput = new StringBuilder();
                    String oneLine;
                    while ((oneLine = buffereReader.readLine()) != null) {
                        responseOutput.append(oneLine);
                    }
                } else {
                    responseOutput.append("Connection_error");
                }
            } catch (Exception e) {  }
            if (responseOutput != null) { responseString = responseOutput.toString(); }
            else { responseString = "Connection_error"; }

            return responseString;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Matching is exact apart from case, so the whole reply must be "update_done" or
            // "update_error". Local ride settings change only after the server confirms.
            if (result.equalsIgnoreCase("update_done")) {
                updateRideSettings(requestKey,rideKey,newStatus,groupKey);
            }
            else if(result.equalsIgnoreCase("update_error")){
                Toast.makeText(getActivity(),"Update error, try again after some time",
                        Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(),"Connection error",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private class RideRequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RideRequestClickListener clickListener;
        ImageView imageView;
        TextView nameText, placeText;
        ProgressBar progressBar;
        Button acceptButton,declineButton;

        public void setClickListener(RideRequestClickListener itemClickListener) {
            this.clickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(v, getLayoutPosition());
        }

        private RideRequestViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.textView_rideRequests_listview_name);
            placeText =  itemView.findViewById(R.id.textView_rideRequests_listview_ride_place);
            imageView = itemView.findViewById(R.id.requester_img);
            acceptButton = itemView.findViewById(R.id.button_rideRequests_listview_accept);
            declineButton = itemView.findViewById(R.id.button_rideRequests_listview_decline);
            progressBar = itemView.findViewById(R.id.ride_request_progressBar);

            itemView.setOnClickListener(this);
        }
    }


    public interface RideRequestClickListener { void onItemClick(View view, int position); }


    public interface RecyclerItemClickListener { void onItemClick(View view, int position); }


    /**
     * Plain holder for booking values; only the constructor sets them.
     */
    private class BookingDetails{
        private String name, phoneNo, dropAddress, endDate, dropTime,  duration,  costPerPerson,costPerPerson2,
                itinerary, rules, inclusions, exclusions,groupChatKey,endDate2,groupImage,mainGroupImage,mainGroupName,
                mainGroupKey;

        private int ridersCount;

        public BookingDetails(String name,String phoneNo,String dropAddress, String endDate, String dropTime, String duration,
                              String costPerPerson, String costPerPerson2, String itinerary,
                              String rules, String inclusions,  String exclusions,String groupChatKey, String endDate2,
                              String groupImage, String mainGroupImage, int ridersCount,String mainGroupName,
                              String mainGroupKey) {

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


}
