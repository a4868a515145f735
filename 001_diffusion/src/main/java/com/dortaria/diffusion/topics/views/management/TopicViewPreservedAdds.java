package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;

/**
 * Adds and updates of reference topics of views that preserve topics, queued until they can be
 * made.
 */
public interface TopicViewPreservedAdds {

    /** @return whether an add for the path was pending, and the update joined it */
    boolean queueUpdateIfPending(String path, ReferenceSource source, TopicSpecification specification,
        TopicViewModel view, TopicViewEvaluationContextUpdate context, IBytes value);

    /** Queues an add or update of the reference topic at the path. */
    void queueAddOrUpdate(String path, ReferenceSource source, TopicSpecification specification,
        TopicViewModel view, TopicViewEvaluationContextUpdate context, IBytes value);
}
