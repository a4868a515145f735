package com.dortaria.diffusion.clients.missingtopics;

import net.jcip.annotations.Immutable;

/** The factory of a standalone server. */
@Immutable
public class MissingTopicNotifierFactoryImpl implements MissingTopicNotifierFactory {
}
