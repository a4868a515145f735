package com.dortaria.diffusion.logs.i18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.spi.LoggingEventBuilder;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * An slf4j logger whose messages are keys of the message bundle: a key is replaced by its
 * message, any other text is logged as given. Either is formatted with the arguments as slf4j
 * formats <code>{}</code>.
 */
@ThreadSafe
public final class I18nLogger extends LegacyAbstractLogger {

    private static final long serialVersionUID = 1L;
    private static final Object[] NO_ARGUMENTS = {};

    private final transient Logger theDelegate;

    private I18nLogger(Logger delegate) {
        theDelegate = delegate;
        name = delegate.getName();
    }

    /**
     * @param clazz the class that logs
     * @return a logger named after the class
     */
    public static I18nLogger getLogger(Class<?> clazz) {
        return new I18nLogger(LoggerFactory.getLogger(clazz));
    }

    /**
     * @param translation the message to log at debug level
     */
    public void debug(Translation translation) {
        debug("{}", translation.getText());
    }

    /**
     * @param translation the message to log at info level
     */
    public void info(Translation translation) {
        info("{}", translation.getText());
    }

    /**
     * @param translation the message to log at warn level
     */
    public void warn(Translation translation) {
        warn("{}", translation.getText());
    }

    /**
     * @param translation the message to log at error level
     */
    public void error(Translation translation) {
        error("{}", translation.getText());
    }

    /**
     * @param translation the message to log at error level
     * @param cause the exception to log with it
     */
    public void error(Translation translation, Throwable cause) {
        error("{}", translation.getText(), cause);
    }

    @Override
    public boolean isTraceEnabled() {
        return theDelegate.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return theDelegate.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return theDelegate.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return theDelegate.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return theDelegate.isErrorEnabled();
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return I18nLogger.class.getName();
    }

    @Override
    protected void handleNormalizedLoggingCall(
            Level level, Marker marker, String keyOrMessage, Object[] arguments, Throwable cause) {
        LoggingEventBuilder event = theDelegate.atLevel(level).setCause(cause);
        if (marker != null) {
            event = event.addMarker(marker);
        }
        event.log(I18nUtils.lookUp(keyOrMessage), arguments == null ? NO_ARGUMENTS : arguments);
    }

    /**
     * A message of the bundle, formatted with its arguments.
     */
    @Immutable
    public static final class Translation {

        private final String theText;

        Translation(String text) {
            theText = text;
        }

        /**
         * @return the formatted text
         */
        public String getText() {
            return theText;
        }

        @Override
        public String toString() {
            return theText;
        }
    }
}
