/*
 * Replaces the server licence from bytes sent in a request. After checking that the caller holds
 * CONTROL_SERVER, it gives the raw bytes to the licence loader to reload and sends back the
 * loader's result as the response.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.agent.LicenceLoader;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * Replace the server licence.
 *
 */
public class ReplaceLicenceService implements CommandService<IBytes, ReplaceLicenceResponse, Object> {
    /**
     * Matches the GlobalPermissions annotation on onRequest and is checked at runtime there.
     */
    private static final ImmutableEnumSet<GlobalPermission> CONTROL_SERVER_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    /**
     * Performs the actual reload; this service only checks permission and forwards bytes.
     */
    private final LicenceLoader licenceLoader;

    /**
     * Constructor.
     *
     * @param licenceLoader the licence loader
     */
    public ReplaceLicenceService(
            final LicenceLoader licenceLoader) {
        this.licenceLoader = licenceLoader;
    }

    @Override
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            final Object session,
            final IBytes command,
            final ServiceCallback<ReplaceLicenceResponse> callback) {

        // Runs before the bytes are read or the licence reloaded.
        AccessControl.check(CONTROL_SERVER_PERMISSIONS);
        // Whatever reload returns is sent back unchanged, so the loader alone decides whether the
        // replacement succeeded.
        callback.respond(licenceLoader.reload(command.toByteArrayInternal()));
    }
}
