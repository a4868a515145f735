package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.stream.Stream;

/**
 * A topic holding time series events.
 */
public interface TimeSeriesSource {

    /** @return every retained event in binary form, in order */
    Stream<IBytes> allEvents();
}
