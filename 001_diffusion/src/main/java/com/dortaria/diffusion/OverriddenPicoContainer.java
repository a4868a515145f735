package com.dortaria.diffusion;

import com.dortaria.repackaged.picocontainer.ComponentAdapter;
import com.dortaria.repackaged.picocontainer.MutablePicoContainer;
import com.dortaria.repackaged.picocontainer.Parameter;
import com.dortaria.repackaged.picocontainer.containers.AbstractDelegatingMutablePicoContainer;

import java.util.Map;

/**
 * A container that builds the override class wherever a registered class has one: the
 * registration keeps its key, so lookups by the registered class find the override.
 */
public final class OverriddenPicoContainer extends AbstractDelegatingMutablePicoContainer {

    private static final long serialVersionUID = 1L;

    private final Map<Class<?>, Class<?>> overrides;

    /**
     * @param delegate the container that holds the components
     * @param overrides registered classes mapped to the classes to build instead
     */
    public OverriddenPicoContainer(MutablePicoContainer delegate, Map<Class<?>, Class<?>> overrides) {
        super(delegate);
        this.overrides = Map.copyOf(overrides);
    }

    @Override
    public MutablePicoContainer addComponent(Object key, Object implementationOrInstance, Parameter... parameters) {
        final Object override = implementationOrInstance instanceof Class ? overrides.get(implementationOrInstance) : null;
        getDelegate().addComponent(key, override == null ? implementationOrInstance : override, parameters);
        return this;
    }

    @Override
    public MutablePicoContainer addComponent(Object implementationOrInstance) {
        final Object override = implementationOrInstance instanceof Class ? overrides.get(implementationOrInstance) : null;
        if (override == null) {
            getDelegate().addComponent(implementationOrInstance);
        }
        else {
            getDelegate().addComponent(implementationOrInstance, override);
        }
        return this;
    }

    @Override
    public MutablePicoContainer addAdapter(ComponentAdapter<?> adapter) {
        getDelegate().addAdapter(adapter);
        return this;
    }
}
