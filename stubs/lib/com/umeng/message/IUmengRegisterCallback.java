// Stand-in for Umeng push's registration callback (the push service is not rebuilt).
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}
