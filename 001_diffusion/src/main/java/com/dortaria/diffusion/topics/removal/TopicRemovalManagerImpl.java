/*
 * Watches topics under idle-time removal policies. Each added topic gets a delayed check on the
 * background pool, which schedules another until the monitor reports the topic due, then asks the
 * removal services to remove it. The watched map ties each id to its current monitor.
 */
package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.topic.TopicRemovalServicesImpl;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * Checks each watched topic when its policy may next be due, on the background pool, and removes
 * it once due.
 */
@ThreadSafe
public class TopicRemovalManagerImpl implements TopicRemovalManager {

    private final Map<Integer, TopicRemovalPolicy.Monitor> watched = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor;
    /**
     * Set after construction and read on pool threads; while unset, checks schedule another check
     * instead of removing.
     */
    private volatile TopicRemovalServicesImpl services;

    /**
     * @param threadPools the pools
     */
    public TopicRemovalManagerImpl(CommonThreadPools threadPools) {
        this.executor = threadPools.getBackgroundThreadPool();
    }

    /**
     * @param removalServices removes the topics that are due
     */
    public void setTopicRemovalServices(TopicRemovalServicesImpl removalServices) {
        services = removalServices;
    }

    @Override
    public void addTopic(int topicId, TopicRemovalPolicy.Monitor monitor) {
        watched.put(topicId, monitor);
        schedule(topicId, monitor);
    }

    @Override
    public void topicRemoved(int topicId) {
        watched.remove(topicId);
    }

    private void schedule(int topicId, TopicRemovalPolicy.Monitor monitor) {
        // A negative time left, for a topic already due, is clamped to zero.
        executor.schedule(() -> check(topicId, monitor), Math.max(monitor.millisUntilDue(), 0), TimeUnit.MILLISECONDS);
    }

    private void check(int topicId, TopicRemovalPolicy.Monitor monitor) {
        // A topic removed, or added again with a new monitor, ends the old chain of checks here.
        if (watched.get(topicId) != monitor) {
            return;
        }
        if (monitor.millisUntilDue() > 0 || services == null) {
            // An update pushes the due time on: with 1000 ms idle time and an update 600 ms after
            // adding, the check at 1000 ms finds 600 ms left and runs again at 1600 ms.
            schedule(topicId, monitor);
        }
        else {
            watched.remove(topicId, monitor);
            services.removeTopic(topicId);
        }
    }
}
