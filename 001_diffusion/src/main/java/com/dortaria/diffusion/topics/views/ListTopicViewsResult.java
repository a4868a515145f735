package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The reply to a request for every topic view.
 */
@Immutable
public final class ListTopicViewsResult implements Serializable {

    private final List<TopicView> views;

    /**
     * @param views the views
     */
    public ListTopicViewsResult(List<TopicView> views) {
        this.views = List.copyOf(views);
    }

    /** @return the views */
    public List<TopicView> getViews() {
        return views;
    }
}
