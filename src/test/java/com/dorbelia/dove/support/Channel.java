/*
 * Subscribes to a Redis channel on a background thread, runs the given publisher once the
 * subscription is confirmed, and collects up to count messages. Waiting for onSubscribe first
 * matters because Redis pub/sub delivers nothing published before a subscriber joins. Every wait
 * is capped at 5 seconds, so the returned list may hold fewer than count messages rather than
 * blocking.
 */
package com.dorbelia.dove.support;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/** Listens on a Redis channel of the cluster's node while something publishes. */
public final class Channel {

    public static List<String> messages(String channel, int count, Runnable publish) throws InterruptedException {
        // A copy-on-write list, because the subscriber thread adds to it while the caller's thread
        // reads it.
        final List<String> received = new CopyOnWriteArrayList<String>();
        final CountDownLatch subscribed = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(count);
        final JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onSubscribe(String name, int subscriptions) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String name, String message) {
                received.add(message);
                done.countDown();
            }
        };
        // subscribe blocks until unsubscribed, so it runs on its own thread. The connection closes
        // once subscribe returns.
        Thread thread = new Thread(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 7000)) {
                jedis.subscribe(listener, channel);
            }
        });
        thread.start();
        // The result is ignored: after 5 seconds the publisher runs whether or not the
        // subscription is confirmed.
        subscribed.await(5, TimeUnit.SECONDS);
        publish.run();
        done.await(5, TimeUnit.SECONDS);
        // Unsubscribing ends the blocking subscribe, which lets the thread finish and join return.
        listener.unsubscribe();
        thread.join(5000);
        return received;
    }
}
