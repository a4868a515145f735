package com.dortaria.diffusion.multiplexer.server;

/**
 * The multiplexer diagnostics csv.
 */
public final class MultiplexerDiagnosticsCsv {
}
