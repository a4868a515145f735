package com.dortaria.diffusion.comms.tcp;

/**
 * The message from client parser.
 */
public final class MessageFromClientParser {
}
