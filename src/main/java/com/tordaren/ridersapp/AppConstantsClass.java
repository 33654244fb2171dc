/*
 * Gathers the app's shared constants in four groups. String values come at run time from a native
 * library, and a ServerQueries holder caches many of them in static fields. DatabaseNames holds
 * the fixed local database, table and column names. GeneralConstants holds message type codes,
 * media folder paths, status strings and numeric limits. The static block loads the native library
 * when the outer class is initialised. ServerQueries and GeneralConstants both make native calls
 * while they initialise, so the library must be loadable before either is first touched;
 * DatabaseNames only returns literals.
 */
package com.tordaren.ridersapp;

/**
 * Package-private, so only classes in this package can reach these members, and every member is
 * static.
 */
class AppConstantsClass {
    static {
        // Runs once, when the class is first initialised and so before any native method below can
        // be called. If loading fails, UnsatisfiedLinkError propagates, the class is left
        // uninitialised and later uses fail with NoClassDefFoundError.
        System.loadLibrary("native-lib");
    }

    /**
     * The body of each of these native methods lives in the library loaded above; the Java side
     * sees only the returned String and checks nothing about it.
     */
    static native String MODE();
    static native String API1();
    static native String API2();
    static native String API3();
    static native String API4();
    static native String VALUE1();
    static native String VALUE3();

    //Merchant credentials
    static native String getMerchantKey();
    static native String getMerchantID();

    static native String uploadImagesOnlinePath();
    static native String uploadProfileImage();
    static  native  String updateProfileImagePathOnline();


    static native String selectUserProfile();
    static native String saveTokenOnline();
    static native String insertChatsOnlineCpp();
    static native String refreshGivenGroupMembers();
    static native String retryInsertChatsOnline();

    static native String chatsStatusUpdateCpp();
    static native String updateChatsAsReadCpp();

    static native String newGroupMembersCheck();
    static native String groupMembersEditCheck();
    static native String updateGroupMemberFlagsOnline();

    static native String selectRiderProfile();
    static native String selectRiderProfileDistDays();
    static native String selectRiderGroups();

    static native String refreshGivenGroupRideMembers();
    static native String refreshGivenGroupRideStatus();

    static native String insertUpdateRideFormation();
    static native String getNewRideFormation();


    static native String checkGroupNameUsageOnline();
    static native String createNewGroupOnline();
    static native String updateGroupNameOnline();
    static native String updateGroupImagePathOnline();

    static native String rideRequestGroupUpdate();

    static native String checkPhoneNoMatchOnline();

    static native String acceptRejectNewRideRequestOnline();
    static native String acceptRejectRequestCheck();
    static native String addNewMemberRideGroupOnline();
    static native String adminDeletedUserFromOnlineGroups();
    static native String adminDeletedUserFromOnlineRideGroup();
    static native String awsS3IdentityPoolId();
    static native String awsS3ImagesBucket();
    static native String checkPhoneImeiMatchOnline();
    static native String createHashPayments();
    static native String createNewRideGroupOnline();
    static native String createNewRideRequestOnline();
    static native String deleteLiveLocationUpdates();
    static native String deleteUserFromOnlineGroups();
    static native String deleteUserFromOnlineRideGroup();
    static native String errorLoggingOnline();
    static native String getCurrentDate();
    static native String getKeysOnline();
    static native String insertUpdateLiveLocation();
    static native String newRideGroupCheck();
    static native String newRideRequestCheckCpp();
    static native String newUserRideGroup();
    static native String onlineProfileImagePath();
    static native String privacyPolicy();
    static native String refreshGivenMainGroupRides();
    static native String refreshGroupMembers();
    static native String selectLiveLocation();
    static native String selectLiveLocationWithPush();
    static native String termsAndConditions();
    static native String updateChatsStatus();
    static native String updateGroupOnline();
    static native String updateGroupRideMemberFlagsOnline();
    static native String updateGroupRideNameOnline();
    static native String updateRideGroupImagePathOnline();
    static native String updateRideStatus();
    static native String updateUserUpiCodeOnline();
    static native String uploadImagesTordaRen();
    static native String upsertTransactions();
    static native String userMainScreen();
    static native String userMainScreenChats();
    static native String userNameLink();

    /**
     * The initialisers are method calls, so no field here is a compile-time constant: the first
     * read of any field initialises the whole holder and runs every native call below in the order
     * written. Calling an outer static method from here first initialises AppConstantsClass, so
     * the library is loaded before the first call.
     */
    static final class ServerQueries {
        static final String selectUserProfileQuery = selectUserProfile();
        static final String userNameLinkQuery = userNameLink();
        static final String userMainScreenQuery = userMainScreen();
        static final String userMainScreenChatsQuery = userMainScreenChats();

        static {
            // result is not used
            errorLoggingOnline();
        }

        /**
         * Declared after the static block, so this call runs after errorLoggingOnline; Java runs
         * static field initialisers and static blocks strictly in the order written.
         */
        static final String saveTokenQuery = saveTokenOnline();
        static final String insertChatsQuery = insertChatsOnlineCpp();
        static final String createNewGroupQuery = createNewGroupOnline();
        static final String createNewRideGroupQuery = createNewRideGroupOnline();

        static final String newGroupMembersCheckQuery = newGroupMembersCheck();
        static final String newRideGroupCheckQuery = newRideGroupCheck();
        static final String newUserRideGroupQuery = newUserRideGroup();
        static final String groupMembersEditCheckQuery = groupMembersEditCheck();

        static final String updateChatsStatusQuery = updateChatsStatus();
        static final String refreshGroupMembersQuery = refreshGroupMembers();
        static final String refreshGivenGroupMembersQuery = refreshGivenGroupMembers();
        static final String refreshGivenGroupRideMembersQuery = refreshGivenGroupRideMembers();
        static final String refreshGivenGroupRideStatusQuery = refreshGivenGroupRideStatus();
        static final String updateGroupQuery = updateGroupOnline();
        static final String updateGroupMemberFlagsQuery = updateGroupMemberFlagsOnline();
        static final String updateGroupRideMemberFlagsQuery = updateGroupRideMemberFlagsOnline();

        static final String createNewRideRequestQuery = createNewRideRequestOnline();
        static final String newRideRequestCheckQuery = newRideRequestCheckCpp();
        static final String acceptRejectNewRideRequestQuery = acceptRejectNewRideRequestOnline();
        static final String acceptRejectRequestCheckQuery = acceptRejectRequestCheck();
        static final String rideRequestGroupUpdateQuery = rideRequestGroupUpdate();

        /**
         * Captured once, at class initialisation, so it keeps the string getCurrentDate returned
         * at that moment for the life of the process.
         */
        static final String currentDateQuery = getCurrentDate();
        static final String uploadProfileImageQuery = uploadProfileImage();
        static final String updateProfileImagePathQuery = updateProfileImagePathOnline();
        static final String updateGroupImagePathQuery = updateGroupImagePathOnline();
        static final String updateRideGroupImagePathQuery = updateRideGroupImagePathOnline();
        static final String refreshGivenMainGroupRidesQuery = refreshGivenMainGroupRides();
        static final String onlineProfileImagePathQuery = onlineProfileImagePath();

        static final String deleteUserFromGroupsQuery = deleteUserFromOnlineGroups();
        static final String adminDeletedUserFromGroupsQuery = adminDeletedUserFromOnlineGroups();
        static final String deleteUserFromRideGroupQuery = deleteUserFromOnlineRideGroup();
        static final String adminDeletedUserFromRideGroupQuery = adminDeletedUserFromOnlineRideGroup();
        static final String addNewMemberRideGroupQuery = addNewMemberRideGroupOnline();

        static final String updateGroupNameQuery = updateGroupNameOnline();
        static final String updateGroupRideNameQuery = updateGroupRideNameOnline();

        static final String chatsStatusUpdateQuery = chatsStatusUpdateCpp();
        static final String updateChatsAsReadQuery = updateChatsAsReadCpp();
        static final String insertUpdateRideFormationQuery = insertUpdateRideFormation();
        static final String updateRideStatusQuery = updateRideStatus();
        static final String newRideFormationQuery = getNewRideFormation();
        static final String retryInsertChatsQuery = retryInsertChatsOnline();

        static final String checkGroupNameUsageQuery = checkGroupNameUsageOnline();
        static final String checkPhoneImeiMatchQuery = checkPhoneImeiMatchOnline();
        static final String keysQuery = getKeysOnline();
        static final String createHashPaymentsQuery = createHashPayments();

        static final String insertUpdateLiveLocationQuery = insertUpdateLiveLocation();
        static final String deleteLiveLocationUpdatesQuery = deleteLiveLocationUpdates();
        static final String selectLiveLocationQuery = selectLiveLocation();
        static final String selectLiveLocationWithPushQuery = selectLiveLocationWithPush();
        static final String uploadImagesTordaRenQuery = uploadImagesTordaRen();
        static final String upsertTransactionsQuery = upsertTransactions();
        static final String uploadImagesOnlinePathQuery = uploadImagesOnlinePath();

        //privacy policy terms and condition
        static final String privacyPolicyQuery = privacyPolicy();
        static final String termsAndConditionsQuery = termsAndConditions();
        static final String selectRiderProfileQuery = selectRiderProfile();
        static final String selectRiderProfileDistDaysQuery = selectRiderProfileDistDays();
        static final String selectRiderGroupsQuery = selectRiderGroups();

        //phone no match

        static final String checkPhoneNoMatchQuery = checkPhoneNoMatchOnline();
        static final String updateUserUpiCodeQuery = updateUserUpiCodeOnline();


    }

    /**
     * Returns literal names of the local SQLite database, its tables and columns. These methods
     * call no native code, and initialising a nested class does not initialise the enclosing one,
     * so they work even if the native library has not been loaded.
     */
    static final class DatabaseNames {

        static String getLocalOnlineUserTableName(){
            return "Ridersapp_LocalOnlineUserTable";
        }

        /**
         * Both phone-number getters return "phoneno" and both username getters return "username";
         * the two tables share column names, but each has its own getter, so one can be changed
         * without the other.
         */
        static String getLocalPhoneNoColumn(){
            return "phoneno";
        }

        /**
         * This is the same name AppSettings writes literally in its WHERE _id = 1 clauses.
         */
        static String getIdColumn(){
            return "_id";
        }

        static String getLocalUsernameColumn(){
            return "username";
        }

        /**
         * loadOwnerProfile in AllGroupsActivity reads the first row of this table.
         */
        static String getOwnerTableName(){
            return "ridersapp_owner_table_local";
        }

        static String getOwnerPhoneNoColumn(){
            return "phoneno";
        }

        static String getOwnerUsernameColumn(){
            return "username";
        }

        /**
         * Both activities pass this file name to openOrCreateDatabase, so changing it points them
         * at a new, empty database file.
         */
        static String getDatabaseName(){
            return "Ridersapp_database";
        }
    }

    /**
     * None of these fields is final, so they are mutable state shared by the whole process: any
     * class in the package can overwrite one, and every later reader sees the change. Because they
     * are not constants, reading any field, even appVersion, initialises the whole class and runs
     * every native-backed initialiser below.
     */
    static final class GeneralConstants {
        static  String appVersion = "1.1.102";
        /**
         * The message kind codes run from 1 to 6 with no gaps and no zero, so a stored 0 matches
         * no kind.
         */
        static int textMessageType = 1;
        static int imageMessageType = 2;
        static int videoMessageType = 3;
        static int audioMessageType = 4;
        static int documentMessageType = 5;
        static int locationMessageType = 6;
        static int defaultSelectionFlag = 1;
        /**
         * A single non-final static that starts at 0 per process, so every class that touches it
         * shares the same counter.
         */
        static int syncCounter = 0;
        static int maxRetryCount = 3;
        static  String sentImagesPath = "/TordaRen/Media/TordaRenImages/TordaRenSent";
        static  String receivedImagesPath = "/TordaRen/Media/TordaRenImages/TordaRenReceived";
        static  String sentVideosPath = "/TordaRen/Media/TordaRenVideos/TordaRenSent";
        static  String receivedVideosPath = "/TordaRen/Media/TordaRenVideos/TordaRenReceived";
        /**
         * Comparisons against these strings must match case exactly: the upload and message-action
         * values are lowercase, while the status and type values from cancelledStatus onward are
         * uppercase.
         */
        static  String mediaUploadedStatus = "media_uploaded";
        static  String mediaUploadingStatus = "media_uploading";
        static  String mediaUploadFailStatus = "media_upload_fail";
        static  String msgFullLoadAction = "msg_full_load";
        static  String msgInsertAction = "msg_insert";
        static  String msgUpdateAction = "msg_update";
        static  String msgDeleteAction = "msg_delete";
        static  String msgRefreshAction = "msg_refresh";
        static  String mediaMsgDownloadAction = "media_msg_download";
        static  String mediaMsgReuploadAction = "media_msg_reupload";
        static  String cancelledStatus = "CANCELLED";
        static  String registeredGroupType = "REGISTERED_GROUP";
        static  String chatGroupType = "CHAT_GROUP";

        // Initialize after loading "native-lib"
        static String api1Url = AppConstantsClass.API1();
        /**
         * Each native-backed field keeps the value its getter returned at class initialisation; a
         * different value from the library later is not seen until the process restarts.
         */
        static String api2Url = AppConstantsClass.API2();
        static String api3Url = AppConstantsClass.API3();
        static String api4Url = AppConstantsClass.API4();
        static  String merchantKey = AppConstantsClass.getMerchantKey();
        static  String merchantId = AppConstantsClass.getMerchantID();

        static String rechargeTransactionType = "TORDAREN_RECHARGE";
        static String successStatus = "SUCCESS";
        static String failureStatus = "FAILURE";
        static String userCancelledStatus = "USER_CANCELLED";
        static String supportEmail = "support@company.example";
        static String awsS3ImagesBucketName = AppConstantsClass.awsS3ImagesBucket();
        static String awsIdentityPoolId = AppConstantsClass.awsS3IdentityPoolId();
        static  String dailyCommuteType = "DAILY_COMMUTE";
        static String appMode = AppConstantsClass.MODE();
        static double defaultPrice =  99.00;
        static int maxItemCount = 50;
        static  int zeroValue  = 0;
        static  int oneValue  = 1;
        static  int twoValue  = 2;
        /**
         * is_phone_contact values of Ridersapp_LocalOnlineUserTable; the contact list is ordered and
         * headed by them (AddContact stores a contact added by hand as oneValue).
         */
        static int CONTACT_TYPE_PHONE = 0;
        /**
         * These hold the same numbers as zeroValue, oneValue and twoValue, so either set of names
         * compares equal against a stored value.
         */
        static int CONTACT_TYPE_ADDED = 1;
        static int CONTACT_TYPE_GROUP = 2;

    }
}
