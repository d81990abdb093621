/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the event service prints each event it is given and keeps it in triggered.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

public class EventServiceHelper {

    public static final List<String[]> triggered = new ArrayList<>();

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        triggered.add(new String[]{eventNumber, variables});
        System.out.println("[event] " + eventNumber + " " + variables);
    }
}
