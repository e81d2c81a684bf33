/*
 * Records microphone audio into AAC-encoded MPEG-4 .m4a files in a folder on external storage, for
 * use as a persistent script object. init creates the folder and asks once for RECORD_AUDIO
 * permission. start configures and starts a single MediaRecorder, stop ends it and returns the
 * file path, and destory stops the recording and releases the recorder. A non-null recFilePath
 * marks a recording in progress, and start, stop and destory all check it.
 */
package com.prisavo.wae.jsobject.Media;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.prisavo.wae.WaePersistentJsObject;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class Recorder extends WaePersistentJsObject{
    // 录音
    MediaRecorder mMediaRecorder = null;
    /**
     * Path of the file being written. It is set only after prepare and start succeed, and it is
     * null while idle.
     */
    String recFilePath = null;

    @Override
    protected void init() {
        // 获取存储路径
        mAudioDir = new File(Environment.getExternalStorageDirectory(), "LQR_AUDIO");
        if (!mAudioDir.exists()) {
            mAudioDir.mkdirs();
        }
        // hasCheckPerm is static, so the prompt appears at most once per loaded class, whichever
        // Recorder instance runs init first.
        if (!hasCheckPerm) {
            hasCheckPerm = true;
            boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || view.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                view.activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
        }
    }

    @Override
    public void destory(){
        // A recording in progress is ended and the microphone given back.
        if (mMediaRecorder != null) {
            stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        super.destory();
    }

    /**
     * 录音功能
     */
    File mAudioDir;
    static boolean hasCheckPerm = false;
    /**
     * On M and later this sends the request every time and returns true without waiting for the
     * user's answer. Below M it returns false.
     */
    public boolean requestPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            return true;
        }
        return false;
    }

    public String start() {
        // Already recording: the recording goes on into its file.
        if (recFilePath != null) {
            return recFilePath;
        }

        // The recorder is kept between recordings. After stop it is back in its initial state, so
        // source, format, encoder and file are set again on every start.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        //开始录制
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); //音频源：麦克风
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); //输出格式：MPEG-4
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); //编码格式：AAC
        // 设置录制文件存储的位置
        String fileName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".m4a";
        String fileFullName = mAudioDir.getAbsolutePath() + "/" + fileName;
        Log.d("wae", "Recorder save to : "+fileFullName);
        mMediaRecorder.setOutputFile(fileFullName);
        try {
            mMediaRecorder.prepare();  //准备录制
            mMediaRecorder.start();   //开始录制
        } catch (IOException e) {
            e.printStackTrace();
            // recFilePath stays null, so the caller gets an empty string and a later start can try
            // again.
            return "";
        }
        recFilePath = fileFullName;
        return fileFullName;
    }

    public String stop() {
        // Returns an empty string if nothing is recording, without touching the recorder.
        if (recFilePath == null)return "";
        String path = recFilePath;
        recFilePath = null;
        mMediaRecorder.stop();
        return path;
    }

}
