package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** The outcome of setting session properties: previous values of changed properties and names of added ones. */
public final class SetSessionPropertiesResult implements Serializable {
    private final Map<String, String> changed;
    private final List<String> added;

    private SetSessionPropertiesResult(Map<String, String> changed, List<String> added) {
        this.changed = changed;
        this.added = added;
    }

    /** @return a result */
    public static SetSessionPropertiesResult createResult(Map<String, String> changed, List<String> added) {
        return new SetSessionPropertiesResult(changed, added);
    }

    /** @return the previous value of each changed property */
    public Map<String, String> getChanged() {
        return changed;
    }

    /** @return the names of the added properties */
    public List<String> getAdded() {
        return added;
    }
}
