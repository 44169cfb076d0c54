/*
 * Bound service whose binder hands a caller the service instance, through which the caller shows
 * or hides the SDK's floating button. Both calls do nothing while MitaTecSDK has no FloatView.
 */
package com.mitatec.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mitatec.sdk.MitaTecSDK;

/**
 * 悬浮按钮服务: MitaTecSDK binds it at initialize and has it show or hide the SDK's FloatView
 */
public class FloatViewService extends Service {
    private final IBinder mBinder = new FloatViewServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void showFloat() {
        if (MitaTecSDK.getFloatView() != null) {
            MitaTecSDK.getFloatView().show();
        }
    }

    public void hideFloat() {
        if (MitaTecSDK.getFloatView() != null) {
            MitaTecSDK.getFloatView().hide();
        }
    }

    public class FloatViewServiceBinder extends Binder {
        /**
         * The caller must be in the same process to cast the IBinder to this class.
         */
        public FloatViewService getService() {
            return FloatViewService.this;
        }
    }
}
