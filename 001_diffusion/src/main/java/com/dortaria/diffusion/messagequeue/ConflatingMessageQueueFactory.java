package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.TopicMessage;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The conflation of sessions' outbound queues: in the queue of a session that conflates, a newer
 * value of a topic replaces the value of the topic that is queued and not yet sent.
 */
@Immutable
public final class ConflatingMessageQueueFactory {

    /**
     * @param queued the unsent messages, oldest first
     * @return the index of the queued message that the newer one replaces: the last queued message of
     *         the newer value's topic, if it is a value too; -1 if none is replaced
     */
    public int replaced(List<Message> queued, Message newer) {
        if (!isValue(newer)) {
            return -1;
        }
        final String path = ((TopicMessage) newer).getPath();
        for (int i = queued.size() - 1; i >= 0; i--) {
            final Message message = queued.get(i);
            if (message instanceof TopicMessage && ((TopicMessage) message).getPath().equals(path)) {
                return isValue(message) ? i : -1;
            }
        }
        return -1;
    }

    private static boolean isValue(Message message) {
        return message instanceof TopicMessage && (((TopicMessage) message).getType() == TopicMessage.Type.VALUE ||
            ((TopicMessage) message).getType() == TopicMessage.Type.DELTA);
    }
}
