/*
 * Base for the app's screens: once the framework's onCreate has run, every subclass has the shared
 * SessionManager instance in mSessionMgr for its own setup.
 */
package com.alteto.jiucai.widget;

import android.os.Bundle;

import com.alteto.jiucai.session.SessionManager;

import net.tsz.afinal.FinalActivity;

/**
 * 基本界面类
 * 
 */
public abstract class BaseActivity extends FinalActivity {

  protected SessionManager mSessionMgr = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 取得配置的唯一实例
    mSessionMgr = SessionManager.getInstance(this);
  }

}
