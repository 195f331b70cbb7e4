/*
 * Application subclass that initializes the map SDK with the application context before any of its
 * components are used.
 */
package com.norvitia.traffic.logic;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

public class DemoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //在使用 SDK 各组件之前初始化 context 信息，传入 ApplicationContext
        SDKInitializer.initialize(this);
    }
}
