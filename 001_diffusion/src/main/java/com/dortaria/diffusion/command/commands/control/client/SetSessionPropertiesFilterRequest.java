package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** A request to overwrite and remove properties of every session matching a filter. */
public final class SetSessionPropertiesFilterRequest implements Serializable {
    private final String filter;
    private final Map<String, String> overwriteProperties;
    private final List<String> removeProperties;

    /** Constructor. */
    public SetSessionPropertiesFilterRequest(
        String filter, Map<String, String> overwriteProperties, List<String> removeProperties) {
        this.filter = filter;
        this.overwriteProperties = overwriteProperties;
        this.removeProperties = removeProperties;
    }

    /** @return the session filter */
    public String getFilter() {
        return filter;
    }

    /** @return the properties to set */
    public Map<String, String> getOverwriteProperties() {
        return overwriteProperties;
    }

    /** @return the properties to remove */
    public List<String> getRemoveProperties() {
        return removeProperties;
    }
}
