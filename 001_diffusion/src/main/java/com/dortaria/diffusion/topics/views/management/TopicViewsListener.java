package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.Set;

/**
 * Told of changes to the topic views.
 */
public interface TopicViewsListener {

    /** A view was created. */
    void onViewCreated(TopicViewModel view);

    /** A view was removed; the named later views are evaluated again. */
    void onViewRemoved(TopicViewModel view, Set<String> subsequentViews);

    /** A view was replaced; the named later views are evaluated again. */
    void onViewReplaced(TopicViewModel oldView, TopicViewModel newView, Set<String> subsequentViews);

    /** @return false if the evaluation could not run now and must be tried again */
    boolean tryReevaluateTopicAgainstTopicView(ReferenceSource topic, String viewName, IBytes oldValue);

    /** @return false if the evaluation could not run now and must be tried again */
    boolean tryReevaluateTopicViewForAdds(String viewName);
}
