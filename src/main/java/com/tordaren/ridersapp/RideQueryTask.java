package com.tordaren.ridersapp;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * One form-encoded POST of the ride screens (GroupRideRSVP, ViewGroupRideDetails): the name/value
 * pairs passed to execute, plus `api`, go to the already decrypted URL. The reply text reaches the
 * listener on the main thread; nothing read, a non-200 answer or an exception gives
 * "connection_lost".
 */
class RideQueryTask extends AsyncTask<String, Void, String>
{
   interface ReplyListener
   {
      void onReply(String reply);
   }

   private final String queryUrl;
   private final ReplyListener listener;

   RideQueryTask(String queryUrl, ReplyListener listener)
   {
      this.queryUrl = queryUrl;
      this.listener = listener;
   }

   @Override
   protected String doInBackground(String... namesAndValues)
   {
      StringBuilder reply = new StringBuilder();

      try
      {
         StringBuilder data = new StringBuilder();

         for (int i = 0; i + 1 < namesAndValues.length; i += 2)
         {
            data.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append("=")
                  .append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), "UTF-8")).append("&");
         }

         data.append(URLEncoder.encode("api", "UTF-8")).append("=")
               .append(URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8"));

         HttpsURLConnection connection = (HttpsURLConnection) new URL(queryUrl).openConnection();
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);

         OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
         wr.write(data.toString());
         wr.flush();

         if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
         {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;

            while ((line = in.readLine()) != null)
            {
               reply.append(line);
            }

            in.close();

         }

      }
      catch (Exception e)
      {
      }

      if (reply.length() > 0)
      {
         return reply.toString();
      }
      else
      {
         return "connection_lost";
      }

   }

   @Override
   protected void onPostExecute(String reply)
   {
      listener.onReply(reply);
   }

}
