package com.cisco.secureclient.zta;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void enrollsThroughTheSignInPage() throws Exception {
        Host.offerChoice("corp", "Corp");
        MainActivity main = Host.launch(true);
        String unenrolled = main.getString(R.string.unenrolled_title);
        Host.until("Unenrolled", () -> unenrolled.equals(Host.homeCard(main, R.id.tv_zta_title)));
        Host.enroll(main, "alice");
        String enrolled = main.getString(R.string.enrolled_title);
        Host.until("Enrolled", () -> enrolled.equals(Host.homeCard(main, R.id.tv_zta_title)));
        assertEquals(1, main.mService.getLastStatus().getEnrollments().size());
    }
}
