/*
 * Stand-in of the cloud speech SDK (com.iflytek.cloud), a sign-in cloud service no registry
 * serves. Only the members the app calls; it reaches no cloud.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
