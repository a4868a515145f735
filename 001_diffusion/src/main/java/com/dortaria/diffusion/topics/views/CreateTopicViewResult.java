package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The outcome of creating a topic view: the view, or the errors in its specification.
 */
@Immutable
public final class CreateTopicViewResult implements Serializable {

    private final TopicView view;
    private final List<ErrorReport> errors;

    /**
     * Constructor.
     *
     * @param view the view, null if there are errors
     * @param errors the errors, empty on success
     */
    public CreateTopicViewResult(TopicView view, List<ErrorReport> errors) {
        this.view = view;
        this.errors = List.copyOf(errors);
    }

    /** @return the view, or null */
    public TopicView getView() {
        return view;
    }

    /** @return the errors */
    public List<ErrorReport> getErrors() {
        return errors;
    }
}
