package com.tordaren.ridersapp;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import javax.net.ssl.HttpsURLConnection;

public class RideDashboardFragment extends Fragment {

//	Components like Views.....
	private TextView titleText;
	private Switch toggleSwitch;
	private LinearLayout loadingLayout;

//	Database...
	private SQLiteDatabase database;

//	Ride Data...
	private String rideGroupName, ownerName, chatKey, chatId, cancelledStatusValue, cancelReason;
	private double distanceTravelled;
	private StringBuilder chatKeysBuilder;

	private String expiryDateText;
	private int retryCount = 0, pageIndex, pageSize;

	private String selectedGroupKey;

	/**
	 * Fetches the URL given as the only parameter and returns the response body, or
	 * "connection_lost" when no body was built.
	 */
	private class RGroupedListFetchTask extends AsyncTask<String, Void, String> {
		URL url;
		StringBuilder response;
		HttpsURLConnection httpConn;

		@Override
		protected String doInBackground(String... passedURL) {
			String hereURL;

			hereURL = passedURL[0];

			try {
				url = new URL(hereURL);
				httpConn = (HttpsURLConnection) url.openConnection();
				httpConn.setDoOutput(true);
				int responseCode = httpConn.getResponseCode();

				if (responseCode == HttpsURLConnection.HTTP_OK) {
					InputStream inputStream = httpConn.getInputStream();
					java.io.InputStreamReader streamReader;

					streamReader = new InputStreamReader(inputStream);

					BufferedReader bufferedReader = new BufferedReader(streamReader);

					response = new StringBuilder();
					String hereLine;

					// readLine drops line breaks, so the lines are joined with no separator:
					// "a\nb" arrives as "ab".
					while ((hereLine = bufferedReader.readLine()) != null) {
						response.append(hereLine);
					}
				} else {
					response.append("connection_lost");
				}
			} catch (Exception e) {

			}

			if (response != null) {
				return response.toString();
			}

			return "connection_lost";
		}

		@Override
		protected void onPostExecute(final String responseMethod) {
			// The sentinel is compared ignoring case, so a body that is exactly "connection_lost"
			// in any case counts as a connection error too.
			if (responseMethod.equalsIgnoreCase("connection_lost")) {
				Toast.makeText(getActivity(), "Connection Error", Toast.LENGTH_LONG).show();
			} else {
				// The slide-down runs for 1500 ms but the layout is hidden after 500 ms, so it
				// disappears about a third of the way through the motion.
				loadingLayout.animate().translationY(2000).setDuration(1500);
				loadingLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
					}
				}, 500);

				// The raw body goes on together with the expiryDateText field as it stands when
				// the task finishes.
				checkAccountExpiry(responseMethod, expiryDateText);
			}
		}
	}

	/**
	 * Parameter order matters: passedData[0] is the phone number and passedData[1] is the URL.
	 */
	private class SyncTransactionsTask extends AsyncTask<String, Void, String> {
		URL url;
		StringBuilder response;
		HttpsURLConnection httpConn;

		@Override
		protected String doInBackground(String... passedData) {
			String data, passedPhone, hereURL, api1;

			hereURL = passedData[1];
			passedPhone = passedData[0];
			api1 = AppConstantsClass.GeneralConstants.apiKey;
			data = null;

			try {
				// Builds a form body "passedPhone=...&api=..." with every key and value
				// URL-encoded as UTF-8; a phone "+91 98" is sent as "%2B91+98".
				data = URLEncoder.encode("passedPhone", "UTF-8") + "=" + URLEncoder.encode(passedPhone, "UTF-8");
				data += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(api1, "UTF-8");

				url = new URL(hereURL);
				httpConn = (HttpsURLConnection) url.openConnection();
				httpConn.setDoOutput(true);

				// Writing a body makes this a POST. After URL encoding the body is plain ASCII, so
				// the writer's default charset does not change the bytes.
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpConn.getOutputStream());
				outputStreamWriter.write(data);
				outputStreamWriter.flush();

				// Reading the status code is what sends the request and waits for the reply, so it
				// must come after the body is flushed.
				int responseCode = httpConn.getResponseCode();

				if (responseCode == HttpsURLConnection.HTTP_OK) {
					InputStream inputStream = httpConn.getInputStream();
					java.io.InputStreamReader streamReader;

					streamReader = new InputStreamReader(inputStream);

					BufferedReader bufferedReader = new BufferedReader(streamReader);

					response = new StringBuilder();
					String hereLine;

					while ((hereLine = bufferedReader.readLine()) != null) {
						response.append(hereLine);
					}
				} else {
					response.append("connection_lost");
				}
			} catch (Exception e) {

			}

			if (response != null) {
				return response.toString();
			}

			return "connection_lost";
		}

		@Override
		protected void onPostExecute(final String responseMethod) {
			// Only the exact word "not_registered" (any case) opens registration; every other body
			// except the sentinel is treated as user details.
			if (responseMethod.equalsIgnoreCase("not_registered")) {
				Intent i = new Intent(getActivity(), Registration.class);
				startActivity(i);
				// Set Animation
				getActivity().overridePendingTransition(R.anim.slide_in,
						R.anim.slide_out);
				// The transition is set straight after startActivity so it applies to this switch,
				// and the host activity is then closed so back does not return to it.
				getActivity().finish();
			} else if (responseMethod.equalsIgnoreCase("connection_lost")) {
				Toast.makeText(getActivity(), "Connection Error", Toast.LENGTH_LONG).show();
			} else {
				// Whatever the server sent is passed on as is, with the fixed key
				// "key_user_details".
				updateUserDetails(responseMethod, "key_user_details");
			}
		}
	}

	/**
	 * Click callbacks take the clicked view and its adapter position.
	 */
	public interface ItemClickListener {
		public void onItemClick(View view, int position);
	}

	public interface GroupClickCallback {
		public void onGroupClick(View view, int position);
	}

	public interface RideClickCallback {
		public void onRideClick(View view, int position);
	}

	/**
	 * One ride row; adapters read its fields directly and forward them as intent extras.
	 */
	private class UpcomingRide {
		private String rideName;
		private String startDate;
		private String startTime;
		private String endDate;
		private String endTime;
		private String duration;
		private String costPerPerson;
		private String itinerary;
		private String rules;
		private String inclusions;
		private String exclusions;
		private String groupName;
		private String groupChatKey;
		private String groupImage;
		private String mainGroupImage;
		private int noOfRiders;
		private String keyGroupName;
		private String moreInfo;
		private double distance;
		private String status;
		private String cancelReason;
		private double lat;
		private double lng;
		private String chatKey;

		private UpcomingRide(String rideName, String startDate,
									String startTime, String endDate, String endTime,
									String duration, String costPerPerson, String itinerary,
									String rules, String inclusions, String exclusions,
									String groupName, String groupChatKey, String groupImage,
									String mainGroupImage, int noOfRiders, String keyGroupName,
									String moreInfo, double distance, String status,
									String cancelReason, double lat, double lng, String chatKey) {
			super();
			this.rideName = rideName;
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
			this.noOfRiders = noOfRiders;
			this.keyGroupName = keyGroupName;
			this.moreInfo = moreInfo;
			this.distance = distance;
			this.status = status;
			this.cancelReason = cancelReason;
			this.lat = lat;
			this.lng = lng;
			this.chatKey = chatKey;
		}
	}

	/**
	 * Row holder whose click listener is swapped on every bind, so each row reports through the
	 * callback set by its latest bind.
	 */
	private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		ImageView imageView;
		TextView nameTextView, startDateTextView, startTimeTextView, endDateTextView,
			endTimeTextView, withGroupTextView, cancelledLabelTextView;
		GroupClickCallback listener;

		public void setListener(GroupClickCallback listener) {
			this.listener = listener;
		}

		private GroupViewHolder(View itemView) {
			super(itemView);
			nameTextView = itemView.findViewById(R.id.new_ride_name_textView);
			startDateTextView = itemView.findViewById(R.id.new_ride_start_date_textView);
			startTimeTextView = itemView.findViewById(R.id.ride_start_time_textView);
			endDateTextView = itemView.findViewById(R.id.new_ride_end_date_textView);
			endTimeTextView = itemView.findViewById(R.id.ride_end_time_textView);
			withGroupTextView = itemView.findViewById(R.id.ride_with_group_textView);
			cancelledLabelTextView = itemView.findViewById(R.id.cancelled_label_textView);
			imageView = itemView.findViewById(R.id.new_ride_imageView);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getLayoutPosition gives the row's position as of the last layout pass, which is the
			// index the callback reads from the list.
			listener.onGroupClick(v, getLayoutPosition());
		}
	}

	/**
	 * Adapter over UpcomingRide items; it uses the same row layout as RideAdapter.
	 */
	private class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {
		ArrayList<UpcomingRide> groups;
		Context context;

		private GroupAdapter(Context context, ArrayList<UpcomingRide> groups) {
			this.context = context;
			this.groups = groups;
		}

		@Override
		public GroupViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(context);

			View rideView = inflater.inflate(R.layout.new_available_rides_layout_dashboard, parent, false);
			return new GroupViewHolder(rideView);
		}

		@Override
		public void onBindViewHolder(final GroupViewHolder holder, final int position) {
			TextView rideNameView = holder.nameTextView;
			TextView rideStartDateTextView = holder.startDateTextView;
			TextView rideStartTimeTextView = holder.startTimeTextView;
			TextView rideEndDateTextView = holder.endDateTextView;
			TextView rideEndTimeTextView = holder.endTimeTextView;
			TextView withGroupTextView = holder.withGroupTextView;
			ImageView imageView = holder.imageView;
			TextView cancelledLabelTextView = holder.cancelledLabelTextView;

			final String rideName, startDate, startTime, endDate, endTime,
					duration, costPerPerson, itinerary, rules, inclusions, exclusions,
					groupName, groupChatKey, groupImage, mainGroupImage, keyGroupName,
					moreInfo, rideStatus, cancelReason;
			final int noOfRiders;
			final double distance;

			rideName = groups.get(position).rideName;
			startDate = groups.get(position).startDate;
			startTime = groups.get(position).startTime;
			endDate = groups.get(position).endDate;
			endTime = groups.get(position).endTime;
			duration = groups.get(position).duration;
			distance = groups.get(position).distance;
			costPerPerson = groups.get(position).costPerPerson;
			itinerary = groups.get(position).itinerary;
			rules = groups.get(position).rules;
			inclusions = groups.get(position).inclusions;
			exclusions = groups.get(position).exclusions;
			moreInfo = groups.get(position).moreInfo;
			noOfRiders = groups.get(position).noOfRiders;
			rideStatus = groups.get(position).status;
			cancelReason = groups.get(position).cancelReason;

			groupName = groups.get(position).groupName;
			groupChatKey = groups.get(position).groupChatKey;
			groupImage = groups.get(position).groupImage;
			mainGroupImage = groups.get(position).mainGroupImage;
			keyGroupName = groups.get(position).keyGroupName;

			// Clips the image to its view's outline, so the picture takes the outline's shape.
			imageView.setClipToOutline(true);

			//for image loading library...
			RequestOptions requestOptions = new RequestOptions()
					.dontAnimate()
					.skipMemoryCache(false)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.placeholder);
			// Binding the request to this fragment lets Glide pause and cancel it with the
			// fragment's lifecycle. dontAnimate avoids a fade each time a row is rebound, and the
			// placeholder fills the view until the image is ready.
			Glide.with(RideDashboardFragment.this)
					.load(groupImage)
					.apply(requestOptions)
					.into(imageView);

			// Expected inputs are "yyyy-MM-dd" dates and 24-hour "HH:mm" times. A time of "14:30"
			// is shown as "2:30 PM", and a date as weekday, two-digit day, month abbreviation, a
			// dash, then the year. Names and AM/PM follow the device's default locale.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat simpleAMPMFormat = new SimpleDateFormat("h:mm a");
			SimpleDateFormat longerFormat = new SimpleDateFormat("E, dd MMM-yyyy");
			String longerStartDate = "";
			String shorterStartTime = "";
			String longerEndDate = "";
			String shorterEndTime = "";

			// The four conversions share one try block, so the first parse failure leaves that
			// value and every later one as an empty string. A bad start date, for example, leaves
			// the start date, end time and end date blank while the start time is still shown.
			try {
				Date date1 = simpleTimeFormat.parse(startTime);

				shorterStartTime = simpleAMPMFormat.format(date1);

				date1 = simpleDateFormat.parse(startDate);

				longerStartDate = longerFormat.format(date1);

				date1 = simpleTimeFormat.parse(endTime);

				shorterEndTime = simpleAMPMFormat.format(date1);

				date1 = simpleDateFormat.parse(endDate);

				longerEndDate = longerFormat.format(date1);
			} catch (Exception e) {
			}

			rideNameView.setText(rideName);
			rideStartDateTextView.setText(longerStartDate);
			rideStartTimeTextView.setText(shorterStartTime);
			rideEndDateTextView.setText(longerEndDate);
			rideEndTimeTextView.setText(shorterEndTime);
			withGroupTextView.setText(keyGroupName);
			withGroupTextView.setText(keyGroupName);
			// Null is checked first so a missing status shows no label. Both branches set
			// visibility because holders are reused and would otherwise keep the previous row's
			// state.
			if (rideStatus != null && rideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)) {
				cancelledLabelTextView.setVisibility(View.VISIBLE);
			} else {
				cancelledLabelTextView.setVisibility(View.GONE);
			}

			// The callback's position parameter shadows the bind position. Fields are read again
			// at click time from the current list at the clicked index.
			holder.setListener(new GroupClickCallback() {
				@Override
				public void onGroupClick(View view, int position) {
					String rideName = groups.get(position).rideName;
					final String startDate = groups.get(position).startDate;
					final String startTime = groups.get(position).startTime;
					final String endDate = groups.get(position).endDate;
					final String endTime = groups.get(position).endTime;
					final double mapLat = groups.get(position).lat;
					final double mapLng = groups.get(position).lng;
					final String duration = groups.get(position).duration;
					final double distance = groups.get(position).distance;
					final String costPerPerson = groups.get(position).costPerPerson;
					final String itinerary = groups.get(position).itinerary;
					final String rules = groups.get(position).rules;
					final String inclusions = groups.get(position).inclusions;
					final String exclusions = groups.get(position).exclusions;
					final String moreInfo = groups.get(position).moreInfo;
					final int noOfRiders = groups.get(position).noOfRiders;
					final String rideStatus = groups.get(position).status;
					final String cancelReason = groups.get(position).cancelReason;
					final String groupName = groups.get(position).groupName;
					final String groupChatKey = groups.get(position).groupChatKey;
					final String groupImage = groups.get(position).groupImage;
					final String mainGroupImage = groups.get(position).mainGroupImage;
					final String keyGroupName = groups.get(position).keyGroupName;
					final String key = groups.get(position).chatKey;

					String subStringKey = groupChatKey;

					int isRegistered = 0, adminChecker = 0;

					// The result is mapped to 1 or 0 and sent as an int extra, so the receiving
					// screen must read it with getIntExtra.
					isRegistered = isUserAdmin8(subStringKey) ? 1 : 0;

					if (isRegistered == 1) {
						adminChecker = 1;
					} else {
						adminChecker = 0;
					}

					Intent i = new Intent(getActivity(), GroupRideRSVP.class);
					i.putExtra("callingActivity", "UserDashboardFragment");
					i.putExtra("keychatKey", key);
					i.putExtra("keyGroupName", keyGroupName);
					i.putExtra("rideToPlace", rideName);

					i.putExtra("rideStartDate", startDate);
					i.putExtra("rideStartTime", startTime);
					i.putExtra("rideEndDate", endDate);
					i.putExtra("rideEndTime", endTime);
					// Lat, lng and distance travel as doubles and the rider count as an int, so
					// the receiver must use the matching typed getters.
					i.putExtra("rideLat", mapLat);
					i.putExtra("rideLng", mapLng);
					i.putExtra("rideDuration", duration);
					i.putExtra("rideDistance", distance);
					i.putExtra("rideCostPerPerson", costPerPerson);
					i.putExtra("rideItinerary", itinerary);
					i.putExtra("rideRules", rules);
					i.putExtra("rideInclusions", inclusions);
					i.putExtra("rideExclusions", exclusions);

					i.putExtra("moreInfo", moreInfo);
					i.putExtra("rideNoOfRiders", noOfRiders);
					i.putExtra("rideStatus", rideStatus);
					i.putExtra("rideCancelReason", cancelReason);

					i.putExtra("rideGroupName", groupName);
					i.putExtra("rideGroupChatKey", groupChatKey);
					i.putExtra("rideGroupImage", groupImage);
					i.putExtra("mainGroupImage", mainGroupImage);
					i.putExtra("mainGroupAdminIndicator", adminChecker);

					startActivity(i);

					// Closing the host activity after launching means back from the RSVP screen
					// does not return to this dashboard.
					getActivity().finish();
				}
			});
		}

		/**
		 * Returning the position makes every row its own view type. A holder is therefore never
		 * reused at a different position, and each position inflates its own view.
		 */
		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public int getItemCount() {
			return groups.size();
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
		}
	}

	/**
	 * Same binding and click flow as GroupAdapter, reading the same fields from RideData items.
	 */
	private class RideAdapter extends RecyclerView.Adapter<RideViewHolder> {
		ArrayList<RideData> rides;
		Context context;

		private RideAdapter(Context context, ArrayList<RideData> rides) {
			this.context = context;
			this.rides = rides;
		}

		@Override
		public RideViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(context);

			View rideView = inflater.inflate(R.layout.new_available_rides_layout_dashboard, parent, false);
			return new RideViewHolder(rideView);
		}

		@Override
		public void onBindViewHolder(final RideViewHolder holder, final int position) {
			TextView rideNameView = holder.rideNameView;
			TextView rideStartDateTextView = holder.startDateView;
			TextView rideStartTimeTextView = holder.startTimeView;
			TextView rideEndDateTextView = holder.endDateView;
			TextView rideEndTimeTextView = holder.endTimeView;
			TextView withGroupTextView = holder.withGroupView;
			ImageView imageView = holder.rideImageView;
			TextView cancelledLabelTextView = holder.cancelledLabel;

			final String rideName, startDate, startTime, endDate, endTime,
					duration, costPerPerson, itinerary, rules, inclusions, exclusions,
					groupName, groupChatKey, groupImage, mainGroupImage, keyGroupName,
					moreInfo, rideStatus, cancelReason;
			final int noOfRiders;
			final double distance;

			rideName = rides.get(position).rideName;
			startDate = rides.get(position).startDate;
			startTime = rides.get(position).startTime;
			endDate = rides.get(position).endDate;
			endTime = rides.get(position).endTime;
			duration = rides.get(position).duration;
			distance = rides.get(position).distance;
			costPerPerson = rides.get(position).costPerPerson;
			itinerary = rides.get(position).itinerary;
			rules = rides.get(position).rules;
			inclusions = rides.get(position).inclusions;
			exclusions = rides.get(position).exclusions;
			moreInfo = rides.get(position).moreInfo;
			noOfRiders = rides.get(position).noOfRiders;
			rideStatus = rides.get(position).status;
			cancelReason = rides.get(position).cancelReason;

			groupName = rides.get(position).groupName;
			groupChatKey = rides.get(position).groupChatKey;
			groupImage = rides.get(position).groupImage;
			mainGroupImage = rides.get(position).mainGroupImage;
			keyGroupName = rides.get(position).keyGroupName;

			imageView.setClipToOutline(true);

			//for image loading library...
			RequestOptions requestOptions = new RequestOptions()
					.dontAnimate()
					.skipMemoryCache(false)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.placeholder);
			Glide.with(RideDashboardFragment.this)
					.load(groupImage)
					.apply(requestOptions)
					.into(imageView);

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat simpleAMPMFormat = new SimpleDateFormat("h:mm a");
			SimpleDateFormat longerFormat = new SimpleDateFormat("E, dd MMM-yyyy");
			String longerStartDate = "";
			String shorterStartTime = "";
			String longerEndDate = "";
			String shorterEndTime = "";

			try {
				Date date1 = simpleTimeFormat.parse(startTime);

				shorterStartTime = simpleAMPMFormat.format(date1);

				date1 = simpleDateFormat.parse(startDate);

				longerStartDate = longerFormat.format(date1);

				date1 = simpleTimeFormat.parse(endTime);

				shorterEndTime = simpleAMPMFormat.format(date1);

				date1 = simpleDateFormat.parse(endDate);

				longerEndDate = longerFormat.format(date1);
			} catch (Exception e) {
			}

			rideNameView.setText(rideName);
			rideStartDateTextView.setText(longerStartDate);
			rideStartTimeTextView.setText(shorterStartTime);
			rideEndDateTextView.setText(longerEndDate);
			rideEndTimeTextView.setText(shorterEndTime);
			withGroupTextView.setText(keyGroupName);
			withGroupTextView.setText(keyGroupName);
			if (rideStatus != null && rideStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.cancelledStatus)) {
				cancelledLabelTextView.setVisibility(View.VISIBLE);
			} else {
				cancelledLabelTextView.setVisibility(View.GONE);
			}

			// A new listener on every bind, as in GroupAdapter, so a reused holder never keeps the
			// previous row's callback.
			holder.setClickListener(new RideClickCallback() {
				@Override
				public void onRideClick(View view, int position) {

					String rideName = rides.get(position).rideName;
					final String startDate = rides.get(position).startDate;
					final String startTime = rides.get(position).startTime;
					final String endDate = rides.get(position).endDate;
					final String endTime = rides.get(position).endTime;
					final double mapLat = rides.get(position).lat;
					final double mapLng = rides.get(position).lng;
					final String duration = rides.get(position).duration;
					final double distance = rides.get(position).distance;
					final String costPerPerson = rides.get(position).costPerPerson;
					final String itinerary = rides.get(position).itinerary;
					final String rules = rides.get(position).rules;
					final String inclusions = rides.get(position).inclusions;
					final String exclusions = rides.get(position).exclusions;
					final String moreInfo = rides.get(position).moreInfo;
					final int noOfRiders = rides.get(position).noOfRiders;
					final String rideStatus = rides.get(position).status;
					final String cancelReason = rides.get(position).cancelReason;
					final String groupName = rides.get(position).groupName;
					final String groupChatKey = rides.get(position).groupChatKey;
					final String groupImage = rides.get(position).groupImage;
					final String mainGroupImage = rides.get(position).mainGroupImage;
					final String keyGroupName = rides.get(position).keyGroupName;
					final String key = rides.get(position).chatKey;

					String subStringKey = groupChatKey;

					int isRegistered = 0, adminChecker = 0;

					isRegistered  = isUserAdmin8(subStringKey) ? 1 : 0;

					if (isRegistered == 1) {
						adminChecker = 1;
					} else {
						adminChecker = 0;
					}

					Intent i = new Intent(getActivity(), GroupRideRSVP.class);
					i.putExtra("callingActivity", "UserDashboardFragment");
					i.putExtra("keychatKey", key);
					i.putExtra("keyGroupName", keyGroupName);
					i.putExtra("rideToPlace", rideName);

					i.putExtra("rideStartDate", startDate);
					i.putExtra("rideStartTime", startTime);
					i.putExtra("rideEndDate", endDate);
					i.putExtra("rideEndTime", endTime);
					i.putExtra("rideLat", mapLat);
					i.putExtra("rideLng", mapLng);
					i.putExtra("rideDuration", duration);
					i.putExtra("rideDistance", distance);
					i.putExtra("rideCostPerPerson", costPerPerson);
					i.putExtra("rideItinerary", itinerary);
					i.putExtra("rideRules", rules);
					i.putExtra("rideInclusions", inclusions);
					i.putExtra("rideExclusions", exclusions);

					i.putExtra("moreInfo", moreInfo);
					i.putExtra("rideNoOfRiders", noOfRiders);
					i.putExtra("rideStatus", rideStatus);
					i.putExtra("rideCancelReason", cancelReason);

					i.putExtra("rideGroupName", groupName);
					i.putExtra("rideGroupChatKey", groupChatKey);
					i.putExtra("rideGroupImage", groupImage);
					i.putExtra("mainGroupImage", mainGroupImage);
					i.putExtra("mainGroupAdminIndicator", adminChecker);

					startActivity(i);

					getActivity().finish();
				}
			});
		}

		@Override
		public int getItemViewType(int position) {
			// Same as GroupAdapter: one view type per position, so holders are never shared
			// between positions.
			return position;
		}

		@Override
		public int getItemCount() {
			return rides.size();
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
		}
	}

}
