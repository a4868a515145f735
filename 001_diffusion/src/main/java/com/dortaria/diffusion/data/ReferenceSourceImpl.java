package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.Evaluator;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.GuardedBy;

/**
 * Base of the local topics that topic views may take values from: state, removal, ownership and
 * metrics. The topic's own monitor is its lock.
 */
public abstract class ReferenceSourceImpl extends TopicImpl implements ReferenceSource {

    private final TopicContext context;
    private final InternalTopicSpecification<?> specification;
    private final AtomicReference<TopicState> state;
    private final AtomicBoolean removed = new AtomicBoolean();

    @GuardedBy("this")
    private TopicMetrics metrics;

    private volatile Evaluator.UpdateListener updateListener;

    /**
     * @param path the path
     * @param context the topic context
     * @param topicId the topic id
     * @param initialState the initial state
     * @param specification the specification
     */
    protected ReferenceSourceImpl(
        String path, TopicContext context, int topicId, TopicState initialState,
        InternalTopicSpecification<?> specification) {
        super(path, context, topicId);
        this.context = context;
        this.specification = specification;
        this.state = new AtomicReference<>(initialState);
    }

    @Override
    public final Object lock() {
        return this;
    }

    /** @return the topic context */
    protected final TopicContext getContext() {
        return context;
    }

    @Override
    public InternalTopicSpecification<?> getTopicSpecification() {
        return specification;
    }

    @Override
    public final TopicType getTopicType() {
        return specification.getType();
    }

    @Override
    public final TopicState getTopicState() {
        return state.get();
    }

    /** Sets the state. */
    protected final void setTopicState(TopicState newState) {
        state.set(newState);
    }

    /** Moves from the old state to the new, asserting the old. */
    public final void assertAndSetState(TopicState oldState, TopicState newState) {
        final TopicState was = state.getAndSet(newState);
        assert was == oldState : this + " was " + was + ", not " + oldState;
    }

    /** Moves to the new state if in the old. @return whether it moved */
    public final boolean casState(TopicState oldState, TopicState newState) {
        return state.compareAndSet(oldState, newState);
    }

    @Override
    public final boolean isRemoved() {
        return removed.get();
    }

    @Override
    public final boolean markRemoved() {
        return removed.compareAndSet(false, true);
    }

    @Override
    public final void onRemoved() {
        synchronized (lock()) {
            if (metrics != null) {
                removeFromMetrics(metrics);
                metrics = null;
            }
        }
    }

    /**
     * The owner is the principal named by the _CREATOR property.
     */
    @Override
    public final boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) {
        final String creator = specification.getProperties().get("_CREATOR");
        return creator != null && principal != null && creator.equals(ServerPropertyUtils.encodeCreator(principal));
    }

    /** Counts the topic in the metrics, in place of any it was counted in before. */
    public void initialiseTopicMetrics(TopicMetrics newMetrics) {
        synchronized (lock()) {
            if (metrics != null) {
                removeFromMetrics(metrics);
            }
            metrics = newMetrics;
            addToMetrics(newMetrics);
        }
    }

    /** @return the metrics the topic is counted in */
    public final TopicMetrics getTopicMetrics() {
        synchronized (lock()) {
            return metrics;
        }
    }

    /** Takes the topic out of the metrics. */
    protected void removeFromMetrics(TopicMetrics m) {
        m.decrementCount();
    }

    /** Counts the topic in the metrics. */
    protected void addToMetrics(TopicMetrics m) {
        m.incrementCount();
    }

    /**
     * @return false: topic views learn a topic's values from its updates, so none needs the value
     *         of a topic that does not retain it
     */
    protected final boolean topicViewNeedsValue() {
        return false;
    }

    /** Sets what is told of this topic's updates, for the topic views that take values from it. */
    public final void setTopicViewUpdateListener(Evaluator.UpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Passes an update to the topic views that take values from this topic.
     */
    protected final void evaluateTopicViewsOnUpdate(
        TopicViewEvaluationContextUpdate context, IBytes oldValue, IBytes delta, IBytes newValue) {
        final Evaluator.UpdateListener listener = updateListener;
        if (listener != null) {
            listener.onUpdate(this, context, oldValue, delta, newValue);
        }
    }

    /**
     * Marks the topic ready for topic view evaluation; the views learn of it through its update
     * listener, so there is nothing to mark.
     */
    protected final void markTopicViewReady() {
    }

    @Override
    public Evaluator.EvaluateAdds reevaluateTopicViewForUpdate(
        String viewName, IBytes oldValue, Evaluator.ReferenceRemover remover) {
        return () -> { };
    }
}
