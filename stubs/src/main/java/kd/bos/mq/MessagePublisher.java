/*
 * Stand-in for the host platform's MQ publisher: each published message is journaled with its
 * region and queue.
 */
package kd.bos.mq;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Journal;

public class MessagePublisher {

    private final String region;

    private final String queue;

    private boolean closed;

    public MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        if (closed) {
            throw new IllegalStateException("publisher closed: " + queue);
        }
        Journal.add("mq", "region", region, "queue", queue, "message", JSON.toJSONString(message));
    }

    public void close() {
        closed = true;
    }
}
