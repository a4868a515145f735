package com.dortaria.diffusion.command.commands.control.client;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The reply to a request to replace the server licence.
 */
@Immutable
public final class ReplaceLicenceResponse implements Serializable {
}
