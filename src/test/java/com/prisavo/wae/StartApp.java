package com.prisavo.wae;

import com.prisavo.wae.pak.WaePackage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Starts the app as a user does: serves stubs/server on localhost:8080 (the server_url string),
 * boots the app from its manifest, opens the launcher with the launch intent and prints what its
 * WebView loaded. Run with the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WaeSettings.isOutputConsoleMessage = true;
        // The try-with-resources closes the server when the run ends, even if the wait throws.
        try (ContentServer server = new ContentServer(new File("stubs/server"), 8080)) {
            WaeWebView view = LauncherTest.launch();
            LauncherTest.await(() -> LauncherTest.loaded(view).startsWith("file://")
                    || WaePackage.errorMessage != null);
            String url = LauncherTest.loaded(view);
            System.out.println("server requests: " + server.requests);
            System.out.println("launcher loaded: " + url);
            if (url.startsWith("file://")) {
                System.out.println(FileUtils.readFileToString(new File(url.substring(7)), StandardCharsets.UTF_8));
            } else {
                System.out.println("update failed: " + WaePackage.errorMessage);
            }
        }
    }
}
