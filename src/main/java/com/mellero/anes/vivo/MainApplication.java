/*
 * Initialises the Vivo union SDK at process start with the manifest's appId meta-data entry, minus
 * its first character. Any failure, such as a missing entry, is only printed.
 */
package com.mellero.anes.vivo;

import android.app.Application;
import android.content.pm.PackageManager;

import com.vivo.unionsdk.open.VivoUnionSDK;

public class MainApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        try {

            String vivoAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appId");

            vivoAppId = vivoAppId.substring(1);

            VivoUnionSDK.initSdk( this, vivoAppId, false );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
