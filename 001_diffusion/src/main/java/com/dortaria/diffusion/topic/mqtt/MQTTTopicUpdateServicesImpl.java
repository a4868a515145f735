package com.dortaria.diffusion.topic.mqtt;

/**
 * The MQTT topic update services.
 */
public final class MQTTTopicUpdateServicesImpl {
}
