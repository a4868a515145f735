package com.dortaria.diffusion.topic.mqtt;

/**
 * The MQTT topic update router.
 */
public final class MQTTTopicUpdateRouterImpl {
}
