package com.telvarix.aftershock;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program in its host, Robolectric: AfterShock as Android launches it, with MailerService
 * bound, then prints the main screen. Not a test (Surefire's default run skips this name); run it with
 * mvn -B test -Dtest=StartLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
    @Test
    public void start() {
        TestHost.bindMailer();
        // The connection is delivered before onResume, whose second bindService Android would not
        // connect again (Robolectric would, doubling the settings lines).
        ActivityController<AfterShock> launch = Robolectric.buildActivity(AfterShock.class).create();
        TestHost.idle();
        AfterShock main = launch.start().postCreate(null).resume().visible().get();
        TestHost.idle();
        StringBuilder screen = new StringBuilder("==== AfterShock main screen ====\n");
        screen.append(((TextView) main.findViewById(R.id.logConsole)).getText());
        for (int id : new int[] {R.id.mail, R.id.echoes, R.id.tossIn, R.id.tossOut, R.id.uplink}) {
            Button button = (Button) main.findViewById(id);
            screen.append('[').append(button.getText()).append(button.isEnabled() ? ": on] " : ": off] ");
        }
        System.out.println(screen.append("\n================================"));
    }
}
