/*
 * Stand-in for the host platform's message centre: a sent message is journaled (kind "message")
 * with its id, recipients, title, content and links; the id comes from the store's sequence.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.host.DataStore;
import kd.bos.host.Journal;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        Long id = DataStore.nextId();
        List<Object> details = new ArrayList<>(Arrays.asList("id", id));
        details.addAll(Arrays.asList(message.journalDetails()));
        Journal.add("message", details.toArray());
        return id;
    }
}
