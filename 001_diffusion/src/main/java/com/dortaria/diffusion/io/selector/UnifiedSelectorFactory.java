package com.dortaria.diffusion.io.selector;

/**
 * Makes the selectors of the server's network connections.
 */
public interface UnifiedSelectorFactory {
}
