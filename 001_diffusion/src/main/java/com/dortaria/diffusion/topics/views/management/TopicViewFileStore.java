package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.function.Consumer;

/**
 * Keeps the topic views across restarts, by name.
 */
public interface TopicViewFileStore {

    /** Passes every stored view to the consumer. */
    void restore(Consumer<? super TopicViewModel> consumer);

    /** Stores the view, replacing that of its name. */
    void add(TopicViewModel view);

    /** Removes the view of the name. */
    void remove(String name);
}
