package com.dortaria.diffusion.topics.views.management;

/**
 * The reference source mappings.
 */
public final class ReferenceSourceMappingsImpl {
}
