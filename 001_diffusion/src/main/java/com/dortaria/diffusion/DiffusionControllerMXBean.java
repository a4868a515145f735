package com.dortaria.diffusion;

import java.util.Date;
import java.util.Map;

/**
 * The management interface of the server controller.
 */
public interface DiffusionControllerMXBean {

    /**
     * Stops the server with no reason and no administrator named.
     *
     * @deprecated name the reason and the administrator with {@link #stopController(String, String)}
     */
    @Deprecated
    void stopController();

    /**
     * Stops the server.
     *
     * @param reason why
     * @param adminName who asks
     */
    void stopController(String reason, String adminName);

    /** @return how long the server has run, for reading */
    String getUptime();

    /** @return how long the server has run, in milliseconds */
    long getUptimeMillis();

    /** @return when the licence expires */
    Date getLicenseExpiryDate();

    /** @return the licence's properties */
    Map<String, String> getLicenseProperties();

    /** Checks the licence. */
    void checkLicense();

    /** @return the JVM's free memory in bytes */
    long getFreeMemory();

    /** @return the JVM's maximum memory in bytes */
    long getMaxMemory();

    /** @return the JVM's total memory in bytes */
    long getTotalMemory();

    /** @return when the build was made */
    String getBuildDate();

    /** @return the release */
    String getRelease();

    /** @return the user directory */
    String getUserDirectory();

    /** @return the user name */
    String getUserName();

    /** @return the time zone's name */
    String getTimeZone();

    /** @return when the server started */
    Date getStartDate();

    /** @return when the server started, in milliseconds since the epoch */
    long getStartDateMillis();

    /** @return the swap space in use, in bytes, or -1 if unknown */
    long getUsedSwapSpaceSize();

    /** @return the physical memory in use, in bytes, or -1 if unknown */
    long getUsedPhysicalMemorySize();

    /** @return how many topics there are */
    long getNumberOfTopics();

    /** @return the allocated session locks by name */
    Map<String, SessionLockBean> getSessionLocks();

    /**
     * @param lockName the lock's name
     * @return the lock's allocation, or null if it is not allocated
     */
    SessionLockBean getSessionLock(String lockName);
}
