package ir.prirerix.preg14;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start command (see README): runs the app from its launcher under Robolectric against the
 * server stand-in, saving each screen it shows to target/screens and printing its texts.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.launch(new File("target/screens"));
        System.out.println("Screens shown: " + host.shown());
    }
}
