package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.dortaria.repackaged.picocontainer.Startable;

/**
 * Creates, lists and removes topic views; restores them when started.
 */
public interface TopicViewServices extends Startable {

    /** @return the created view, or the errors of its specification */
    CompletableFuture<CreateTopicViewResult> createTopicView(SessionDescription session, String name, String specification);

    /** @return the views, in precedence order */
    List<TopicViewModel> getTopicViews();

    /** @return the view, or null */
    TopicViewModel getTopicView(String name);

    /** Removes the view, if there is one, and its reference topics. */
    CompletableFuture<Void> removeTopicView(SessionDescription session, String name);

    /** @return false if the evaluation could not run now and must be tried again */
    boolean tryReevaluateTopicAgainstTopicView(ReferenceSource topic, String viewName, IBytes oldValue);

    /** @return false if the evaluation could not run now and must be tried again */
    boolean tryReevaluateTopicViewForAdds(String viewName);
}
