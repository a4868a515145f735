package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.message.MessageChannel;

/** A message channel carried by HTTP polling. */
public interface HTTPMessageChannel extends MessageChannel {
}
