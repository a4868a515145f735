package com.dortaria.diffusion.topics.views;

import net.jcip.annotations.Immutable;

/**
 * Makes the contexts of topic view evaluations; the views' specifications need none.
 */
@Immutable
public final class TopicViewEvaluationContextFactoryImpl {
}
