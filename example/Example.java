/*
 * Example caller of the library, not part of it: connects a JmpProtocolClient to a device (by
 * default the stand-in from stubs/ on this machine), logs in with the default credentials, lists a
 * folder, reads a file, runs a console command, toggles an output, prints what came back and
 * closes. See the README for the command that runs it.
 */
import com.lanlarex.protocols.events.AuthenticationFailedEvent;
import com.lanlarex.protocols.events.AuthenticationListener;
import com.lanlarex.protocols.events.AuthenticationSuccessEvent;
import com.lanlarex.protocols.jmpprotocol.JmpProtocolClient;
import com.lanlarex.protocols.jmpprotocol.helpers.FileListing;
import com.lanlarex.protocols.jmpprotocol.helpers.GetFileListingHelper;
import com.lanlarex.protocols.jmpprotocol.helpers.ReadFileHelper;
import com.lanlarex.protocols.jmpprotocol.messages.ToggleOutput;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Example {

    public static void main(String[] args) throws Exception {
        String host = 0 < args.length ? args[0] : "localhost";
        try (JmpProtocolClient client = new JmpProtocolClient(host)) {
            CountDownLatch loggedIn = new CountDownLatch(1);
            client.addAuthenticationListener(new AuthenticationListener() {
                @Override
                public void onAuthenticaionFailed(AuthenticationFailedEvent event) {
                    System.out.println("== login failed");
                }

                @Override
                public void onAuthenticationSuccess(AuthenticationSuccessEvent event) {
                    loggedIn.countDown();
                }
            });
            client.setAttemptDefaultCredentials(true);
            client.connect();
            if (!loggedIn.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("not logged in to " + host);
            }

            System.out.println("== listing of /");
            for (FileListing file : new GetFileListingHelper(client, "/").getFiles()) {
                System.out.println(String.format("== %-12s %6d bytes", file.getName(), file.getSize()));
            }

            byte[] readme = new ReadFileHelper(client, "/readme.txt").getContents();
            System.out.println("== /readme.txt:\n" + new String(readme));

            String output = client.getConsoleSession().exec("echo hello from the console");
            System.out.println("== console:\n" + output);

            CountDownLatch monitored = new CountDownLatch(1);
            client.addMessageListener(event -> {
                if ("Monitor".equals(event.getJsonMessage().getString("Message"))) {
                    System.out.println("== outputs after toggling output 1: " + event.getJsonMessage().getJSONObject("Outputs"));
                    monitored.countDown();
                }
            });
            client.send(new ToggleOutput(1));
            monitored.await(10, TimeUnit.SECONDS);
        }
    }
}
