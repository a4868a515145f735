package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The reply to a request for a topic view.
 */
@Immutable
public final class GetTopicViewResult implements Serializable {

    /** There is no view of that name. */
    public static final GetTopicViewResult NO_SUCH_VIEW = new GetTopicViewResult(null);

    private final TopicView view;

    /**
     * @param view the view, null for none
     */
    public GetTopicViewResult(TopicView view) {
        this.view = view;
    }

    /** @return the view, or null */
    public TopicView getView() {
        return view;
    }
}
