package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The topic views in precedence order, which is the order of their names.
 */
@ThreadSafe
public final class TopicViewStore {

    private final TreeMap<String, TopicViewModel> views = new TreeMap<>();

    /** @return the replaced view and the names of the views after it, or null if the name is new */
    public synchronized Pair<TopicViewModel, Set<String>> putView(TopicViewModel view) {
        final TopicViewModel old = views.put(view.getName(), view);
        return old == null ? null : Pair.of(old, subsequent(view.getName()));
    }

    /** @return the removed view and the names of the views after it, or null if there was none */
    public synchronized Pair<TopicViewModel, Set<String>> removeView(String name) {
        final TopicViewModel old = views.remove(name);
        return old == null ? null : Pair.of(old, subsequent(name));
    }

    private Set<String> subsequent(String name) {
        return Set.copyOf(views.tailMap(name, false).keySet());
    }

    /** @return the views in precedence order */
    public synchronized List<TopicViewModel> getViews() {
        return new ArrayList<>(views.values());
    }

    /** @return the view, or null */
    public synchronized TopicViewModel getView(String name) {
        return views.get(name);
    }
}
