package com.dortaria.diffusion.flowcontrol;

/**
 * The no flow control builder.
 */
public final class NoFlowControlBuilder {
}
