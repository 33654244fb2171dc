package com.tordaren.ridersapp;

import android.os.AsyncTask;

/**
 * One form-encoded POST of the ride screens (GroupRideRSVP, ViewGroupRideDetails), through
 * FormPost: the name/value pairs passed to execute, plus `api`, go to the already decrypted URL. The reply text reaches the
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
      String[] texts = new String[namesAndValues.length];

      for (int i = 0; i < texts.length; i++)
      {
         texts[i] = String.valueOf(namesAndValues[i]);
      }

      String reply = FormPost.post(queryUrl, texts);
      return reply.isEmpty() || reply.equals("connection_error") ? "connection_lost" : reply;
   }

   @Override
   protected void onPostExecute(String reply)
   {
      listener.onReply(reply);
   }

}
