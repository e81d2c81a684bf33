/*
 * Launches the system camera app to take a photo or record a video into a given file, and reports
 * the outcome back as messages. Each public method first makes sure an output file exists. It then
 * turns that file into a content URI through FileProvider, passes the URI as EXTRA_OUTPUT and
 * starts the intent through the activity's ActivityResult helper. The result code comes back later
 * in a listener, which sends TakePictureFinished or TakeVideoFinished through MessageManager,
 * keyed by view and objectId.
 */
package com.prisavo.wae.jsobject.Media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Camera extends WaeAbstractJsObject {

    /**
     * Event names passed to MessageManager.sendMessage. The two Finished events carry true plus
     * the file path on success and false alone otherwise, while CameraError carries the exception
     * message.
     */
    private static final String EventTakePictureFinished = "TakePictureFinished";
    private static final String EventTakeVideoFinished = "TakeVideoFinished";
    private static final String EventCameraError = "CameraError";

    /**
     * Nothing to set up: the class keeps no state besides these constant event names.
     */
    @Override
    protected void init() {}

    /**
     * Unlike takePicture, this picks its own file in the app's internal files directory, and the
     * success message carries that generated path.
     */
    public void takePicture2(){
        // Month, day and time with no year, so 15 March 14:25:30 gives the prefix P_0315142530_.
        // createTempFile adds random digits before .jpg, so two calls in the same second still get
        // distinct files.
        String timeStamp = new SimpleDateFormat("MMddHHmmss").format(new Date());
        String imageFileName = "P_"+timeStamp + "_";
        File storageDir = this.view.activity.getFilesDir();
        File image =null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            Log.d("wae","takePicture2 "+" temp file path: "+image.getAbsolutePath());
        } catch (IOException e) {
            // No message is sent on this path, so the caller gets no event at all.
            Log.d("wae","takePicture2 "+" error IOException: "+e.getLocalizedMessage());
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app handles image capture, the method returns without an event and leaves the
        // empty temp file behind in storageDir.
        if (intent.resolveActivity(this.view.activity.getPackageManager()) == null) {
            Log.d("wae","takePicture2 "+" error resolveActivity ");
            return;
        }

        // The authority must match a provider the app declares. getUriForFile throws if the file
        // lies outside that provider's configured paths, and here nothing catches that exception.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this.view.activity, "app.video.ktv.m2.fileprovider", image));
        // image is assigned twice, so it is not effectively final and the anonymous listener
        // cannot capture it directly.
        final File photoFile = image;
        this.view.activity.getActivityResult().start(intent, new WaeActivity.ActivityResult.ActivityResultListener() {
            @Override
            public void run(int resultCode, Intent data) {
                // The camera writes into the EXTRA_OUTPUT file, so the returned data intent is not
                // read.
                if (resultCode == Activity.RESULT_OK) {
                    MessageManager.sendMessage(view,objectId,EventTakePictureFinished,true,photoFile.getAbsolutePath());
                } else {
                    MessageManager.sendMessage(view,objectId,EventTakePictureFinished,false);
                }
            }
        });


    }

    /**
     * Creates an empty file at path if it is missing. Any exception while building the URI or
     * launching the intent becomes a CameraError message.
     */
    public void takePicture(String path){
        File file = new File(path);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // If the file cannot be created, the method returns without sending any event.
                return;
            }
        }
        try {
            // A file:// URI may not leave the app from Android 7 on; the camera app gets a
            // content:// one for the same file.
            Uri uri = FileProvider.getUriForFile(this.view.activity, "app.video.ktv.m2.fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
            this.view.activity.getActivityResult().start(intent, new WaeActivity.ActivityResult.ActivityResultListener() {
                @Override
                public void run(int resultCode, Intent data) {

                    if(resultCode == Activity.RESULT_OK) {
                        // Reports the caller's path string exactly as it was passed in.
                        MessageManager.sendMessage(view, objectId, EventTakePictureFinished, true, path);
                    } else {
                        MessageManager.sendMessage(view,objectId,EventTakePictureFinished,false);
                    }
                }
            });
        } catch(Exception e) {
            // For example, a path outside the provider's configured roots makes getUriForFile
            // throw, and that exception's message ends up here.
            MessageManager.sendMessage(view,objectId,EventCameraError,e.getMessage());
        }
    }

    /**
     * Same flow as takePicture, but it uses ACTION_VIDEO_CAPTURE and reports TakeVideoFinished.
     */
    public void takeVideo(String path){
        File file = new File(path);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                return;
            }
        }
        try {
            Uri uri = FileProvider.getUriForFile(this.view.activity, "app.video.ktv.m2.fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);

            this.view.activity.getActivityResult().start(intent, new WaeActivity.ActivityResult.ActivityResultListener() {
                @Override
                public void run(int resultCode, Intent data) {
                    if(resultCode == Activity.RESULT_OK) {
                        MessageManager.sendMessage(view,objectId,EventTakeVideoFinished,true,path);
                    } else {
                        MessageManager.sendMessage(view,objectId,EventTakeVideoFinished,false);
                    }
                }
            });
        } catch(Exception e) {
            MessageManager.sendMessage(view,objectId,EventCameraError,e.getMessage());
        }
    }
}
