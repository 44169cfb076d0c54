/*
 * Sets the fcm flag to 0, starts the SDK for app 5001, then waits until getFcm returns 1.
 */
package com.mitatec.sdk;

import org.junit.Test;

public class HostsTest extends SdkTestBase {

    @Test
    public void initializeReceivesTheAntiAddictionSwitchFromTheServer() throws Exception {
        MitaTecSDK.setFcm(0);
        startSdk(5001);
        waitUntil(() -> MitaTecSDK.getFcm() == 1);
    }
}
