/*
 * Starts the upload service when the application process is created, before any activity runs.
 */
package com.zaldaro;

import android.content.Intent;
import android.support.multidex.MultiDexApplication;

import com.zaldaro.api.lib.upload.UploadService;

public class ZaldaroApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        Intent intent = new Intent(getApplicationContext(), UploadService.class);
        startService(intent);
    }



}
