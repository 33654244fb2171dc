package com.tordaren.ridersapp;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ride image of GetRideDetails and ViewGroupRideDetails, the group image of GetNewGroupDetails
 * and GroupOwnedDetails and the photo of UserProfile: the picked file is copied into the profile
 * image folder every screen reads these images from, under a new name (for a ride
 * "ride_<millis>.<ext>"), and uploaded to S3 as "ProfileImages/<name>", where other riders'
 * devices download it from.
 */
final class RideImageUpload
{
   private RideImageUpload()
   {
   }

   /** A new file name "<prefix>_<millis>" for the picked image, keeping its extension. */
   static String newImageName(String prefix, String pickedPath)
   {
      String ext = ".jpg";
      int dot = pickedPath.lastIndexOf(".");

      if (dot > pickedPath.lastIndexOf("/"))
      {
         ext = pickedPath.substring(dot);
      }

      return prefix + "_" + System.currentTimeMillis() + ext;
   }

   /** The local path a ride image of that name is stored under. */
   static File localImageFile(String imageName)
   {
      File profileDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");
      return new File(profileDir, imageName);
   }

   /**
    * Copies the picked image to localImageFile(imageName) and starts its upload; the outcome goes
    * to the listener. Returns false, starting nothing, when the copy fails.
    */
   static boolean saveAndUpload(Context context, String bucket, String identityPoolId, String pickedPath, String imageName,
                                TransferListener listener)
   {
      File localImage = localImageFile(imageName);

      try
      {
         localImage.getParentFile().mkdirs();

         InputStream in = new FileInputStream(pickedPath);
         OutputStream out = new FileOutputStream(localImage);
         byte[] buffer = new byte[8192];
         int read;

         while ((read = in.read(buffer)) != -1)
         {
            out.write(buffer, 0, read);
         }

         out.close();
         in.close();

      }
      catch (Exception e)
      {
         return false;
      }

      AmazonS3Client s3Client = new AmazonS3Client(new CognitoCachingCredentialsProvider(context, identityPoolId, Regions.AP_SOUTH_1));
      s3Client.setRegion(Region.getRegion(Regions.AP_SOUTH_1));
      TransferUtility transferUtility = new TransferUtility(s3Client, context);

      TransferObserver observer = transferUtility.upload(bucket, "ProfileImages/" + imageName, localImage);
      observer.setTransferListener(listener);

      return true;
   }

   /**
    * saveAndUpload for the group and profile screens: onUploaded runs once the upload completes,
    * and a failed copy or upload is told in a toast. Returns whether the upload started.
    */
   static boolean saveAndUpload(final Context context, String bucket, String identityPoolId, String pickedPath, String imageName,
                                final Runnable onUploaded)
   {
      boolean started = saveAndUpload(context, bucket, identityPoolId, pickedPath, imageName, new TransferListener()
      {
         @Override
         public void onStateChanged(int id, TransferState state)
         {
            if (state == TransferState.COMPLETED)
            {
               onUploaded.run();
            }
         }

         @Override
         public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
         {
         }

         @Override
         public void onError(int id, Exception ex)
         {
            Toast.makeText(context, "Image upload failed", Toast.LENGTH_LONG).show();
         }
      });

      if (!started)
      {
         Toast.makeText(context, "Image upload failed", Toast.LENGTH_LONG).show();
      }

      return started;
   }

}
