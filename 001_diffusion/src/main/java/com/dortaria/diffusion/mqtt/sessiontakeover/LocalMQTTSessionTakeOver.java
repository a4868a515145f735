package com.dortaria.diffusion.mqtt.sessiontakeover;

/**
 * The local MQTT session take over.
 */
public final class LocalMQTTSessionTakeOver {
}
