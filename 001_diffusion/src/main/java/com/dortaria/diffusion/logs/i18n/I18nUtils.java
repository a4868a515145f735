package com.dortaria.diffusion.logs.i18n;

import java.util.ResourceBundle;

import org.slf4j.helpers.MessageFormatter;

import com.dortaria.diffusion.logs.i18n.I18nLogger.Translation;

/**
 * Looks message keys up in the message bundle, {@code com/dortaria/diffusion/logs/i18n/Messages}.
 */
public final class I18nUtils {

    private static final ResourceBundle MESSAGES =
        ResourceBundle.getBundle("com.dortaria.diffusion.logs.i18n.Messages");

    private I18nUtils() {
    }

    /**
     * @param key a key of the bundle; any other text stands for itself
     * @param arguments the arguments for the <code>{}</code> of the message, in order
     * @return the formatted message
     */
    public static Translation formatMessage(String key, Object... arguments) {
        return new Translation(MessageFormatter.basicArrayFormat(lookUp(key), arguments));
    }

    /**
     * @return the bundle's message for a key, or the text itself if it is no key
     */
    static String lookUp(String keyOrMessage) {
        return keyOrMessage != null && MESSAGES.containsKey(keyOrMessage) ? MESSAGES.getString(keyOrMessage) : keyOrMessage;
    }
}
