/*
 * Calls RideRequests' decryptString through reflection on two query constants and checks that each
 * yields the RIDERSAPP_SERVER environment value plus a method path; also checks the API key
 * constant equals RIDERSAPP_API_KEY.
 */
package com.tordaren.ridersapp;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** native-lib's query URLs, turned back by the app's own decrypt helper, name the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerQueriesTest {
    @Test
    public void queryFieldDecryptsToServerSettingAndMethodName() throws Exception {
        // getDeclaredMethod finds the method whatever its access, and setAccessible lets invoke
        // call it.
        Method decrypt = RideRequests.class.getDeclaredMethod("decryptString", String.class);
        decrypt.setAccessible(true);
        // A fresh RideRequests serves only as the receiver.
        assertEquals(System.getenv("RIDERSAPP_SERVER") + "/newRideRequestCheckCpp",
                decrypt.invoke(new RideRequests(), AppConstantsClass.ServerQueries.newRideRequestCheckQuery));
        assertEquals(System.getenv("RIDERSAPP_SERVER") + "/getKeysOnline",
                decrypt.invoke(new RideRequests(), AppConstantsClass.ServerQueries.keysQuery));
        assertEquals(System.getenv("RIDERSAPP_API_KEY"), AppConstantsClass.GeneralConstants.api1Url);
    }
}
